/*
 * Builds the picker's tile catalogue from one static table. tiles() is the only builder: each
 * matching row becomes a MapMakerTileStruct whose drawable and string resource ids are looked up
 * by the tile name, whose id comes from the category and the row's place in it, and whose type
 * typeOf picks from the category id. getCategoryTiles folds rows that share a variant group into
 * one MapMakerTileGroup. The two whole-list methods walk CATEGORY_IDS in tab order, one keeping
 * groups and one not. Nothing is cached, so each call yields fresh objects.
 */
package com.cytevo.tiledmapmaker.utils;

import android.content.Context;

import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;

import java.util.ArrayList;

/**
 * The tile catalogue of the picker. Each tile's drawable and string share its name: brushes also
 * have "name_br", walls "name_45" and "name_end". Token names are those the converters give old
 * maps, so converted tokens find their pictures. Every call builds new objects, because the
 * picker writes its selection state into them.
 */
public class MapMakerTileCategories {
    /**
     * The category ids in the order of the picker's tabs.
     */
    private static final int[] CATEGORY_IDS = {0, 2, 3, 4, 5, 6, 7, 8, 12, 9, 10, 11, 13, 15, 14, 16, 17, 18, 20, 21, 22,
            23, 24, 42, 28, 31, 36, 38, 35, 37, 34, 39, 29, 40, 33, 32, 43, 26, 30, 27, 41, 25};
    /**
     * Variant group ids used in the fifth column of TILES, where -1 means the tile stands alone.
     * Only rows of the same category are ever merged, because getCategoryTiles sees one category
     * at a time: the three guard rows of category 29 become one group.
     */
    private static final int GROUP_DOORS = 1, GROUP_GUARDS = 2;
    /**
     * Pack identifiers for the sixth column of TILES, passed unchanged into each
     * MapMakerTileStruct; a null there means the row names no pack.
     */
    private static final String PACK_DUNGEON = "com.cytevo.assets_pack.dungeon01",
            PACK_CONSTRUCT = "com.cytevo.assets_pack.js_construct01",
            PACK_SCIFI = "com.cytevo.assets_pack.js_scifi01",
            PACK_FEMALE = "com.cytevo.assets_pack_token_female_1",
            PACK_MALE = "com.cytevo.assets_pack_token_male_1",
            PACK_MONSTER = "com.cytevo.assets_pack_token_monster_1";

