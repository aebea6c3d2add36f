/*
 * Declares the app's in-app product ids and their store images and hands them to InappConfig when
 * constructed. INAPP pairs each product id with a drawable. Three helper methods each append fixed
 * ids to a given list, or to a new one when passed null, so they can be chained. The constructor
 * chains them to build the purchase list and the consumable list passed to setConfig along with a
 * title suffix.
 */
package com.cytevo.tiledmapmaker.config;

import com.cytevo.framework.config.InappConfig;
import com.cytevo.tiledmapmaker.R;

import java.util.ArrayList;

public class StoreConfig extends InappConfig
{
    /**
     * Each row is a product id followed by a drawable resource id; the ids match those added by
     * the helper methods.
     */
    public Object[][] INAPP =
            {
                    { "com.cytevo.tiledmapmaker.support", R.drawable.dragon_support},
                    { "com.cytevo.tiledmapmaker.noads", R.drawable.dragon_no_ads},

                    { "com.cytevo.assets_pack.dungeon01", R.drawable.dungeon01 },
                    { "com.cytevo.assets_pack.underground01", R.drawable.underground01 },
                    { "com.cytevo.assets_pack.js_construct01", R.drawable.construct01 },
                    { "com.cytevo.assets_pack.js_oozes_fungi01", R.drawable.oozes01 },
                    { "com.cytevo.assets_pack.js_scifi01", R.drawable.scifi01 },
                    { "com.cytevo.assets_pack.js_artificier01", R.drawable.artificier01 },
                    { "com.cytevo.assets_pack.js_farm01", R.drawable.farm01 },

                    { "com.cytevo.assets_pack_token_female_1", R.drawable.female01 },
                    { "com.cytevo.assets_pack_token_male_1", R.drawable.male01 },
                    { "com.cytevo.assets_pack_token_monster_1", R.drawable.monster01 },
            };

    public StoreConfig()
    {
        super();

        // getStandardInapp runs first, so the combined list holds the two standard ids followed by
        // the ten pack ids, twelve in all.
        setConfig(INAPP, getStorePacksInapp(getStandardInapp(null)), null, getStandardConsumableInapp(null),"(Tiled Map Maker)");
    }

    /**
     * Adds the support and no-ads ids to the end of the given list.
     */
    public ArrayList<String> getStandardInapp(ArrayList<String> list)
    {
        if( list == null )
            list = new ArrayList<>();

        list.add("com.cytevo.tiledmapmaker.support");
        list.add("com.cytevo.tiledmapmaker.noads");

        return list;
    }

    /**
     * Only the support id is consumable, and it also appears in the standard list.
     */
    public ArrayList<String> getStandardConsumableInapp(ArrayList<String> list)
    {
        if( list == null )
            list = new ArrayList<>();

        list.add("com.cytevo.tiledmapmaker.support");

        return list;
    }

    /**
     * Appends ten pack ids, seven asset packs followed by three token packs, in the same order as
     * in INAPP.
     */
    public ArrayList<String> getStorePacksInapp(ArrayList<String> list)
    {
        if( list == null )
            list = new ArrayList<>();

        list.add("com.cytevo.assets_pack.dungeon01");
        list.add("com.cytevo.assets_pack.underground01");
        list.add("com.cytevo.assets_pack.js_construct01");
        list.add("com.cytevo.assets_pack.js_oozes_fungi01");
        list.add("com.cytevo.assets_pack.js_scifi01");
        list.add("com.cytevo.assets_pack.js_artificier01");
        list.add("com.cytevo.assets_pack.js_farm01");

        list.add("com.cytevo.assets_pack_token_female_1");
        list.add("com.cytevo.assets_pack_token_male_1");
        list.add("com.cytevo.assets_pack_token_monster_1");

        return list;
    }
}
