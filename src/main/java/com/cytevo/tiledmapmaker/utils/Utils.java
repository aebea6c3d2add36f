/*
 * Shared helper for the tile map maker screens. One lazily created instance holds a shared
 * RecyclerView pool and the current category, subcategory and item selection, and it builds the
 * data the category UI shows. getCategoriesTabName returns the six tab titles, and getCategory
 * fills one tab, by the same index, with localized subcategory names and the matching tile lists
 * from MapMakerTileCategories. hasPaidAds answers asynchronously through a listener, combining a
 * Parse user flag with Patreon fields of the app wallet. The selection indices live only in memory
 * in this instance, so every reader and writer must go through getInstance to see the same values.
 */
package com.cytevo.tiledmapmaker.utils;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.utils.WalletHandler;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.TiledMapMakerApp;
import com.cytevo.tiledmapmaker.adapter.MapMakerCategoryAdapter;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnPaidAdsListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Extends the advmapmaker Utils, so callers get the base helpers together with the map maker state
 * and builders defined here.
 */
public class Utils extends com.cytevo.advmapmaker.util.Utils {

    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static Utils instance;
    /**
     * Created on the first getRecyclerViewPool call and then reused by every later caller.
     */
    private RecyclerView.RecycledViewPool pool;
    /**
     * All three selection indices start at -1 until a setter runs. Nothing here checks them
     * against the category arrays, so a caller must range-check before indexing with them.
     */
    private int selectedCat = -1;
    private int selectedSubCat = -1;
    private int selectedItem = -1;

    /*=== Singleton ===*/
    public static Utils getInstance() {
        // The null check and the assignment are not synchronized. Two threads calling at the same
        // moment could each build an instance, while calls from one thread always get the same
        // object.
        if (instance != null)
            return instance;
        return instance = new Utils();
    }

    /**
     * Returns one pool shared by every caller, so several RecyclerViews can reuse view holders.
     * Only the holder passed on the very first call is placed in the pool; later holders are
     * ignored because the pool already exists.
     */
    public RecyclerView.RecycledViewPool getRecyclerViewPool(MapMakerCategoryAdapter.ViewHolder holder) {
        if (pool == null) {
            pool = new RecyclerView.RecycledViewPool();
            pool.putRecycledView(holder);
            // Limits view type 1 to one spare holder; other view types keep the pool's default
            // limit.
            pool.setMaxRecycledViews(1, 1);
        }
        return pool;
    }

    /**
     * Reports through appListener whether the user counts as ad-free. Most answers arrive later
     * from the wallet callback, so the caller cannot rely on having a result when this method
     * returns. A null listener turns every branch into a no-op, but the wallet request is still
     * made.
     */
    public void hasPaidAds(final MapMakerOnPaidAdsListener appListener) {
        // A Parse user with a SuperUser key gets true at once. The method does not return here, so
        // the wallet lookup below still runs and can send a second answer, such as false when
        // Patreon is inactive.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().has("SuperUser"))
            if (appListener != null)
                appListener.hasPaidAds(true);

        // Each wallet outcome (loaded, failed, offline) leads to at most one callback from this
        // block.
        WalletHandler.getInstance().getWallet(new OnWalletListener() {

            @Override
            public void onWalletLoaded(ParseObject object) {
                // Tier and active flag are both read from TiledMapMakerApp.getWallet().
                int tier = TiledMapMakerApp.getWallet().getInt("PatreonTier");
                boolean isEnable = TiledMapMakerApp.getWallet().getBoolean("PatreonActive");

                // Possible outcomes: an inactive wallet gives false at any tier, and an active
                // wallet at tier 2 or above gives true. An active wallet at tier 0 or 1 reaches
                // neither branch, so the listener is not called at all. For example, tier 3 active
                // yields true and tier 1 active yields nothing.
                if (!isEnable) {
                    if (appListener != null)
                        appListener.hasPaidAds(false);
                }

                if (tier >= 2)
                    if (appListener != null) {
                        // This check stops an inactive wallet at tier 2 or above from sending true
                        // right after the false sent above.
                        if (isEnable)
                            appListener.hasPaidAds(true);
                    }
            }

            @Override
            public void onFailed() {
                // A failed load is answered with false, so a wallet that cannot be read counts as
                // not paid.
                if (appListener != null)
                    appListener.hasPaidAds(false);
            }

            @Override
            public void onOffline() {
                // Offline is handled the same way as a failure, with false.
                if (appListener != null)
                    appListener.hasPaidAds(false);
            }
        });
    }