    /**
     * Category id, tile name, width and height in cells, variant group (-1 none), pack SKU (null
     * free). The real id of a tile is category * 100 + its place in the category, so rows are
     * only ever appended to a category.
     */
    private static final Object[][] TILES = {
            {0, "adv_map_maker_floor_stone", 1, 1, -1, null},
            {0, "adv_map_maker_floor_wood", 1, 1, -1, null},
            {0, "adv_map_maker_floor_tiles", 1, 1, -1, null},
            {2, "adv_map_maker_grass", 1, 1, -1, null},
            {2, "adv_map_maker_water", 1, 1, -1, null},
            {2, "adv_map_maker_sand", 1, 1, -1, null},
            {3, "adv_map_maker_stone_wall", 1, 1, -1, null},
            {3, "adv_map_maker_wood_wall", 1, 1, -1, null},
            {4, "adv_map_maker_door_wood", 1, 1, GROUP_DOORS, null},
            {4, "adv_map_maker_door_iron", 1, 1, GROUP_DOORS, null},
            {4, "adv_map_maker_gate", 2, 1, -1, null},
            {5, "adv_map_maker_window", 1, 1, -1, null},
            {5, "adv_map_maker_window_large", 2, 1, -1, null},
            {6, "adv_map_maker_stairs_up", 1, 2, -1, null},
            {6, "adv_map_maker_stairs_down", 1, 2, -1, null},
            {7, "adv_map_maker_banner", 1, 1, -1, null},
            {7, "adv_map_maker_torch_wall", 1, 1, -1, null},
            {8, "adv_map_maker_ladder", 1, 2, -1, null},
            {8, "adv_map_maker_portcullis", 2, 1, -1, null},
            {9, "adv_map_maker_chair", 1, 1, -1, null},
            {9, "adv_map_maker_stool", 1, 1, -1, null},
            {10, "adv_map_maker_table_round", 2, 2, -1, null},
            {10, "adv_map_maker_table_long", 3, 1, -1, null},
            {11, "adv_map_maker_bed", 1, 2, -1, null},
            {11, "adv_map_maker_bed_double", 2, 2, -1, null},
            {12, "adv_map_maker_chest", 1, 1, -1, null},
            {12, "adv_map_maker_bookshelf", 2, 1, -1, null},
            {13, "adv_map_maker_oven", 1, 1, -1, null},
            {13, "adv_map_maker_barrel", 1, 1, -1, null},
            {14, "adv_map_maker_cage", 1, 1, -1, null},
            {14, "adv_map_maker_shackles", 1, 1, -1, PACK_DUNGEON},
            {15, "adv_map_maker_rug", 2, 2, -1, null},
            {15, "adv_map_maker_statue", 1, 1, -1, null},
            {16, "adv_map_maker_tree_oak", 2, 2, -1, null},
            {16, "adv_map_maker_tree_pine", 2, 2, -1, null},
            {17, "adv_map_maker_bush", 1, 1, -1, null},
            {17, "adv_map_maker_flowers", 1, 1, -1, null},
            {18, "adv_map_maker_rock", 1, 1, -1, null},
            {18, "adv_map_maker_boulder", 2, 2, -1, null},
            {20, "adv_map_maker_log", 2, 1, -1, null},
            {20, "adv_map_maker_well", 1, 1, -1, null},
            {21, "adv_map_maker_tent", 2, 2, -1, null},
            {21, "adv_map_maker_campfire", 1, 1, -1, null},
            {22, "adv_map_maker_grave", 1, 2, -1, null},
            {22, "adv_map_maker_tombstone", 1, 1, -1, null},
            {23, "adv_map_maker_fence", 2, 1, -1, null},
            {23, "adv_map_maker_signpost", 1, 1, -1, null},
            {24, "adv_map_maker_roof_straw", 2, 2, -1, null},
            {24, "adv_map_maker_roof_slate", 2, 2, -1, null},
            {25, "adv_map_maker_pit_trap", 1, 1, -1, null},
            {25, "adv_map_maker_spike_trap", 1, 1, -1, null},
            {26, "adv_map_maker_blood", 1, 1, -1, null},
            {26, "adv_map_maker_crater", 2, 2, -1, null},
            {27, "adv_map_maker_light_small", 3, 3, -1, null},
            {27, "adv_map_maker_light_large", 5, 5, -1, null},
            {28, "adv_map_maker_human_female_barkeep_01", 1, 1, -1, null},
            {28, "adv_map_maker_human_female_cook_01", 1, 1, -1, PACK_FEMALE},
            {29, "adv_map_maker_bandit", 1, 1, -1, null},
            {29, "adv_map_maker_kobold", 1, 1, -1, null},
            {29, "adv_map_maker_guard", 1, 1, GROUP_GUARDS, null},
            {29, "adv_map_maker_guard_sword", 1, 1, GROUP_GUARDS, null},
            {29, "adv_map_maker_guard_spear", 1, 1, GROUP_GUARDS, null},
            {30, "adv_map_maker_sword", 1, 1, -1, null},
            {30, "adv_map_maker_bow", 1, 1, -1, null},
            {31, "adv_map_maker_human_male_blacksmith_01", 1, 1, -1, null},
            {31, "adv_map_maker_human_male_merchant_01", 1, 1, -1, PACK_MALE},
            {32, "tmm_skeleton", 1, 1, -1, null},
            {32, "tmm_zombie", 1, 1, -1, null},
            {33, "tmm_ghoul_medium_spirit_01", 1, 1, -1, null},
            {33, "tmm_boar_medium_spirit_01", 1, 1, -1, null},
            {34, "tmm_blink_dog_medium_fey_01", 1, 1, -1, null},
            {34, "tmm_sprite_tiny_fey_01", 1, 1, -1, null},
            {35, "tmm_homunculus", 1, 1, -1, null},
            {35, "tmm_flying_sword_small_construct_01", 1, 1, -1, PACK_CONSTRUCT},
            {36, "tmm_flumph", 1, 1, -1, null},
            {36, "tmm_slaad_tadpole_green", 1, 1, -1, null},
            {37, "tmm_twig_blight_a", 1, 1, -1, null},
            {37, "tmm_awakened_pumpkin_green", 1, 1, -1, null},
            {38, "tmm_boar_medium_beast_01", 1, 1, -1, null},
            {38, "tmm_hawk", 1, 1, -1, null},
            {39, "tmm_lemure", 1, 1, -1, null},
            {39, "tmm_manes_a", 1, 1, -1, null},
            {40, "tmm_young_kruthik", 1, 1, -1, null},
            {40, "tmm_mimic_chest_active_medium_monstrosity_01", 1, 1, -1, PACK_MONSTER},
            {41, "adv_map_maker_cart", 2, 1, -1, null},
            {41, "adv_map_maker_rowboat", 2, 1, -1, null},
            {42, "tmm_fighter_longsword_a", 1, 1, -1, null},
            {42, "tmm_wizard_staff_a", 1, 1, -1, null},
            {42, "tmm_cleric_mace_a", 1, 1, -1, null},
            {43, "adv_map_maker_robot", 1, 1, -1, null},
            {43, "adv_map_maker_drone", 1, 1, -1, PACK_SCIFI},
    };

    /**
     * The tiles of one category; variants of a group come as one MapMakerTileGroup at the place
     * of its first tile. An unknown id gives an empty list.
     */
    public static ArrayList<MapMakerTileBase> getCategoryTiles(Context c, int categoryId) {
        // Rows reach this loop in TILES order, so ungrouped tiles and the first member of each
        // group keep their table order in the result.
        ArrayList<MapMakerTileBase> list = new ArrayList<>();
        for (MapMakerTileStruct tile : tiles(c, categoryId)) {
            // A tile with no variant group goes straight into the result as itself.
            if (tile.groupId == -1) {
                list.add(tile);
                continue;
            }
            // Looks for an existing group with this id among the entries added so far. The scan
            // does not stop at a match, but only one group per id is ever created below, so at
            // most one can match.
            MapMakerTileGroup group = null;
            for (MapMakerTileBase base : list) {
                if (base instanceof MapMakerTileGroup && ((MapMakerTileGroup) base).groupId == tile.groupId) {
                    group = (MapMakerTileGroup) base;
                }
            }
            // This is the first tile of its group, so the group is created and added now and takes
            // this tile's place. Later members only join it. For category 29 the result is bandit,
            // kobold, then one group holding guard, guard_sword and guard_spear.
            if (group == null) {
                group = new MapMakerTileGroup(tile.groupId);
                list.add(group);
            }
            // Every grouped tile joins its group in table order, the first one included.
            group.addToGroup(tile);
        }
        return list;
    }

    /**
     * Every tile as a MapMakerTileStruct, groups taken apart.
     */
    public static ArrayList<MapMakerTileBase> getWholeList(Context c) {
        // Concatenates each category's structs in tab order, with grouped tiles left as separate
        // entries. A category id with no rows adds nothing.
        ArrayList<MapMakerTileBase> list = new ArrayList<>();
        for (int id : CATEGORY_IDS) {
            list.addAll(tiles(c, id));
        }
        return list;
    }

    /**
     * Every category's tiles, groups kept.
     */
    public static ArrayList<MapMakerTileBase> getWholeGroupedList(Context c) {
        ArrayList<MapMakerTileBase> list = new ArrayList<>();
        // Does the same walk as getWholeList but goes through getCategoryTiles. Each variant group
        // therefore appears once, as a MapMakerTileGroup at its first member's position.
        for (int id : CATEGORY_IDS) {
            list.addAll(getCategoryTiles(c, id));
        }
        return list;
    }

    /**
     * Builds the structs for the rows whose first column equals categoryId. An id with no rows
     * gives an empty list.
     */
    private static ArrayList<MapMakerTileStruct> tiles(Context c, int categoryId) {
        // The resource lookup helper is a singleton from the app's util package, fetched once per
        // call.
        com.cytevo.advmapmaker.util.Utils utils = com.cytevo.advmapmaker.util.Utils.getInstance();
        ArrayList<MapMakerTileStruct> list = new ArrayList<>();
        for (Object[] row : TILES) {
            // Rows of other categories are skipped before any of their other columns are cast.
            if ((int) row[0] != categoryId) continue;
            String name = (String) row[1];
            // The id reads list.size() before the add, so the n-th row of a category, counting
            // from 1, gets categoryId * 100 + n. For example, kobold, the second row of category
            // 29, gets 2902, and the first floor row gets 1. Ids stay distinct only while a
            // category holds at most 99 rows. Both resource lookups use the tile name exactly as
            // stored. The struct also receives the cell size, the type, the group id, a false
            // flag, CREATOR_DS and the pack id.
            list.add(new MapMakerTileStruct(c, categoryId * 100 + list.size() + 1,
                    utils.getResourceId(c, name, "drawable"), utils.getResourceId(c, name, "string"), name,
                    (int) row[2], (int) row[3], typeOf(categoryId), (int) row[4], false, MapMakerTileStruct.CREATOR_DS, (String) row[5]));
        }
        return list;
    }

    /**
     * Maps a category to a tile type. Categories 0, 2, 3 and 25 each have their own type, and 28
     * to 43 are tokens except 30 and 41. Any other id, such as 12 or 27, falls to TYPE_DEFAULT.
     */
    private static int typeOf(int categoryId) {
        switch (categoryId) {
            case 0:
                return MapMakerTileStruct.TYPE_FLOOR;
            case 2:
                return MapMakerTileStruct.TYPE_BRUSH;
            case 3:
                return MapMakerTileStruct.TYPE_WALL;
            case 25:
                return MapMakerTileStruct.TYPE_TRAP;
            default:
                // Worked cases: 29 gives TYPE_TOKEN. 30 (sword, bow) and 41 (cart, rowboat) give
                // TYPE_DEFAULT. 44 lies outside the range, so it also gets TYPE_DEFAULT.
                return (categoryId >= 28 && categoryId <= 43 && categoryId != 30 && categoryId != 41)
                        ? MapMakerTileStruct.TYPE_TOKEN : MapMakerTileStruct.TYPE_DEFAULT;
        }
    }
}