    /**
     * Builds one category tab. cat 0 to 5 selects floors, walls and entrances, interior, exterior,
     * tokens and misc, in the same order as getCategoriesTabName. categorySubName[i] and
     * tileStruct[i] are filled in parallel, so the name at index i labels the tile list at the
     * same index. Each list comes from MapMakerTileCategories.getCategoryTiles with the
     * tile-category id listed in the notes below.
     */
    public CategoryTiles getCategory(Context context, int cat) {
        /*           "Misc",                 ->5
         *           "Battle",               ->26
         *           "Weapons",              ->30
         *           "Suround Light",        ->27
         *           "Vehicles",             ->41
         *           "Traps",                ->25
         */

        /*           "Tokens",               ->4
         *           "Heroes"                ->42
         *           "Female Commoner",      ->28
         *           "Male Commoner",        ->31
         *           "Aberrations",          ->36
         *           "Beasts",               ->38
         *           "Constructs",           ->35
         *           "Plant",                ->37
         *           "Fey",                  ->34
         *           "Fiends",               ->39
         *           "Humanoids",            ->29
         *           "Monstrosities",        ->40
         *           "Spirits",              ->33
         *           "Undeads",              ->32
         *           "Sci-Fi"                ->43
         *
         */

        /*           "Exterior", //cat3
         *           "Trees",                ->16
         *           "Plants",               ->17
         *           "Rocks",                ->18
         *           "Natural & Misc",       ->20
         *           "Camp",                 ->21
         *           "Cemetary",             ->22
         *           "Decorations",          ->23
         *           "Roof",                 ->24
         */

        /*           "Interior",             */
        //                "Furnitures",       ->12
        //                "Chairs"            ->9
        //                "Tables",            ->10
        //                "Beds",             ->11
        //                "Kitchen",          ->13
        //                "Decorations",      ->15
        //                "Dungeon",          ->14
        /*           "Walls & Entrances"    */
        //                "Walls",            ->3
        //                "Doors",            ->4
        //                "Windows",          ->5
        //                "Stairs",           ->6
        //                "Decorations",      ->7
        //                "Miscellaneous",    ->8
        /*           "Floors", "Terrain"    ->0,2*/
        CategoryTiles categoryTiles = new CategoryTiles();
        // A cat outside 0 to 5 matches no case, so the returned CategoryTiles has none of its
        // fields assigned by this method, and callers must handle that.
        switch (cat) {
            case 0:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_floors);
                categoryTiles.categorySubName = new String[2];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_floors);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_terrain);
                // The array length matches categorySubName so both arrays stay index-aligned;
                // adding a subcategory means growing both.
                categoryTiles.tileStruct = new ArrayList[2];
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 0);
                // Terrain uses tile-category id 2, so sub index 1 of the floors tab loads id 2,
                // not 1.
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 2);
                break;
            case 1:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_wall_entrance);
                categoryTiles.categorySubName = new String[6];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_walls);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_doors);
                categoryTiles.categorySubName[2] = context.getResources().getString(R.string.adv_map_maker_windows);
                categoryTiles.categorySubName[3] = context.getResources().getString(R.string.adv_map_maker_stairs);
                categoryTiles.categorySubName[4] = context.getResources().getString(R.string.adv_map_maker_dec);
                categoryTiles.categorySubName[5] = context.getResources().getString(R.string.adv_map_maker_misc);
                categoryTiles.tileStruct = new ArrayList[6];
                // Ids 3 to 8 map in order onto sub indices 0 to 5.
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 3);
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 4);
                categoryTiles.tileStruct[2] = MapMakerTileCategories.getCategoryTiles(context, 5);
                categoryTiles.tileStruct[3] = MapMakerTileCategories.getCategoryTiles(context, 6);
                categoryTiles.tileStruct[4] = MapMakerTileCategories.getCategoryTiles(context, 7);
                categoryTiles.tileStruct[5] = MapMakerTileCategories.getCategoryTiles(context, 8);
                break;
            case 2:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_interior);
                categoryTiles.categorySubName = new String[7];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_furniture);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_chairs);
                categoryTiles.categorySubName[2] = context.getResources().getString(R.string.adv_map_maker_tables);
                categoryTiles.categorySubName[3] = context.getResources().getString(R.string.adv_map_maker_beds);
                categoryTiles.categorySubName[4] = context.getResources().getString(R.string.adv_map_maker_kitchen);
                categoryTiles.categorySubName[5] = context.getResources().getString(R.string.adv_map_maker_dec);
                categoryTiles.categorySubName[6] = context.getResources().getString(R.string.adv_map_maker_dungeon);
                categoryTiles.tileStruct = new ArrayList[7];
                // These ids are not in ascending order: furniture loads 12, chairs 9, tables 10,
                // beds 11, kitchen 13, decorations 15 and dungeon 14. Reordering a name must
                // therefore move its id with it.
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 12);
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 9);
                categoryTiles.tileStruct[2] = MapMakerTileCategories.getCategoryTiles(context, 10);
                categoryTiles.tileStruct[3] = MapMakerTileCategories.getCategoryTiles(context, 11);
                categoryTiles.tileStruct[4] = MapMakerTileCategories.getCategoryTiles(context, 13);
                categoryTiles.tileStruct[5] = MapMakerTileCategories.getCategoryTiles(context, 15);
                categoryTiles.tileStruct[6] = MapMakerTileCategories.getCategoryTiles(context, 14);
                break;
            case 3:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_exterior);
                categoryTiles.categorySubName = new String[8];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_trees);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_plants);
                categoryTiles.categorySubName[2] = context.getResources().getString(R.string.adv_map_maker_rocks);
                categoryTiles.categorySubName[3] = context.getResources().getString(R.string.adv_map_maker_nat_misc);
                categoryTiles.categorySubName[4] = context.getResources().getString(R.string.adv_map_maker_camp);
                categoryTiles.categorySubName[5] = context.getResources().getString(R.string.adv_map_maker_cemetery);
                categoryTiles.categorySubName[6] = context.getResources().getString(R.string.adv_map_maker_dec);
                categoryTiles.categorySubName[7] = context.getResources().getString(R.string.adv_map_maker_roof);
                categoryTiles.tileStruct = new ArrayList[8];
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 16);
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 17);
                categoryTiles.tileStruct[2] = MapMakerTileCategories.getCategoryTiles(context, 18);
                // Sub index 3 (natural and misc) jumps to id 20, while ids 16 to 18 and 21 to 24
                // fill the rest in order.
                categoryTiles.tileStruct[3] = MapMakerTileCategories.getCategoryTiles(context, 20);
                categoryTiles.tileStruct[4] = MapMakerTileCategories.getCategoryTiles(context, 21);
                categoryTiles.tileStruct[5] = MapMakerTileCategories.getCategoryTiles(context, 22);
                categoryTiles.tileStruct[6] = MapMakerTileCategories.getCategoryTiles(context, 23);
                categoryTiles.tileStruct[7] = MapMakerTileCategories.getCategoryTiles(context, 24);
                break;
            case 4:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_tokens);
                categoryTiles.categorySubName = new String[14];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_heroes);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_female_commoner);
                categoryTiles.categorySubName[2] = context.getResources().getString(R.string.adv_map_maker_male_commoner);
                categoryTiles.categorySubName[3] = context.getResources().getString(R.string.adv_map_maker_aberrations);
                categoryTiles.categorySubName[4] = context.getResources().getString(R.string.adv_map_maker_beasts);
                categoryTiles.categorySubName[5] = context.getResources().getString(R.string.adv_map_maker_construct);
                // Tokens reuse the exterior plants string for sub index 6, whose tiles come from
                // id 37.
                categoryTiles.categorySubName[6] = context.getResources().getString(R.string.adv_map_maker_plants);
                categoryTiles.categorySubName[7] = context.getResources().getString(R.string.adv_map_maker_fey);
                categoryTiles.categorySubName[8] = context.getResources().getString(R.string.adv_map_maker_fiends);
                categoryTiles.categorySubName[9] = context.getResources().getString(R.string.adv_map_maker_humanoids);
                categoryTiles.categorySubName[10] = context.getResources().getString(R.string.adv_map_maker_monstrosities);
                categoryTiles.categorySubName[11] = context.getResources().getString(R.string.adv_map_maker_spirits);
                categoryTiles.categorySubName[12] = context.getResources().getString(R.string.adv_map_maker_undeads);
                categoryTiles.categorySubName[13] = context.getResources().getString(R.string.adv_map_maker_scifi);
                categoryTiles.tileStruct = new ArrayList[14];
                // Token ids are scattered from 28 to 43. For example, sub index 0 (heroes) loads
                // 42 and sub index 13 (sci-fi) loads 43.
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 42);
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 28);
                categoryTiles.tileStruct[2] = MapMakerTileCategories.getCategoryTiles(context, 31);
                categoryTiles.tileStruct[3] = MapMakerTileCategories.getCategoryTiles(context, 36);
                categoryTiles.tileStruct[4] = MapMakerTileCategories.getCategoryTiles(context, 38);
                categoryTiles.tileStruct[5] = MapMakerTileCategories.getCategoryTiles(context, 35);
                categoryTiles.tileStruct[6] = MapMakerTileCategories.getCategoryTiles(context, 37);
                categoryTiles.tileStruct[7] = MapMakerTileCategories.getCategoryTiles(context, 34);
                categoryTiles.tileStruct[8] = MapMakerTileCategories.getCategoryTiles(context, 39);
                categoryTiles.tileStruct[9] = MapMakerTileCategories.getCategoryTiles(context, 29);
                categoryTiles.tileStruct[10] = MapMakerTileCategories.getCategoryTiles(context, 40);
                categoryTiles.tileStruct[11] = MapMakerTileCategories.getCategoryTiles(context, 33);
                categoryTiles.tileStruct[12] = MapMakerTileCategories.getCategoryTiles(context, 32);
                categoryTiles.tileStruct[13] = MapMakerTileCategories.getCategoryTiles(context, 43);
                break;
            case 5:
                categoryTiles.categoryName = context.getResources().getString(R.string.adv_map_maker_misc);
                categoryTiles.categorySubName = new String[5];
                categoryTiles.categorySubName[0] = context.getResources().getString(R.string.adv_map_maker_battle);
                categoryTiles.categorySubName[1] = context.getResources().getString(R.string.adv_map_maker_weapons);
                categoryTiles.categorySubName[2] = context.getResources().getString(R.string.adv_map_maker_light);
                categoryTiles.categorySubName[3] = context.getResources().getString(R.string.adv_map_maker_vehicle);
                categoryTiles.categorySubName[4] = context.getResources().getString(R.string.adv_map_maker_traps);
                categoryTiles.tileStruct = new ArrayList[5];
                // Misc ids are also out of order: battle 26, weapons 30, light 27, vehicles 41 and
                // traps 25.
                categoryTiles.tileStruct[0] = MapMakerTileCategories.getCategoryTiles(context, 26);
                categoryTiles.tileStruct[1] = MapMakerTileCategories.getCategoryTiles(context, 30);
                categoryTiles.tileStruct[2] = MapMakerTileCategories.getCategoryTiles(context, 27);
                categoryTiles.tileStruct[3] = MapMakerTileCategories.getCategoryTiles(context, 41);
                categoryTiles.tileStruct[4] = MapMakerTileCategories.getCategoryTiles(context, 25);
                break;
        }

        return categoryTiles;
    }

    /**
     * Returns six entries that hold only categoryName, for the tab headers. Each list index equals
     * the cat value that getCategory expects, so the two methods must keep the same order.
     * Subcategory names and tile lists are left unset, so building the tabs makes no
     * getCategoryTiles calls.
     */
    public ArrayList<CategoryTiles> getCategoriesTabName(Context context) {
        ArrayList<CategoryTiles> categoryTiles = new ArrayList<>();
        CategoryTiles category;

        // category floors
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_floors);
        categoryTiles.add(category);

        // category walls & entrance
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_wall_entrance);
        categoryTiles.add(category);

        // category Interiors
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_interior);
        categoryTiles.add(category);

        // category exterior
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_exterior);
        categoryTiles.add(category);

        // category tokens
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_tokens);
        categoryTiles.add(category);

        // category Misc
        category = new CategoryTiles();
        category.categoryName = context.getResources().getString(R.string.adv_map_maker_misc);
        categoryTiles.add(category);

        // The list always has six entries, index 0 floors through index 5 misc.
        return categoryTiles;
    }

    public int getSelectedCat() {
        // Returns the last value given to setSelectedCat, or -1 if none has been given yet.
        return selectedCat;
    }

    public int getSelectedSubCat() {
        // Returns the last value given to setSelectedSubCat, or -1 if none has been given yet.
        return selectedSubCat;
    }

    public int getSelectedItem() {
        // Returns the last value given to setSelectedItem, or -1 if none has been given yet.
        return selectedItem;
    }

    public void setSelectedCat(int selectedCat) {
        // Stores the value as given, including negative or out-of-range numbers, and notifies
        // nothing of the change.
        this.selectedCat = selectedCat;
    }

    public void setSelectedSubCat(int selectedSubCat) {
        // Stored as given; it is not reset when the category changes, so callers must clear it
        // themselves if a stale index matters.
        this.selectedSubCat = selectedSubCat;
    }

    public void setSelectedItem(int selectedItem) {
        // Stored as given with no link to the category or subcategory, so it keeps its value when
        // either changes.
        this.selectedItem = selectedItem;
    }
}
