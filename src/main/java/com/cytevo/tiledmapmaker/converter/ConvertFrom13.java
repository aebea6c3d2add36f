/*
 * Rewrites a saved dungeon map from one binary layout into another. convert reads the input buffer
 * into level records and per-level lists of groups and items, and prepareData writes them out
 * again with a leading int of 14. Along the way, each unlabelled item's image name is passed
 * through stepBackToken. Each item is sized from an image that is looked up in, or loaded into,
 * the caller's bitmap cache, and unlabelled items whose image fails to load are dropped. Label
 * numbers missing below the highest one are added to the caller's labelIds. prepareData depends on
 * fields that only convert fills, and getConvertedArr returns its output.
 */
package com.cytevo.tiledmapmaker.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Each instance holds the parsed state of one input between convert and prepareData. A second
 * convert call reassigns every field that prepareData reads (dungeonName, levelList, levelCount
 * and tileListMap), so nothing from an earlier input is written out again. The caller's bitmapMap
 * and labelIds, however, keep whatever earlier calls put in them.
 */
public class ConvertFrom13 extends Converter {

    /**
     * Decoded from the header as UTF-8 and encoded as UTF-8 again in prepareData. A zero length
     * gives an empty string, so after a successful convert it is never null, and prepareData can
     * call getBytes on it without a check.
     */
    private String dungeonName;

    /**
     * Maps a level id to its draw list, which holds SaveGroup and SaveItem objects in the order
     * they were read. prepareData walks this map twice, once to size the output and once to write
     * it. Because nothing changes the map between the two passes, both see the same entries in the
     * same order.
     */
    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();

    /**
     * Level headers (id, tile width, tile height, name) in input order. prepareData writes one
     * record per entry and takes the count it writes from this list's size, not from the count
     * read in the input.
     */
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();

    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();

    private final ArrayList<String> hiddenList = new ArrayList<>();

    /**
     * Read from the input after the level headers and written back unchanged at the same point in
     * the output. Nothing here checks it against levelList.size() or against the number of level
     * lists.
     */
    private int levelCount = 0;

    /**
     * Null until a convert call runs to completion, then the array built by prepareData. If
     * convert throws, this field keeps whatever value it had before.
     */
    private byte[] convertedArr;

    /**
     * Returns the field itself, not a copy, so changes a caller makes to the array are seen by any
     * later caller. It is null if convert has not yet returned normally.
     */
    public byte[] getConvertedArr() {
        return this.convertedArr;
    }

    // Maps a tile name that newer versions split into variants back to the base name
    // it had before; names without a mapping come back unchanged.
    private String stepBackToken(String in) {
        // Matching is exact and case-sensitive, because Java compares switch strings with equals.
        // A null argument would throw NullPointerException, but convert only calls this after
        // reading a strId of positive length. Java rejects duplicate case labels, so each listed
        // name has exactly one target. The lookup runs once: a target name is not passed through
        // the switch again.
        String token;
        switch (in) {
            // Numbered variants fold onto the _01 image. For example,
            // tmm_halfling_female_cleric_warhammer_shield_04 becomes
            // tmm_halfling_female_cleric_warhammer_shield_01, and _01 itself is not a case, so it
            // reaches default and comes back as it is.
            case "tmm_halfling_female_cleric_warhammer_shield_02":
            case "tmm_halfling_female_cleric_warhammer_shield_03":
            case "tmm_halfling_female_cleric_warhammer_shield_04":
            case "tmm_halfling_female_cleric_warhammer_shield_05":
            case "tmm_halfling_female_cleric_warhammer_shield_06":
                token = "tmm_halfling_female_cleric_warhammer_shield_01";
                break;
            case "tmm_leopard_medium_beast_02":
            case "tmm_leopard_medium_beast_03":
            case "tmm_leopard_medium_beast_04":
            case "tmm_leopard_medium_beast_05":
            case "tmm_leopard_medium_beast_06":
            case "tmm_leopard_medium_beast_07":
                token = "tmm_leopard_medium_beast_01";
                break;
            // A target does not have to keep the prefix of its inputs. Every tmm_noble_ sword and
            // cane variant, including tmm_noble_a_sword, comes back as adv_map_maker_noble.
            case "tmm_noble_b_sword":
            case "tmm_noble_c_sword":
            case "tmm_noble_d_sword":
            case "tmm_noble_e_sword":
            case "tmm_noble_a_sword":
            case "tmm_noble_b_cane":
            case "tmm_noble_c_cane":
            case "tmm_noble_d_cane":
            case "tmm_noble_e_cane":
                token = "adv_map_maker_noble";
                break;
            case "tmm_twig_blight_b":
            case "tmm_twig_blight_c":
            case "tmm_twig_blight_d":
            case "tmm_twig_blight_e":
            case "tmm_shrieker":
                token = "tmm_twig_blight_a";
                break;
            // Perched colour variants lose only the colour: tmm_raven_red_perched becomes
            // tmm_raven_perched. The unperched colours form a separate group further down and map
            // to tmm_raven, so the perched and unperched forms stay apart.
            case "tmm_raven_turq_perched":
            case "tmm_raven_white_perched":
            case "tmm_raven_grey_perched":
            case "tmm_raven_yellow_perched":
            case "tmm_raven_black_perched":
            case "tmm_raven_orange_perched":
            case "tmm_raven_purple_perched":
            case "tmm_raven_red_perched":
            case "tmm_raven_pink_perched":
            case "tmm_raven_green_perched":
                token = "tmm_raven_perched";
                break;
            // Here the target is itself one of the colour variants. Every other crab colour
            // becomes tmm_giant_crab_orange, and tmm_giant_crab_orange is not a case, so default
            // leaves it unchanged.
            case "tmm_giant_crab_red":
            case "tmm_giant_crab_purple":
            case "tmm_giant_crab_yellow":
            case "tmm_giant_crab_blue":
            case "tmm_giant_crab_pink":
            case "tmm_giant_crab_turq":
            case "tmm_giant_crab_light_brown":
            case "tmm_giant_crab_light_green":
            case "tmm_giant_crab_brown":
            case "tmm_giant_crab_green":
                token = "tmm_giant_crab_orange";
                break;
            // Spirit variants usually come in _02 to _04 and fold onto _01, for example
            // tmm_neogi_hatchling_tiny_spirit_03 to tmm_neogi_hatchling_tiny_spirit_01. The same
            // three-case pattern repeats for many creature names below.
            case "tmm_neogi_hatchling_tiny_spirit_02":
            case "tmm_neogi_hatchling_tiny_spirit_03":
            case "tmm_neogi_hatchling_tiny_spirit_04":
                token = "tmm_neogi_hatchling_tiny_spirit_01";
                break;
            case "tmm_leopard_medium_spirit_02":
            case "tmm_leopard_medium_spirit_03":
            case "tmm_leopard_medium_spirit_04":
                token = "tmm_leopard_medium_spirit_01";
                break;
            // Lettered variants b through h fold onto the a image, so tmm_wizard_staff_f becomes
            // tmm_wizard_staff_a. This seven-case pattern repeats for many class-and-weapon names
            // below.
            case "tmm_wizard_staff_b":
            case "tmm_wizard_staff_c":
            case "tmm_wizard_staff_d":
            case "tmm_wizard_staff_e":
            case "tmm_wizard_staff_f":
            case "tmm_wizard_staff_g":
            case "tmm_wizard_staff_h":
                token = "tmm_wizard_staff_a";
                break;
            case "tmm_turtle_grey":
            case "tmm_tressym":
            case "tmm_turtle_green":
                token = "tmm_turtle";
                break;
            // Underwater and surface mermaid variants both map to the single name
            // adv_map_maker_mermaid. A tmm_mermaid_teal_underwater token and a tmm_mermaid_red
            // token therefore end up with the same image once converted.
            case "tmm_mermaid_teal_underwater":
            case "tmm_mermaid_grey_underwater":
            case "tmm_mermaid_brown":
            case "tmm_mermaid_blue_underwater":
            case "tmm_mermaid_grey":
            case "tmm_mermaid_teal":
            case "tmm_mermaid_red":
            case "tmm_mermaid_brown_underwater":
            case "tmm_mermaid_red_underwater":
                token = "adv_map_maker_mermaid";
                break;
            case "tmm_pony_medium_spirit_02":
            case "tmm_pony_medium_spirit_03":
            case "tmm_pony_medium_spirit_04":
                token = "tmm_pony_medium_spirit_01";
                break;
            case "tmm_young_kruthik_yellow":
            case "tmm_young_kruthik_brown":
            case "tmm_young_kruthik_green":
            case "tmm_young_kruthik_blue":
            case "tmm_young_kruthik_purple":
                token = "tmm_young_kruthik";
                break;
            case "tmm_ghoul_bone_bloody":
            case "tmm_ghoul_bone_peach_bloody":
            case "tmm_ghoul_bone_white_bloody":
            case "tmm_ghoul_bone_black":
            case "tmm_ghoul_bone_peach":
            case "tmm_ghoul_bone_white":
            case "tmm_ghoul_bone_bloody_black":
            case "tmm_ghoul_bone_grey_bloody":
            case "tmm_ghoul_bone_grey":
                token = "tmm_ghoul_bone";
                break;
            case "tmm_twig_blight_small_spirit_02":
            case "tmm_twig_blight_small_spirit_03":
            case "tmm_twig_blight_small_spirit_04":
                token = "tmm_twig_blight_small_spirit_01";
                break;
            case "tmm_jackal_black":
            case "tmm_jackal_brown":
            case "tmm_jackal_white":
            case "tmm_jackal_white_back":
                token = "tmm_jackal";
                break;
            case "tmm_ghoul_white_bloody":
            case "tmm_ghoul_bloody":
            case "tmm_ghoul_grey":
            case "tmm_ghoul_bloody_black":
            case "tmm_ghoul_black":
            case "tmm_ghoul_peach":
            case "tmm_ghoul_white":
            case "tmm_ghoul_grey_bloody":
            case "tmm_ghoul_peach_bloody":
                token = "tmm_ghoul";
                break;
            case "tmm_druid_staff_b":
            case "tmm_druid_staff_c":
            case "tmm_druid_staff_d":
            case "tmm_druid_staff_e":
            case "tmm_druid_staff_f":
            case "tmm_druid_staff_g":
            case "tmm_druid_staff_h":
                token = "tmm_druid_staff_a";
                break;
            // Numbered adv_map_maker_ names follow the _02 to _06 then _01 pattern. For example,
            // adv_map_maker_human_male_worker_05 becomes adv_map_maker_human_male_worker_01, and
            // the prefix stays the same.
            case "adv_map_maker_human_male_worker_02":
            case "adv_map_maker_human_male_worker_03":
            case "adv_map_maker_human_male_worker_04":
            case "adv_map_maker_human_male_worker_05":
            case "adv_map_maker_human_male_worker_06":
                token = "adv_map_maker_human_male_worker_01";
                break;
            case "tmm_mule_brown":
            case "tmm_mule_grey":
                token = "tmm_mule";
                break;
            case "tmm_flumph_red_anger":
            case "tmm_flumph_pink_amusement":
            case "tmm_flumph_green_curiosity":
            case "tmm_flumph_blue_sadness":
                token = "tmm_flumph";
                break;
            case "adv_map_maker_human_male_crier_02":
            case "adv_map_maker_human_male_crier_03":
            case "adv_map_maker_human_male_crier_04":
            case "adv_map_maker_human_male_crier_05":
            case "adv_map_maker_human_male_crier_06":
                token = "adv_map_maker_human_male_crier_01";
                break;
            case "tmm_hawk_white_perched":
            case "tmm_hawk_black_perched":
            case "tmm_hawk_blue_perched":
                token = "tmm_hawk_perched";
                break;
            case "tmm_headless_horseman_orange_mounted":
            case "tmm_headless_horseman_purple_mounted":
            case "tmm_headless_horseman_green_mounted":
            case "tmm_headless_horseman_blue_mounted":
                token = "tmm_headless_horseman_mounted";
                break;
            case "tmm_paladin_sword_b":
            case "tmm_paladin_sword_c":
            case "tmm_paladin_sword_d":
            case "tmm_paladin_sword_e":
            case "tmm_paladin_sword_f":
            case "tmm_paladin_sword_g":
            case "tmm_paladin_sword_h":
                token = "tmm_paladin_sword_a";
                break;
            case "tmm_lizard_blue":
            case "tmm_lizard_grey":
            case "tmm_lizard_red":
            case "tmm_lizard_orange":
            case "tmm_lizard_purple":
                token = "tmm_lizard";
                break;
            case "adv_map_maker_human_male_stablehand_02":
            case "adv_map_maker_human_male_stablehand_03":
            case "adv_map_maker_human_male_stablehand_04":
            case "adv_map_maker_human_male_stablehand_05":
            case "adv_map_maker_human_male_stablehand_06":
                token = "adv_map_maker_human_male_stablehand_01";
                break;
            case "tmm_cleric_holy_symbol_b":
            case "tmm_cleric_holy_symbol_c":
            case "tmm_cleric_holy_symbol_d":
            case "tmm_cleric_holy_symbol_e":
            case "tmm_cleric_holy_symbol_f":
            case "tmm_cleric_holy_symbol_g":
            case "tmm_cleric_holy_symbol_h":
                token = "tmm_cleric_holy_symbol_a";
                break;
            // The coloured tmm_cultist_ variants all map to adv_map_maker_cultist, which has a
            // different prefix. The tmm_cultist_medium_spirit_ names are a separate group and keep
            // their own _01 target.
            case "tmm_cultist_blue":
            case "tmm_cultist_red":
            case "tmm_cultist_green":
            case "tmm_cultist_purple":
                token = "adv_map_maker_cultist";
                break;
            case "tmm_witch_medium_spirit_02":
            case "tmm_witch_medium_spirit_03":
            case "tmm_witch_medium_spirit_04":
                token = "tmm_witch_medium_spirit_01";
                break;
            case "tmm_bodak_sand":
            case "tmm_bodak_robe_black":
            case "tmm_bodak_robe_brown":
            case "tmm_bodak_robe_white":
            case "tmm_bodak_sand_robe_black":
            case "tmm_bodak_sand_robe_brown":
            case "tmm_bodak_sand_robe_white":
                token = "tmm_bodak";
                break;
            case "tmm_weasel_black":
            case "tmm_weasel_cream":
            case "tmm_weasel_white":
            case "tmm_weasel_grey":
                token = "tmm_weasel";
                break;
            case "tmm_fighter_longsword_b":
            case "tmm_fighter_longsword_c":
            case "tmm_fighter_longsword_d":
            case "tmm_fighter_longsword_e":
            case "tmm_fighter_longsword_f":
            case "tmm_fighter_longsword_g":
            case "tmm_fighter_longsword_h":
                token = "tmm_fighter_longsword_a";
                break;
            // This is the largest group: nineteen mummy variants, with and without colour,
            // wrapping and blood suffixes, all become tmm_mummy. The numbered
            // tmm_mummy_medium_spirit_ names are a separate group and are not caught here.
            case "tmm_mummy_black_red":
            case "tmm_mummy_fully_wrapped_black":
            case "tmm_mummy_green_bloody":
            case "tmm_mummy_fully_wrapped":
            case "tmm_mummy_black_red_bloody":
            case "tmm_mummy_black_b":
            case "tmm_mummy_fully_wrapped_bloody":
            case "tmm_mummy_black_bloody":
            case "tmm_mummy_grey":
            case "tmm_mummy_black_blue_bloody":
            case "tmm_mummy_grey_bloody":
            case "tmm_mummy_fully_wrapped_black_bloody":
            case "tmm_mummy_bloody":
            case "tmm_mummy_red_bloody":
            case "tmm_mummy_red":
            case "tmm_mummy_black_grey_bloody":
            case "tmm_mummy_green":
            case "tmm_mummy_black_blue":
            case "tmm_mummy_black_grey":
                token = "tmm_mummy";
                break;
            case "tmm_vulture_black_perched":
            case "tmm_vulture_red_perched":
            case "tmm_vulture_brown_perched":
            case "tmm_vulture_white_perched":
                token = "tmm_vulture_perched";
                break;
            case "tmm_shadow_mastiff_red":
            case "tmm_shadow_mastiff_grey":
            case "tmm_shadow_mastiff_alpha":
            case "tmm_shadow_mastiff_brown":
            case "tmm_shadow_mastiff_white":
            case "tmm_shadow_mastiff_alpha_red":
            case "tmm_shadow_mastiff_alpha_grey":
            case "tmm_shadow_mastiff_alpha_brown":
            case "tmm_shadow_mastiff_alpha_white":
                token = "tmm_shadow_mastiff";
                break;
            // The target is a colour variant of its inputs: withered and brown pumpkins become
            // tmm_awakened_pumpkin_green.
            case "tmm_awakened_pumpkin_withered":
            case "tmm_awakened_pumpkin_brown":
                token = "tmm_awakened_pumpkin_green";
                break;
            case "tmm_guard_brown":
            case "tmm_guard_green":
            case "tmm_guard_purple":
            case "tmm_guard_blue":
            case "tmm_guard_red":
                token = "adv_map_maker_guard";
                break;
            case "tmm_drow_spore_servant_b":
            case "tmm_drow_spore_servant_c":
            case "tmm_drow_spore_servant_d":
            case "tmm_drow_spore_servant_e":
            case "tmm_drow_spore_servant_f":
                token = "tmm_drow_spore_servant_a";
                break;
            case "tmm_giant_fire_beetle_blue":
            case "tmm_giant_fire_beetle_turq":
            case "tmm_giant_fire_beetle_purple":
            case "tmm_giant_fire_beetle_green":
            case "tmm_giant_fire_beetle_red":
                token = "tmm_giant_fire_beetle";
                break;
            case "tmm_trollkin_male_ranger_handaxe_shield_02":
            case "tmm_trollkin_male_ranger_handaxe_shield_03":
            case "tmm_trollkin_male_ranger_handaxe_shield_04":
            case "tmm_trollkin_male_ranger_handaxe_shield_05":
            case "tmm_trollkin_male_ranger_handaxe_shield_06":
                token = "tmm_trollkin_male_ranger_handaxe_shield_01";
                break;
            case "adv_map_maker_human_female_fisherman_02":
            case "adv_map_maker_human_female_fisherman_03":
            case "adv_map_maker_human_female_fisherman_04":
            case "adv_map_maker_human_female_fisherman_05":
            case "adv_map_maker_human_female_fisherman_06":
                token = "adv_map_maker_human_female_fisherman_01";
                break;
            // Guard poses map by both weapon and stance. The at-ease sword-and-board letters b to
            // e go to adv_map_maker_guard_sword, while the ready letters, in a group further down,
            // go to adv_map_maker_guard_sword_ready.
            case "tmm_guard_sword_board_at_ease_b":
            case "tmm_guard_sword_board_at_ease_c":
            case "tmm_guard_sword_board_at_ease_d":
            case "tmm_guard_sword_board_at_ease_e":
                token = "adv_map_maker_guard_sword";
                break;
            // Armoured mastiffs have their own target, separate from the plain ones.
            // tmm_mastiff_black_armor becomes tmm_mastiff_butter_armor, whereas tmm_mastiff_black,
            // further down, becomes tmm_mastiff_butter.
            case "tmm_mastiff_black_armor":
            case "tmm_mastiff_white_armor":
                token = "tmm_mastiff_butter_armor";
                break;
            case "tmm_halfling_female_fighter_crossbow_02":
            case "tmm_halfling_female_fighter_crossbow_03":
            case "tmm_halfling_female_fighter_crossbow_04":
            case "tmm_halfling_female_fighter_crossbow_05":
            case "tmm_halfling_female_fighter_crossbow_06":
                token = "tmm_halfling_female_fighter_crossbow_01";
                break;
            case "tmm_flying_sword_dormant_small_construct_02":
            case "tmm_flying_sword_dormant_small_construct_03":
            case "tmm_flying_sword_dormant_small_construct_04":
                token = "tmm_flying_sword_dormant_small_construct_01";
                break;
            case "tmm_neogi_hatchling_black":
            case "tmm_neogi_hatchling_green":
            case "tmm_neogi_hatchling_white":
            case "tmm_neogi_hatchling_orange":
            case "tmm_neogi_hatchling_red":
            case "tmm_neogi_hatchling_light_brown":
                token = "tmm_neogi_hatchling";
                break;
            case "tmm_poisonous_snake_tiny_spirit_02":
            case "tmm_poisonous_snake_tiny_spirit_03":
            case "tmm_poisonous_snake_tiny_spirit_04":
                token = "tmm_poisonous_snake_tiny_spirit_01";
                break;
            case "adv_map_maker_human_male_blacksmith_02":
            case "adv_map_maker_human_male_blacksmith_03":
            case "adv_map_maker_human_male_blacksmith_04":
            case "adv_map_maker_human_male_blacksmith_05":
            case "adv_map_maker_human_male_blacksmith_06":
                token = "adv_map_maker_human_male_blacksmith_01";
                break;
            // The underwater dolphin colours keep the underwater suffix in their target,
            // tmm_dolphin_underwater. The surface colours, further down, go to tmm_dolphin
            // instead.
            case "tmm_dolphin_blue_underwater":
            case "tmm_dolphin_light_brown_underwater":
            case "tmm_dolphin_white_underwater":
            case "tmm_dolphin_grey_underwater":
                token = "tmm_dolphin_underwater";
                break;
            case "adv_map_maker_human_male_barkeep_02":
            case "adv_map_maker_human_male_barkeep_03":
            case "adv_map_maker_human_male_barkeep_04":
            case "adv_map_maker_human_male_barkeep_05":
            case "adv_map_maker_human_male_barkeep_06":
                token = "adv_map_maker_human_male_barkeep_01";
                break;
            case "tmm_blink_dog_medium_spirit_02":
            case "tmm_blink_dog_medium_spirit_03":
            case "tmm_blink_dog_medium_spirit_04":
                token = "tmm_blink_dog_medium_spirit_01";
                break;
            case "tmm_mastiff_black":
            case "tmm_mastiff_white":
                token = "tmm_mastiff_butter";
                break;
            case "tmm_giant_spider_blue":
            case "tmm_giant_spider_purple":
            case "tmm_giant_spider_red":
            case "tmm_giant_spider_black":
            case "tmm_giant_spider_grass":
            case "tmm_giant_spider_green":
            case "tmm_giant_spider_white":
                token = "tmm_giant_spider";
                break;
            case "tmm_skeleton_clothes":
            case "tmm_skeleton_bloody":
            case "tmm_skeleton_clothes_bloody":
            case "tmm_skeleton_ancient_bloody":
            case "tmm_skeleton_grey_bloody":
            case "tmm_skeleton_grey":
            case "tmm_skeleton_grey_clothes_bloody":
            case "tmm_skeleton_ancient":
            case "tmm_skeleton_ancient_clothes":
            case "tmm_skeleton_grey_clothes":
            case "tmm_skeleton_ancient_clothes_bloody":
                token = "tmm_skeleton";
                break;
            case "tmm_bard_swords_b":
            case "tmm_bard_swords_c":
            case "tmm_bard_swords_d":
            case "tmm_bard_swords_e":
            case "tmm_bard_swords_f":
            case "tmm_bard_swords_g":
            case "tmm_bard_swords_h":
                token = "tmm_bard_swords_a";
                break;
            // Witch variants with different props and colours all collapse onto tmm_witch_grey.
            // For example, tmm_witch_broom_purple becomes tmm_witch_grey, and tmm_witch_grey
            // itself passes through default.
            case "tmm_witch_cane_grey":
            case "tmm_witch_cane_purple":
            case "tmm_witch_broom_purple":
            case "tmm_witch_broom_grey":
            case "tmm_witch_wand_purple":
            case "tmm_witch_wand_grey":
            case "tmm_witch_purple":
                token = "tmm_witch_grey";
                break;
            case "tmm_mummy_medium_spirit_02":
            case "tmm_mummy_medium_spirit_03":
            case "tmm_mummy_medium_spirit_04":
                token = "tmm_mummy_medium_spirit_01";
                break;
            case "tmm_specter_light_blue":
            case "tmm_specter_green":
            case "tmm_specter_white":
            case "tmm_specter_light_green":
            case "tmm_specter_orange":
            case "tmm_specter_yellow":
            case "tmm_specter_blue":
            case "tmm_specter_red":
                token = "tmm_specter";
                break;
            case "tmm_giant_sea_horse_purple_underwater":
            case "tmm_giant_sea_horse_green_underwater":
            case "tmm_giant_sea_horse_sand_underwater":
            case "tmm_giant_sea_horse_orange_underwater":
                token = "tmm_giant_sea_horse_underwater";
                break;
            case "adv_map_maker_human_female_thug_02":
            case "adv_map_maker_human_female_thug_03":
            case "adv_map_maker_human_female_thug_04":
            case "adv_map_maker_human_female_thug_05":
            case "adv_map_maker_human_female_thug_06":
                token = "adv_map_maker_human_female_thug_01";
                break;
            case "tmm_reaper_white_green_eyes":
            case "tmm_reaper_brown_blue_eyes":
            case "tmm_reaper_grey_blue_eyes":
            case "tmm_reaper_brown":
            case "tmm_reaper_white":
            case "tmm_reaper_brown_green_eyes":
            case "tmm_reaper_grey":
            case "tmm_reaper_green_eyes":
            case "tmm_reaper_grey_green_eyes":
            case "tmm_reaper_blue_eyes":
            case "tmm_reaper_white_blue_eyes":
                token = "tmm_reaper";
                break;
            case "tmm_owl_turq_perched":
            case "tmm_owl_blue_perched":
            case "tmm_owl_purple_perched":
            case "tmm_owl_green_perched":
            case "tmm_owl_brown_perched":
                token = "tmm_owl_white_perched";
                break;
            case "tmm_ranger_swords_b":
            case "tmm_ranger_swords_c":
            case "tmm_ranger_swords_d":
            case "tmm_ranger_swords_e":
            case "tmm_ranger_swords_f":
            case "tmm_ranger_swords_g":
            case "tmm_ranger_swords_h":
                token = "tmm_ranger_swords_a";
                break;
            case "adv_map_maker_human_female_worker_02":
            case "adv_map_maker_human_female_worker_03":
            case "adv_map_maker_human_female_worker_04":
            case "adv_map_maker_human_female_worker_05":
            case "adv_map_maker_human_female_worker_06":
                token = "adv_map_maker_human_female_worker_01";
                break;
            case "adv_map_maker_human_male_lumberjack_02":
            case "adv_map_maker_human_male_lumberjack_03":
            case "adv_map_maker_human_male_lumberjack_04":
            case "adv_map_maker_human_male_lumberjack_05":
            case "adv_map_maker_human_male_lumberjack_06":
                token = "adv_map_maker_human_male_lumberjack_01";
                break;
            case "tmm_mermaid_medium_spirit_02":
            case "tmm_mermaid_medium_spirit_03":
            case "tmm_mermaid_medium_spirit_04":
                token = "tmm_mermaid_medium_spirit_01";
                break;
            // Both quipper swarm variants map to tmm_swarm_of_quippers, a name without the
            // underwater part. The single-quipper group further down keeps that part:
            // tmm_quipper_underwater_blood becomes tmm_quipper_underwater.
            case "tmm_swarm_of_quippers_underwater_blood":
            case "tmm_swarm_of_quippers_underwater":
                token = "tmm_swarm_of_quippers";
                break;
            case "tmm_howling_hatred_initiate_medium_spirit_02":
            case "tmm_howling_hatred_initiate_medium_spirit_03":
            case "tmm_howling_hatred_initiate_medium_spirit_04":
                token = "tmm_howling_hatred_initiate_medium_spirit_01";
                break;
            case "tmm_lemure_brown":
            case "tmm_lemure_mud":
            case "tmm_lemure_red":
                token = "tmm_lemure";
                break;
            case "tmm_sheep_black":
            case "tmm_sheep_white":
            case "tmm_sheep_white_head":
                token = "tmm_sheep";
                break;
            case "tmm_guard_crossbow_at_ease_b":
            case "tmm_guard_crossbow_at_ease_c":
            case "tmm_guard_crossbow_at_ease_d":
            case "tmm_guard_crossbow_at_ease_e":
                token = "adv_map_maker_guard_crossbow";
                break;
            case "tmm_giant_vulture_red":
            case "tmm_giant_vulture_black":
            case "tmm_giant_vulture_brown":
            case "tmm_giant_vulture_white":
                token = "tmm_giant_vulture";
                break;
            case "tmm_guard_black_medium_spirit_02":
            case "tmm_guard_black_medium_spirit_03":
            case "tmm_guard_black_medium_spirit_04":
                token = "tmm_guard_black_medium_spirit_01";
                break;
            case "tmm_giant_sea_horse_orange":
            case "tmm_giant_sea_horse_purple":
            case "tmm_giant_sea_horse_green":
            case "tmm_giant_sea_horse_sand":
                token = "tmm_giant_sea_horse";
                break;
            case "tmm_octopus_purple":
            case "tmm_octopus_yellow":
            case "tmm_octopus_mustard":
            case "tmm_octopus_black":
            case "tmm_octopus_green":
            case "tmm_octopus_white":
            case "tmm_octopus_blue":
            case "tmm_octopus_pink":
            case "tmm_octopus_turq":
            case "tmm_octopus_red":
                token = "tmm_octopus";
                break;
            case "tmm_donkey_medium_spirit_02":
            case "tmm_donkey_medium_spirit_03":
            case "tmm_donkey_medium_spirit_04":
                token = "tmm_donkey_medium_spirit_01";
                break;
            case "tmm_sea_horse_purple_underwater":
            case "tmm_sea_horse_green_underwater":
            case "tmm_sea_horse_orange_underwater":
            case "tmm_sea_horse_sand_underwater":
                token = "tmm_sea_horse_underwater";
                break;
            case "tmm_dolphin_medium_spirit_02":
            case "tmm_dolphin_medium_spirit_03":
            case "tmm_dolphin_medium_spirit_04":
                token = "tmm_dolphin_medium_spirit_01";
                break;
            case "tmm_headless_horseman_blue":
            case "tmm_headless_horseman_green":
            case "tmm_headless_horseman_orange":
            case "tmm_headless_horseman_purple":
                token = "tmm_headless_horseman";
                break;
            case "tmm_fungal_bridesmaid_orange":
            case "tmm_fungal_bridesmaid_purple":
            case "tmm_fungal_bridesmaid_yellow":
            case "tmm_fungal_bridesmaid_pink":
            case "tmm_fungal_bridesmaid_green":
            case "tmm_fungal_bridesmaid_white":
                token = "adv_map_maker_fungal";
                break;
            case "tmm_poisonous_snake_orange":
            case "tmm_poisonous_snake_blue":
            case "tmm_poisonous_snake_grey":
            case "tmm_poisonous_snake_turq":
            case "tmm_poisonous_snake_yellow":
            case "tmm_poisonous_snake_red":
            case "tmm_poisonous_snake_brown":
            case "tmm_poisonous_snake_green":
                token = "tmm_poisonous_snake_sand";
                break;
            case "tmm_barbarian_battleaxe_b":
            case "tmm_barbarian_battleaxe_c":
            case "tmm_barbarian_battleaxe_d":
            case "tmm_barbarian_battleaxe_e":
            case "tmm_barbarian_battleaxe_f":
            case "tmm_barbarian_battleaxe_g":
            case "tmm_barbarian_battleaxe_h":
                token = "tmm_barbarian_battleaxe_a";
                break;
            case "tmm_quipper_underwater_blood":
                token = "tmm_quipper_underwater";
                break;
            case "tmm_shadow_purple":
            case "tmm_shadow_violet":
            case "tmm_shadow_brown":
            case "tmm_shadow_green":
            case "tmm_shadow_blue":
            case "tmm_shadow_turq":
            case "tmm_shadow_red":
                token = "tmm_shadow";
                break;
            case "tmm_mimic_chest_active_medium_monstrosity_02":
            case "tmm_mimic_chest_active_medium_monstrosity_03":
            case "tmm_mimic_chest_active_medium_monstrosity_04":
            case "tmm_mimic_chest_active_medium_monstrosity_05":
            case "tmm_mimic_chest_active_medium_monstrosity_06":
                token = "tmm_mimic_chest_active_medium_monstrosity_01";
                break;
            case "tmm_xvart_b":
            case "tmm_xvart_c":
            case "tmm_xvart_d":
            case "tmm_xvart_e":
                token = "adv_map_maker_xvart";
                break;
            case "tmm_myconid_sprout_blue":
            case "tmm_myconid_sprout_turq":
            case "tmm_myconid_sprout_green":
            case "tmm_myconid_sprout_purple":
            case "tmm_myconid_sprout_yellow":
                token = "tmm_myconid_sprout";
                break;
            case "tmm_mastiff_medium_spirit_02":
            case "tmm_mastiff_medium_spirit_03":
            case "tmm_mastiff_medium_spirit_04":
                token = "tmm_mastiff_medium_spirit_01";
                break;
            case "tmm_zombie_medium_spirit_02":
            case "tmm_zombie_medium_spirit_03":
            case "tmm_zombie_medium_spirit_04":
                token = "tmm_zombie_medium_spirit_01";
                break;
            case "tmm_boar_medium_beast_02":
            case "tmm_boar_medium_beast_03":
            case "tmm_boar_medium_beast_04":
            case "tmm_boar_medium_beast_05":
            case "tmm_boar_medium_beast_06":
                token = "tmm_boar_medium_beast_01";
                break;
            case "tmm_elf_female_necromancer_sword_02":
            case "tmm_elf_female_necromancer_sword_03":
            case "tmm_elf_female_necromancer_sword_04":
            case "tmm_elf_female_necromancer_sword_05":
            case "tmm_elf_female_necromancer_sword_06":
                token = "tmm_elf_female_necromancer_sword_01";
                break;
            case "tmm_sea_horse_sand":
            case "tmm_sea_horse_green":
            case "tmm_sea_horse_orange":
            case "tmm_sea_horse_purple":
                token = "tmm_sea_horse";
                break;
            case "tmm_zombie_purple":
            case "tmm_zombie_brown":
            case "tmm_zombie_green":
            case "tmm_zombie_blue":
            case "tmm_zombie_grey":
                token = "tmm_zombie";
                break;
            case "tmm_kobold_small_spirit_02":
            case "tmm_kobold_small_spirit_03":
            case "tmm_kobold_small_spirit_04":
                token = "tmm_kobold_small_spirit_01";
                break;
            case "tmm_banshee_medium_spirit_02":
            case "tmm_banshee_medium_spirit_03":
            case "tmm_banshee_medium_spirit_04":
                token = "tmm_banshee_medium_spirit_01";
                break;
            case "tmm_will_o_wisp_bright_blue":
            case "tmm_will_o_wisp_yellow":
            case "tmm_will_o_wisp_turq":
            case "tmm_will_o_wisp_green":
            case "tmm_will_o_wisp_white":
            case "tmm_will_o_wisp_bright_yellow":
                token = "tmm_will_o_wisp_blue";
                break;
            case "tmm_stirge_beast_tiny_beast_spirit_02":
            case "tmm_stirge_beast_tiny_beast_spirit_03":
            case "tmm_stirge_beast_tiny_beast_spirit_04":
                token = "tmm_stirge_beast_tiny_beast_spirit_01";
                break;
            case "tmm_ranger_bow_b":
            case "tmm_ranger_bow_c":
            case "tmm_ranger_bow_d":
            case "tmm_ranger_bow_e":
            case "tmm_ranger_bow_f":
            case "tmm_ranger_bow_g":
            case "tmm_ranger_bow_h":
                token = "tmm_ranger_bow_a";
                break;
            case "tmm_monodrone_b":
            case "tmm_monodrone_c":
            case "tmm_monodrone_d":
            case "tmm_monodrone_e":
                token = "tmm_monodrone_a";
                break;
            case "tmm_druid_club_b":
            case "tmm_druid_club_c":
            case "tmm_druid_club_d":
            case "tmm_druid_club_e":
            case "tmm_druid_club_f":
            case "tmm_druid_club_g":
            case "tmm_druid_club_h":
                token = "tmm_druid_club_a";
                break;
            case "tmm_boggle_small_fey_spirit_02":
            case "tmm_boggle_small_fey_spirit_03":
            case "tmm_boggle_small_fey_spirit_04":
                token = "tmm_boggle_small_fey_spirit_01";
                break;
            case "tmm_pig_dirty":
            case "tmm_pig_orange":
            case "tmm_pig_orange_dirty":
                token = "tmm_pig";
                break;
            case "tmm_giant_weasel_black":
            case "tmm_giant_weasel_cream":
            case "tmm_giant_weasel_white":
            case "tmm_giant_weasel_grey":
                token = "tmm_giant_weasel";
                break;
            case "tmm_turtle_sea_yellow":
            case "tmm_turtle_sea_blue":
            case "tmm_turtle_sea_grey":
            case "tmm_turtle_sea_turq":
            case "tmm_turtle_sea_green":
                token = "tmm_turtle_sea";
                break;
            case "adv_map_maker_human_female_minstrel_02":
            case "adv_map_maker_human_female_minstrel_03":
            case "adv_map_maker_human_female_minstrel_04":
            case "adv_map_maker_human_female_minstrel_05":
            case "adv_map_maker_human_female_minstrel_06":
                token = "adv_map_maker_human_female_minstrel_01";
                break;
            case "tmm_axe_beak_large_spirit_02":
            case "tmm_axe_beak_large_spirit_03":
            case "tmm_axe_beak_large_spirit_04":
                token = "tmm_axe_beak_large_spirit_01";
                break;
            case "tmm_rogue_crossbow_b":
            case "tmm_rogue_crossbow_c":
            case "tmm_rogue_crossbow_d":
            case "tmm_rogue_crossbow_e":
            case "tmm_rogue_crossbow_f":
            case "tmm_rogue_crossbow_g":
            case "tmm_rogue_crossbow_h":
                token = "tmm_rogue_crossbow_a";
                break;
            case "tmm_mimic_chest_dormant_medium_01_spirit_02":
            case "tmm_mimic_chest_dormant_medium_01_spirit_03":
            case "tmm_mimic_chest_dormant_medium_01_spirit_04":
                token = "tmm_mimic_chest_dormant_medium_01_spirit_01";
                break;
            case "tmm_scarecrow_yellow_bloody":
            case "tmm_scarecrow_green":
            case "tmm_scarecrow_red":
            case "tmm_scarecrow_blue_bloody":
            case "tmm_scarecrow_bloody":
            case "tmm_scarecrow_blue":
            case "tmm_scarecrow_red_bloody":
            case "tmm_scarecrow_yellow":
            case "tmm_scarecrow_green_bloody":
                token = "tmm_scarecrow";
                break;
            case "tmm_spider_purple":
            case "tmm_spider_red":
            case "tmm_spider_black":
            case "tmm_spider_grass":
            case "tmm_spider_green":
            case "tmm_spider_white":
            case "tmm_spider_blue":
                token = "tmm_spider";
                break;
            // The widest numbered range is here: tmm_axe_beak_large_beast_02 through _14, thirteen
            // names in all, become tmm_axe_beak_large_beast_01.
            case "tmm_axe_beak_large_beast_02":
            case "tmm_axe_beak_large_beast_03":
            case "tmm_axe_beak_large_beast_04":
            case "tmm_axe_beak_large_beast_05":
            case "tmm_axe_beak_large_beast_06":
            case "tmm_axe_beak_large_beast_07":
            case "tmm_axe_beak_large_beast_08":
            case "tmm_axe_beak_large_beast_09":
            case "tmm_axe_beak_large_beast_10":
            case "tmm_axe_beak_large_beast_11":
            case "tmm_axe_beak_large_beast_12":
            case "tmm_axe_beak_large_beast_13":
            case "tmm_axe_beak_large_beast_14":
                token = "tmm_axe_beak_large_beast_01";
                break;
            case "tmm_bard_lute_b":
            case "tmm_bard_lute_c":
            case "tmm_bard_lute_d":
            case "tmm_bard_lute_e":
            case "tmm_bard_lute_f":
            case "tmm_bard_lute_g":
            case "tmm_bard_lute_h":
                token = "tmm_bard_lute_a";
                break;
            case "tmm_mule_medium_spirit_02":
            case "tmm_mule_medium_spirit_03":
            case "tmm_mule_medium_spirit_04":
                token = "tmm_mule_medium_spirit_01";
                break;
            case "tmm_slaad_tadpole_yellow":
            case "tmm_slaad_tadpole_red":
            case "tmm_slaad_tadpole_blue":
            case "tmm_slaad_tadpole_brown":
                token = "tmm_slaad_tadpole_green";
                break;
            case "tmm_bandit_medium_spirit_02":
            case "tmm_bandit_medium_spirit_03":
            case "tmm_bandit_medium_spirit_04":
                token = "tmm_bandit_medium_spirit_01";
                break;
            case "tmm_cow_horns_black":
            case "tmm_cow_horns_brown":
            case "tmm_cow_horns_white":
            case "tmm_cow_horns_brown_spots":
            case "tmm_cow_black":
            case "tmm_cow_brown":
            case "tmm_cow_horns":
            case "tmm_cow_white":
            case "tmm_cow_brown_spots":
                token = "tmm_cow";
                break;
            case "tmm_halfelf_female_rogue_swords_02":
            case "tmm_halfelf_female_rogue_swords_03":
            case "tmm_halfelf_female_rogue_swords_04":
            case "tmm_halfelf_female_rogue_swords_05":
            case "tmm_halfelf_female_rogue_swords_06":
                token = "tmm_halfelf_female_rogue_swords_01";
                break;
            case "tmm_sprite_tiny_spirit_02":
            case "tmm_sprite_tiny_spirit_03":
            case "tmm_sprite_tiny_spirit_04":
                token = "tmm_sprite_tiny_spirit_01";
                break;
            case "tmm_turtle_sea_yellow_underwater":
            case "tmm_turtle_sea_grey_underwater":
            case "tmm_turtle_sea_turq_underwater":
            case "tmm_turtle_sea_blue_underwater":
            case "tmm_turtle_sea_green_underwater":
                token = "tmm_turtle_sea_underwater";
                break;
            case "tmm_banshee_blue":
            case "tmm_banshee_pink":
            case "tmm_banshee_teal":
            case "tmm_banshee_purple":
            case "tmm_banshee_yellow":
            case "tmm_banshee_green":
                token = "tmm_banshee";
                break;
            case "tmm_crab_horseshoe_blue":
            case "tmm_crab_horseshoe_black":
            case "tmm_crab_horseshoe_green":
            case "tmm_crab_horseshoe_white":
                token = "tmm_crab_horseshoe";
                break;
            case "tmm_warlock_staff_b":
            case "tmm_warlock_staff_c":
            case "tmm_warlock_staff_d":
            case "tmm_warlock_staff_e":
            case "tmm_warlock_staff_f":
            case "tmm_warlock_staff_g":
            case "tmm_warlock_staff_h":
                token = "tmm_warlock_staff_a";
                break;
            case "tmm_flying_sword_dormant_small_spirit_02":
            case "tmm_flying_sword_dormant_small_spirit_03":
            case "tmm_flying_sword_dormant_small_spirit_04":
                token = "tmm_flying_sword_dormant_small_spirit_01";
                break;
            case "tmm_raven_red":
            case "tmm_raven_black":
            case "tmm_raven_green":
            case "tmm_raven_white":
            case "tmm_raven_grey":
            case "tmm_raven_pink":
            case "tmm_raven_turq":
            case "tmm_raven_orange":
            case "tmm_raven_purple":
            case "tmm_raven_yellow":
                token = "tmm_raven";
                break;
            case "tmm_ghast_blue":
            case "tmm_ghast_black":
            case "tmm_ghast_peach":
            case "tmm_ghast_black_bloody":
            case "tmm_ghast_bloody":
            case "tmm_ghast_peach_bloody":
            case "tmm_ghast_blue_bloody":
                token = "tmm_ghast";
                break;
            case "tmm_sorcerer_b":
            case "tmm_sorcerer_c":
            case "tmm_sorcerer_d":
            case "tmm_sorcerer_e":
            case "tmm_sorcerer_f":
            case "tmm_sorcerer_g":
            case "tmm_sorcerer_h":
                token = "tmm_sorcerer_a";
                break;
            case "tmm_blink_dog_medium_fey_02":
            case "tmm_blink_dog_medium_fey_03":
            case "tmm_blink_dog_medium_fey_04":
            case "tmm_blink_dog_medium_fey_05":
            case "tmm_blink_dog_medium_fey_06":
            case "tmm_blink_dog_medium_fey_07":
            case "tmm_blink_dog_medium_fey_08":
            case "tmm_blink_dog_medium_fey_09":
            case "tmm_blink_dog_medium_fey_10":
                token = "tmm_blink_dog_medium_fey_01";
                break;
            case "tmm_warlock_sword_b":
            case "tmm_warlock_sword_c":
            case "tmm_warlock_sword_d":
            case "tmm_warlock_sword_e":
            case "tmm_warlock_sword_f":
            case "tmm_warlock_sword_g":
            case "tmm_warlock_sword_h":
                token = "tmm_warlock_sword_a";
                break;
            case "tmm_hell_boar_large_spirit_02":
            case "tmm_hell_boar_large_spirit_03":
            case "tmm_hell_boar_large_spirit_04":
                token = "tmm_hell_boar_large_spirit_01";
                break;
            case "tmm_flying_sword_small_construct_02":
            case "tmm_flying_sword_small_construct_03":
            case "tmm_flying_sword_small_construct_04":
                token = "tmm_flying_sword_small_construct_01";
                break;
            case "tmm_pony_brown":
            case "tmm_pony_white":
            case "tmm_pony_light_brown":
                token = "tmm_pony_black";
                break;
            case "tmm_skeleton_clothes_medium_spirit_02":
            case "tmm_skeleton_clothes_medium_spirit_03":
            case "tmm_skeleton_clothes_medium_spirit_04":
                token = "tmm_skeleton_clothes_medium_spirit_01";
                break;
            case "tmm_hawk_black":
            case "tmm_hawk_white":
            case "tmm_blood_hawk":
            case "tmm_hawk_blue":
                token = "tmm_hawk";
                break;
            case "tmm_drow_medium_spirit_02":
            case "tmm_drow_medium_spirit_03":
            case "tmm_drow_medium_spirit_04":
                token = "tmm_drow_medium_spirit_01";
                break;
            case "tmm_chicken_black":
            case "tmm_chicken_white":
            case "tmm_chicken_grey":
                token = "tmm_chicken";
                break;
            case "tmm_guard_banner_b":
            case "tmm_guard_banner_c":
            case "tmm_guard_banner_d":
            case "tmm_guard_banner_e":
                token = "adv_map_maker_guard_banner";
                break;
            case "tmm_flying_sword_small_spirit_02":
            case "tmm_flying_sword_small_spirit_03":
            case "tmm_flying_sword_small_spirit_04":
                token = "tmm_flying_sword_small_spirit_01";
                break;
            case "tmm_octopus_yellow_underwater":
            case "tmm_octopus_turq_underwater":
            case "tmm_octopus_pink_underwater":
            case "tmm_octopus_mustard_underwater":
            case "tmm_octopus_blue_underwater":
            case "tmm_octopus_white_underwater":
            case "tmm_octopus_red_underwater":
            case "tmm_octopus_green_underwater":
            case "tmm_octopus_black_underwater":
            case "tmm_octopus_purple_underwater":
                token = "tmm_octopus_underwater";
                break;
            case "tmm_flumph_small_spirit_02":
            case "tmm_flumph_small_spirit_03":
            case "tmm_flumph_small_spirit_04":
                token = "tmm_flumph_small_spirit_01";
                break;
            case "tmm_human_male_warlock_magic_02":
            case "tmm_human_male_warlock_magic_03":
            case "tmm_human_male_warlock_magic_04":
            case "tmm_human_male_warlock_magic_05":
            case "tmm_human_male_warlock_magic_06":
                token = "tmm_human_male_warlock_magic_01";
                break;
            case "tmm_camel_large_spirit_02":
            case "tmm_camel_large_spirit_03":
            case "tmm_camel_large_spirit_04":
                token = "tmm_camel_large_spirit_01";
                break;
            case "tmm_flying_snake_green":
            case "tmm_flying_snake_white":
            case "tmm_flying_snake_yellow":
            case "tmm_flying_snake_red":
                token = "tmm_flying_snake_black";
                break;
            case "tmm_giant_vulture_red_perched":
            case "tmm_giant_vulture_white_perched":
            case "tmm_giant_vulture_black_perched":
            case "tmm_giant_vulture_brown_perched":
                token = "tmm_giant_vulture_perched";
                break;
            case "tmm_owl_brown":
            case "tmm_owl_green":
            case "tmm_owl_blue":
            case "tmm_owl_turq":
            case "tmm_owl_purple":
                token = "tmm_owl_white";
                break;
            case "tmm_kobold_b":
            case "tmm_kobold_c":
            case "tmm_kobold_d":
            case "tmm_kobold_e":
            case "tmm_kobold_f":
            case "tmm_kobold_g":
                token = "adv_map_maker_kobold";
                break;
            case "tmm_fungal_bridesmaid_medium_spirit_02":
            case "tmm_fungal_bridesmaid_medium_spirit_03":
            case "tmm_fungal_bridesmaid_medium_spirit_04":
                token = "tmm_fungal_bridesmaid_medium_spirit_01";
                break;
            case "adv_map_maker_human_peddler_02":
            case "adv_map_maker_human_peddler_03":
            case "adv_map_maker_human_peddler_04":
            case "adv_map_maker_human_peddler_05":
            case "adv_map_maker_human_peddler_06":
                token = "adv_map_maker_human_peddler_01";
                break;
            case "adv_map_maker_human_male_minstrel_02":
            case "adv_map_maker_human_male_minstrel_03":
            case "adv_map_maker_human_male_minstrel_04":
            case "adv_map_maker_human_male_minstrel_05":
            case "adv_map_maker_human_male_minstrel_06":
                token = "adv_map_maker_human_male_minstrel_01";
                break;
            case "tmm_halforc_warlock_scepter_magic_02":
            case "tmm_halforc_warlock_scepter_magic_03":
            case "tmm_halforc_warlock_scepter_magic_04":
            case "tmm_halforc_warlock_scepter_magic_05":
            case "tmm_halforc_warlock_scepter_magic_06":
                token = "tmm_halforc_warlock_scepter_magic_01";
                break;
            case "tmm_goat_black":
            case "tmm_goat_brown":
            case "tmm_goat_white":
            case "tmm_goat_brown_head":
            case "tmm_goat_demonic":
                token = "tmm_goat";
                break;
            case "adv_map_maker_human_male_cook_02":
            case "adv_map_maker_human_male_cook_03":
            case "adv_map_maker_human_male_cook_04":
            case "adv_map_maker_human_male_cook_05":
            case "adv_map_maker_human_male_cook_06":
                token = "adv_map_maker_human_male_cook_01";
                break;
            case "tmm_ghoul_bone_medium_spirit_02":
            case "tmm_ghoul_bone_medium_spirit_03":
            case "tmm_ghoul_bone_medium_spirit_04":
                token = "tmm_ghoul_bone_medium_spirit_01";
                break;
            case "tmm_boar_medium_spirit_02":
            case "tmm_boar_medium_spirit_03":
            case "tmm_boar_medium_spirit_04":
                token = "tmm_boar_medium_spirit_01";
                break;
            case "adv_map_maker_human_male_beggar_02":
            case "adv_map_maker_human_male_beggar_03":
            case "adv_map_maker_human_male_beggar_04":
            case "adv_map_maker_human_male_beggar_05":
            case "adv_map_maker_human_male_beggar_06":
                token = "adv_map_maker_human_male_beggar_01";
                break;
            // Order within a group makes no difference to the result. tmm_cleric_mace_h is listed
            // first, yet it maps to tmm_cleric_mace_a just as b through g do.
            case "tmm_cleric_mace_h":
            case "tmm_cleric_mace_b":
            case "tmm_cleric_mace_c":
            case "tmm_cleric_mace_d":
            case "tmm_cleric_mace_e":
            case "tmm_cleric_mace_f":
            case "tmm_cleric_mace_g":
                token = "tmm_cleric_mace_a";
                break;
            case "adv_map_maker_human_female_traveler_02":
            case "adv_map_maker_human_female_traveler_03":
            case "adv_map_maker_human_female_traveler_04":
            case "adv_map_maker_human_female_traveler_05":
            case "adv_map_maker_human_female_traveler_06":
                token = "adv_map_maker_human_female_traveler_01";
                break;
            case "tmm_monk_staff_b":
            case "tmm_monk_staff_c":
            case "tmm_monk_staff_d":
            case "tmm_monk_staff_e":
            case "tmm_monk_staff_f":
            case "tmm_monk_staff_g":
            case "tmm_monk_staff_h":
                token = "tmm_monk_staff_a";
                break;
            case "tmm_human_female_artificer_crossbow_02":
            case "tmm_human_female_artificer_crossbow_03":
            case "tmm_human_female_artificer_crossbow_04":
            case "tmm_human_female_artificer_crossbow_05":
            case "tmm_human_female_artificer_crossbow_06":
                token = "tmm_human_female_artificer_crossbow_01";
                break;
            case "tmm_rogue_daggers_b":
            case "tmm_rogue_daggers_c":
            case "tmm_rogue_daggers_d":
            case "tmm_rogue_daggers_e":
            case "tmm_rogue_daggers_f":
            case "tmm_rogue_daggers_g":
            case "tmm_rogue_daggers_h":
                token = "tmm_rogue_daggers_a";
                break;
            case "tmm_tiefling_female_wizard_staff_02":
            case "tmm_tiefling_female_wizard_staff_03":
            case "tmm_tiefling_female_wizard_staff_04":
            case "tmm_tiefling_female_wizard_staff_05":
            case "tmm_tiefling_female_wizard_staff_06":
                token = "tmm_tiefling_female_wizard_staff_01";
                break;
            case "tmm_sorcerer_fire_b":
            case "tmm_sorcerer_fire_c":
            case "tmm_sorcerer_fire_d":
            case "tmm_sorcerer_fire_e":
            case "tmm_sorcerer_fire_f":
            case "tmm_sorcerer_fire_g":
            case "tmm_sorcerer_fire_h":
                token = "tmm_sorcerer_fire_a";
                break;
            case "tmm_reaper_medium_spirit_02":
            case "tmm_reaper_medium_spirit_03":
            case "tmm_reaper_medium_spirit_04":
                token = "tmm_reaper_medium_spirit_01";
                break;
            case "tmm_howling_hatred_initiate_b":
            case "tmm_howling_hatred_initiate_c":
            case "tmm_howling_hatred_initiate_d":
            case "tmm_howling_hatred_initiate_e":
                token = "tmm_howling_hatred_initiate_a";
                break;
            case "tmm_guard_spear_at_ease_b":
            case "tmm_guard_spear_at_ease_c":
            case "tmm_guard_spear_at_ease_d":
            case "tmm_guard_spear_at_ease_e":
                token = "adv_map_maker_guard_spear";
                break;
            case "tmm_barbarian_maul_b":
            case "tmm_barbarian_maul_c":
            case "tmm_barbarian_maul_d":
            case "tmm_barbarian_maul_e":
            case "tmm_barbarian_maul_f":
            case "tmm_barbarian_maul_g":
            case "tmm_barbarian_maul_h":
                token = "tmm_barbarian_maul_a";
                break;
            case "tmm_paladin_warhammer_b":
            case "tmm_paladin_warhammer_c":
            case "tmm_paladin_warhammer_d":
            case "tmm_paladin_warhammer_e":
            case "tmm_paladin_warhammer_f":
            case "tmm_paladin_warhammer_g":
            case "tmm_paladin_warhammer_h":
                token = "tmm_paladin_warhammer_a";
                break;
            case "tmm_winged_cat_white":
            case "tmm_winged_cat_blue":
            case "tmm_winged_cat_turq":
                token = "tmm_winged_cat_black";
                break;
            case "tmm_hell_boar_large_beast_02":
            case "tmm_hell_boar_large_beast_03":
            case "tmm_hell_boar_large_beast_04":
            case "tmm_hell_boar_large_beast_05":
            case "tmm_hell_boar_large_beast_06":
            case "tmm_hell_boar_large_beast_07":
                token = "tmm_hell_boar_large_beast_01";
                break;
            case "tmm_bodak_medium_spirit_02":
            case "tmm_bodak_medium_spirit_03":
            case "tmm_bodak_medium_spirit_04":
            case "tmm_bodak_medium_spirit_05":
            case "tmm_bodak_medium_spirit_06":
            case "tmm_bodak_medium_spirit_07":
            case "tmm_bodak_medium_spirit_08":
                token = "tmm_bodak_medium_spirit_01";
                break;
            case "tmm_giant_bearded_vulture_large_spirit_02":
            case "tmm_giant_bearded_vulture_large_spirit_03":
            case "tmm_giant_bearded_vulture_large_spirit_04":
                token = "tmm_giant_bearded_vulture_large_spirit_01";
                break;
            case "tmm_hyena_white":
            case "tmm_hyena_grey":
                token = "tmm_hyena";
                break;
            case "tmm_pony_light_brown_armor":
            case "tmm_pony_brown_armor":
            case "tmm_pony_white_armor":
                token = "tmm_pony_black_armor";
                break;
            case "tmm_dolphin_white":
            case "tmm_dolphin_blue":
            case "tmm_dolphin_grey":
            case "tmm_dolphin_light_brown":
                token = "tmm_dolphin";
                break;
            case "tmm_goblin_small_spirit_02":
            case "tmm_goblin_small_spirit_03":
            case "tmm_goblin_small_spirit_04":
                token = "tmm_goblin_small_spirit_01";
                break;
            case "tmm_wizard_book_b":
            case "tmm_wizard_book_c":
            case "tmm_wizard_book_d":
            case "tmm_wizard_book_e":
            case "tmm_wizard_book_f":
            case "tmm_wizard_book_g":
            case "tmm_wizard_book_h":
                token = "tmm_wizard_book_a";
                break;
            case "tmm_drow_spore_servant_medium_spirit_02":
            case "tmm_drow_spore_servant_medium_spirit_03":
            case "tmm_drow_spore_servant_medium_spirit_04":
                token = "tmm_drow_spore_servant_medium_spirit_01";
                break;
            case "tmm_pony_armored_medium_spirit_02":
            case "tmm_pony_armored_medium_spirit_03":
            case "tmm_pony_armored_medium_spirit_04":
                token = "tmm_pony_armored_medium_spirit_01";
                break;
            case "tmm_ghoul_medium_spirit_02":
            case "tmm_ghoul_medium_spirit_03":
            case "tmm_ghoul_medium_spirit_04":
                token = "tmm_ghoul_medium_spirit_01";
                break;
            case "adv_map_maker_human_female_lumberjack_02":
            case "adv_map_maker_human_female_lumberjack_03":
            case "adv_map_maker_human_female_lumberjack_04":
            case "adv_map_maker_human_female_lumberjack_05":
            case "adv_map_maker_human_female_lumberjack_06":
                token = "adv_map_maker_human_female_lumberjack_01";
                break;
            case "tmm_drow_medium_humanoid_02":
            case "tmm_drow_medium_humanoid_03":
            case "tmm_drow_medium_humanoid_04":
            case "tmm_drow_medium_humanoid_05":
            case "tmm_drow_medium_humanoid_06":
            case "tmm_drow_medium_humanoid_07":
            case "tmm_drow_medium_humanoid_08":
                token = "tmm_drow_medium_humanoid_01";
                break;
            case "tmm_draft_horse_light_brown":
            case "tmm_draft_horse_black":
            case "tmm_draft_horse_white":
                token = "tmm_draft_horse_brown";
                break;
            case "adv_map_maker_human_female_barkeep_02":
            case "adv_map_maker_human_female_barkeep_03":
            case "adv_map_maker_human_female_barkeep_04":
            case "adv_map_maker_human_female_barkeep_05":
            case "adv_map_maker_human_female_barkeep_06":
                token = "adv_map_maker_human_female_barkeep_01";
                break;
            case "tmm_vulture_red":
            case "tmm_vulture_black":
            case "tmm_vulture_brown":
            case "tmm_vulture_white":
                token = "tmm_vulture";
                break;
            case "adv_map_maker_human_female_crier_02":
            case "adv_map_maker_human_female_crier_03":
            case "adv_map_maker_human_female_crier_04":
            case "adv_map_maker_human_female_crier_05":
            case "adv_map_maker_human_female_crier_06":
                token = "adv_map_maker_human_female_crier_01";
                break;
            case "adv_map_maker_human_male_traveler_02":
            case "adv_map_maker_human_male_traveler_03":
            case "adv_map_maker_human_male_traveler_04":
            case "adv_map_maker_human_male_traveler_05":
            case "adv_map_maker_human_male_traveler_06":
                token = "adv_map_maker_human_male_traveler_01";
                break;
            case "tmm_young_kruthik_small_spirit_02":
            case "tmm_young_kruthik_small_spirit_03":
            case "tmm_young_kruthik_small_spirit_04":
                token = "tmm_young_kruthik_small_spirit_01";
                break;
            case "adv_map_maker_human_female_maid_02":
            case "adv_map_maker_human_female_maid_03":
            case "adv_map_maker_human_female_maid_04":
            case "adv_map_maker_human_female_maid_05":
            case "adv_map_maker_human_female_maid_06":
                token = "adv_map_maker_human_female_maid_01";
                break;
            case "tmm_guard_archer_at_ease_b":
            case "tmm_guard_archer_at_ease_c":
            case "tmm_guard_archer_at_ease_d":
            case "tmm_guard_archer_at_ease_e":
                token = "adv_map_maker_guard_archer";
                break;
            case "tmm_mimic_chest_active_medium_01_spirit_02":
            case "tmm_mimic_chest_active_medium_01_spirit_03":
            case "tmm_mimic_chest_active_medium_01_spirit_04":
                token = "tmm_mimic_chest_active_medium_01_spirit_01";
                break;
            case "tmm_donkey_grey":
            case "tmm_donkey_brown":
                token = "tmm_donkey";
                break;
            case "adv_map_maker_human_female_cook_02":
            case "adv_map_maker_human_female_cook_03":
            case "adv_map_maker_human_female_cook_04":
            case "adv_map_maker_human_female_cook_05":
            case "adv_map_maker_human_female_cook_06":
                token = "adv_map_maker_human_female_cook_01";
                break;
            case "adv_map_maker_human_female_crone_02":
            case "adv_map_maker_human_female_crone_03":
            case "adv_map_maker_human_female_crone_04":
            case "adv_map_maker_human_female_crone_05":
            case "adv_map_maker_human_female_crone_06":
                token = "adv_map_maker_human_female_crone_01";
                break;
            case "tmm_bearfolk_monk_quarterstaff_02":
            case "tmm_bearfolk_monk_quarterstaff_03":
            case "tmm_bearfolk_monk_quarterstaff_04":
            case "tmm_bearfolk_monk_quarterstaff_05":
            case "tmm_bearfolk_monk_quarterstaff_06":
                token = "tmm_bearfolk_monk_quarterstaff_01";
                break;
            case "tmm_giant_crab_medium_spirit_02":
            case "tmm_giant_crab_medium_spirit_03":
            case "tmm_giant_crab_medium_spirit_04":
                token = "tmm_giant_crab_medium_spirit_01";
                break;
            case "tmm_skeleton_medium_spirit_02":
            case "tmm_skeleton_medium_spirit_03":
            case "tmm_skeleton_medium_spirit_04":
                token = "tmm_skeleton_medium_spirit_01";
                break;
            case "adv_map_maker_human_female_merchant_02":
            case "adv_map_maker_human_female_merchant_03":
            case "adv_map_maker_human_female_merchant_04":
            case "adv_map_maker_human_female_merchant_05":
            case "adv_map_maker_human_female_merchant_06":
                token = "adv_map_maker_human_female_merchant_01";
                break;
            case "tmm_cultist_medium_spirit_02":
            case "tmm_cultist_medium_spirit_03":
            case "tmm_cultist_medium_spirit_04":
                token = "tmm_cultist_medium_spirit_01";
                break;
            // A group can hold a single case. Only tmm_giant_scorpion_sand is rewritten, and
            // tmm_giant_scorpion_black passes through default unchanged.
            case "tmm_giant_scorpion_sand":
                token = "tmm_giant_scorpion_black";
                break;
            case "adv_map_maker_human_male_server_02":
            case "adv_map_maker_human_male_server_03":
            case "adv_map_maker_human_male_server_04":
            case "adv_map_maker_human_male_server_05":
            case "adv_map_maker_human_male_server_06":
                token = "adv_map_maker_human_male_server_01";
                break;
            case "adv_map_maker_human_male_fisherman_02":
            case "adv_map_maker_human_male_fisherman_03":
            case "adv_map_maker_human_male_fisherman_04":
            case "adv_map_maker_human_male_fisherman_05":
            case "adv_map_maker_human_male_fisherman_06":
                token = "adv_map_maker_human_male_fisherman_01";
                break;
            case "tmm_guard_archer_ready_b":
            case "tmm_guard_archer_ready_c":
            case "tmm_guard_archer_ready_d":
            case "tmm_guard_archer_ready_e":
                token = "adv_map_maker_guard_archer_ready";
                break;
            case "tmm_xvart_small_spirit_02":
            case "tmm_xvart_small_spirit_03":
            case "tmm_xvart_small_spirit_04":
                token = "tmm_xvart_small_spirit_01";
                break;
            case "tmm_guard_sword_board_ready_b":
            case "tmm_guard_sword_board_ready_c":
            case "tmm_guard_sword_board_ready_d":
            case "tmm_guard_sword_board_ready_e":
                token = "adv_map_maker_guard_sword_ready";
                break;
            case "tmm_sprite_tiny_fey_02":
            case "tmm_sprite_tiny_fey_03":
            case "tmm_sprite_tiny_fey_04":
            case "tmm_sprite_tiny_fey_05":
            case "tmm_sprite_tiny_fey_06":
            case "tmm_sprite_tiny_fey_07":
            case "tmm_sprite_tiny_fey_08":
                token = "tmm_sprite_tiny_fey_01";
                break;
            case "tmm_goblin_small_humanoid_02":
            case "tmm_goblin_small_humanoid_03":
            case "tmm_goblin_small_humanoid_04":
            case "tmm_goblin_small_humanoid_05":
            case "tmm_goblin_small_humanoid_06":
            case "tmm_goblin_small_humanoid_07":
            case "tmm_goblin_small_humanoid_08":
            case "tmm_goblin_small_humanoid_09":
            case "tmm_goblin_small_humanoid_10":
                token = "tmm_goblin_small_humanoid_01";
                break;
            case "tmm_tribal_warrior_medium_spirit_02":
            case "tmm_tribal_warrior_medium_spirit_03":
            case "tmm_tribal_warrior_medium_spirit_04":
                token = "tmm_tribal_warrior_medium_spirit_01";
                break;
            case "tmm_stirge_b":
            case "tmm_stirge_c":
            case "tmm_stirge_d":
            case "tmm_stirge_e":
                token = "tmm_stirge_a";
                break;
            case "tmm_scorpion_sand":
                token = "tmm_scorpion_black";
                break;
            case "tmm_halforc_male_barbarian_greataxe_02":
            case "tmm_halforc_male_barbarian_greataxe_03":
            case "tmm_halforc_male_barbarian_greataxe_04":
            case "tmm_halforc_male_barbarian_greataxe_05":
            case "tmm_halforc_male_barbarian_greataxe_06":
                token = "tmm_halforc_male_barbarian_greataxe_01";
                break;
            case "tmm_shadow_mastiff_medium_spirit_02":
            case "tmm_shadow_mastiff_medium_spirit_03":
            case "tmm_shadow_mastiff_medium_spirit_04":
                token = "tmm_shadow_mastiff_medium_spirit_01";
                break;
            case "tmm_homunculus_purple":
            case "tmm_homunculus_grey":
                token = "tmm_homunculus";
                break;
            case "tmm_guard_crossbow_ready_b":
            case "tmm_guard_crossbow_ready_c":
            case "tmm_guard_crossbow_ready_d":
            case "tmm_guard_crossbow_ready_e":
                token = "adv_map_maker_guard_crossbow_ready";
                break;
            case "tmm_boggle_b":
            case "tmm_boggle_c":
            case "tmm_boggle_d":
                token = "adv_map_maker_boggle";
                break;
            case "tmm_tribal_warrior_b":
            case "tmm_tribal_warrior_c":
            case "tmm_tribal_warrior_d":
            case "tmm_tribal_warrior_e":
                token = "adv_map_maker_tribal_warrior";
                break;
            case "tmm_giant_boar_large_spirit_02":
            case "tmm_giant_boar_large_spirit_03":
            case "tmm_giant_boar_large_spirit_04":
                token = "tmm_giant_boar_large_spirit_01";
                break;
            case "tmm_manes_b":
            case "tmm_manes_c":
            case "tmm_manes_d":
            case "tmm_manes_e":
                token = "tmm_manes_a";
                break;
            case "tmm_monodrone_medium_spirit_02":
            case "tmm_monodrone_medium_spirit_03":
            case "tmm_monodrone_medium_spirit_04":
                token = "tmm_monodrone_medium_spirit_01";
                break;
            case "tmm_manes_small_fiend_spirit_02":
            case "tmm_manes_small_fiend_spirit_03":
            case "tmm_manes_small_fiend_spirit_04":
                token = "tmm_manes_small_fiend_spirit_01";
                break;
            case "tmm_slaad_tadpole_tiny_aberration_spirit_02":
            case "tmm_slaad_tadpole_tiny_aberration_spirit_03":
            case "tmm_slaad_tadpole_tiny_aberration_spirit_04":
                token = "tmm_slaad_tadpole_tiny_aberration_spirit_01";
                break;
            case "tmm_guard_spear_ready_b":
            case "tmm_guard_spear_ready_c":
            case "tmm_guard_spear_ready_d":
            case "tmm_guard_spear_ready_e":
                token = "adv_map_maker_guard_spear_ready";
                break;
            case "adv_map_maker_human_female_server_02":
            case "adv_map_maker_human_female_server_03":
            case "adv_map_maker_human_female_server_04":
            case "adv_map_maker_human_female_server_05":
            case "adv_map_maker_human_female_server_06":
                token = "adv_map_maker_human_female_server_01";
                break;
            case "adv_map_maker_human_male_merchant_02":
            case "adv_map_maker_human_male_merchant_03":
            case "adv_map_maker_human_male_merchant_04":
            case "adv_map_maker_human_male_merchant_05":
            case "adv_map_maker_human_male_merchant_06":
                token = "adv_map_maker_human_male_merchant_01";
                break;
            case "tmm_awakened_pumpkin_medium_spirit_02":
            case "tmm_awakened_pumpkin_medium_spirit_03":
            case "tmm_awakened_pumpkin_medium_spirit_04":
                token = "tmm_awakened_pumpkin_medium_spirit_01";
                break;
            case "tmm_scarecrow_medium_spirit_02":
            case "tmm_scarecrow_medium_spirit_03":
            case "tmm_scarecrow_medium_spirit_04":
                token = "tmm_scarecrow_medium_spirit_01";
                break;
            case "tmm_noble_cane_medium_spirit_02":
            case "tmm_noble_cane_medium_spirit_03":
            case "tmm_noble_cane_medium_spirit_04":
                token = "tmm_noble_cane_medium_spirit_01";
                break;
            case "tmm_fighter_spear_b":
            case "tmm_fighter_spear_c":
            case "tmm_fighter_spear_d":
            case "tmm_fighter_spear_e":
            case "tmm_fighter_spear_f":
            case "tmm_fighter_spear_g":
            case "tmm_fighter_spear_h":
                token = "tmm_fighter_spear_a";
                break;
            case "tmm_monk_b":
            case "tmm_monk_c":
            case "tmm_monk_d":
            case "tmm_monk_e":
            case "tmm_monk_f":
            case "tmm_monk_g":
            case "tmm_monk_h":
                token = "tmm_monk_a";
                break;
            case "tmm_guard_club_ready_b":
            case "tmm_guard_club_ready_c":
            case "tmm_guard_club_ready_d":
            case "tmm_guard_club_ready_e":
                token = "adv_map_maker_guard_club_ready";
                break;
            case "tmm_mastiff_armored_medium_spirit_02":
            case "tmm_mastiff_armored_medium_spirit_03":
            case "tmm_mastiff_armored_medium_spirit_04":
                token = "tmm_mastiff_armored_medium_spirit_01";
                break;
            case "adv_map_maker_human_male_thug_02":
            case "adv_map_maker_human_male_thug_03":
            case "adv_map_maker_human_male_thug_04":
            case "adv_map_maker_human_male_thug_05":
            case "adv_map_maker_human_male_thug_06":
                token = "adv_map_maker_human_male_thug_01";
                break;
            case "tmm_sorcerer_lightning_b":
            case "tmm_sorcerer_lightning_c":
            case "tmm_sorcerer_lightning_d":
            case "tmm_sorcerer_lightning_e":
            case "tmm_sorcerer_lightning_f":
            case "tmm_sorcerer_lightning_g":
            case "tmm_sorcerer_lightning_h":
                token = "tmm_sorcerer_lightning_a";
                break;
            case "tmm_flying_snake_small_spirit_02":
            case "tmm_flying_snake_small_spirit_03":
            case "tmm_flying_snake_small_spirit_04":
                token = "tmm_flying_snake_small_spirit_01";
                break;
            case "tmm_bandit_b":
            case "tmm_bandit_c":
            case "tmm_bandit_d":
            case "tmm_bandit_e":
                token = "adv_map_maker_bandit";
                break;
            case "tmm_giant_boar_large_beast_02":
            case "tmm_giant_boar_large_beast_03":
            case "tmm_giant_boar_large_beast_04":
            case "tmm_giant_boar_large_beast_05":
            case "tmm_giant_boar_large_beast_06":
            case "tmm_giant_boar_large_beast_07":
            case "tmm_giant_boar_large_beast_08":
                token = "tmm_giant_boar_large_beast_01";
                break;
            case "tmm_guard_club_at_ease_b":
            case "tmm_guard_club_at_ease_c":
            case "tmm_guard_club_at_ease_d":
            case "tmm_guard_club_at_ease_e":
                token = "adv_map_maker_guard_club";
                break;
            // Every unlisted name, including each target above, comes back as the same String
            // object. Names that are unknown or already a base name therefore cost one lookup and
            // change nothing.
            default:
                token = in;
        }
        return token;
    }

    /**
     * A non-static inner class, so each instance holds a reference to this converter. It adds the
     * two ints that each item record carries after the skipped slot, so prepareData can write them
     * back in the same place. convert creates items only of this type, which is why prepareData
     * can cast every item to SaveItem.
     */
    private class SaveItem extends  MapMakerTiledMapItem{

        int stepSize;
        int current_pivot;
    }

    /**
     * The group version of SaveItem, with the same two extra ints. convert creates every group as
     * a SaveGroup, and prepareData relies on that when it casts to SaveGroup after testing
     * instanceof MapMakerTiledMapGroup.
     */
    private class SaveGroup extends MapMakerTiledMapGroup {

        int stepSize;
        int current_pivot;
    }

    /**
     * Parses the whole input in one forward pass, then builds convertedArr. Truncated or
     * inconsistent data makes a getInt, getFloat or readBytes call throw BufferUnderflowException.
     * Nothing here catches it, so the caller sees the exception and convertedArr keeps its earlier
     * value. bitmapMap and labelIds belong to the caller and are changed in place. When the method
     * returns normally, the value is 0.
     */
    public int convert(Context context, byte[] data, HashMap<String, Bitmap> bitmapMap, ArrayList<Integer> labelIds) {

        // Paired with convertTimeEnd(13) at the end of the method. If parsing throws, the end call
        // is skipped.
        convertTimeStart();

        // Wrapping uses data directly, without copying, starting at position 0 in big-endian
        // order. Every read below moves the position forward, so fields must be read in exactly
        // the order they were written. One skipped or extra read shifts every later value.
        ByteBuffer buf = ByteBuffer.wrap(data);

        // The leading int is read only to move past it. Its value is discarded, and prepareData
        // writes 14 in its place.
        buf.getInt();
        // The length is in bytes, not characters. readBytes rejects a negative length or one
        // larger than the bytes remaining, and a length of 0 gives an empty dungeon name.
        int nameLength = buf.getInt();
        byte[] name_byte = readBytes(buf, nameLength);
        this.dungeonName = new String(name_byte, StandardCharsets.UTF_8);
        // A level count of zero or less skips the loop and leaves the list empty. prepareData then
        // writes a count of 0, whatever value the input held.
        int levelListSize = buf.getInt();
        // A new list replaces the old one, so a second convert call does not add levels to those
        // from the previous input.
        this.levelList = new ArrayList<>();

        for (int i = 0; i < levelListSize; i++) {
            // Each level record is id, tile_w, tile_h, then a name with a length prefix: 12 bytes
            // of ints, 4 for the length and then the name bytes. This matches the 16 plus name
            // length that prepareData counts per level.
            MapMakerDungeonLevel dungeonLevel = new MapMakerDungeonLevel();

            dungeonLevel.id = buf.getInt();
            dungeonLevel.tile_w = buf.getInt();
            dungeonLevel.tile_h = buf.getInt();


            nameLength = buf.getInt();
            byte[] floor_name_byte = readBytes(buf, nameLength);
            dungeonLevel.name = new String(floor_name_byte, StandardCharsets.UTF_8);
            levelList.add(dungeonLevel);
        }

        // Sits between the level headers and the level lists. Reading it here keeps the buffer
        // aligned even though its value is only copied through.
        this.levelCount = buf.getInt();

        tileListMap = new HashMap<>();
        // currentLabels collects every label other than -1 from groups and single items on all
        // levels, duplicates included. biggestLabel starts at -1, so when there are no labels the
        // gap loop after parsing does not run.
        ArrayList<Integer> currentLabels = new ArrayList<>();
        int biggestLabel = -1;

        // The number of level-list entries. Each entry is a level id, an entry count, and then
        // that many group or item records.
        int tileListMapKeySize = buf.getInt();
        for(int i=0; i<tileListMapKeySize; i++) {

            int levelId = buf.getInt();
            ArrayList<MapMakerDrawItem> listArr = new ArrayList<>();

            // A count of zero or less gives an empty list. That list is still stored under levelId
            // and written back with size 0.
            int listArrSize = buf.getInt();
            if(listArrSize > 0) {
                for (int ii = 0; ii < listArrSize; ii++) {

                    // Only 0 selects a group. Any other value, not only 1, is parsed as a single
                    // item, and prepareData always writes 1 for it.
                    int classType = buf.getInt();
                    SaveGroup g;
                    SaveItem item;

                    if (classType == 0) {
                        g = new SaveGroup();

                        // A name is read only when the length is positive. A negative length is
                        // taken as an int but no bytes are read, which leaves name null, and
                        // prepareData writes a null name as length 0.
                        int stringLength = buf.getInt();
                        if(stringLength > 0) {
                            byte[] nameBytes = readBytes(buf, stringLength);
                            g.name = new String(nameBytes, StandardCharsets.UTF_8);
                        }

                        g.setRot(buf.getInt());
                        g.groupId = buf.getInt();
                        g.stepSize = buf.getInt();
                        g.current_pivot = buf.getInt();

                        // Stored coordinates are in tile units and are multiplied by TILE_SIZE
                        // here. prepareData divides by TILE_SIZE again, so a stored 2.5 is held as
                        // 2.5 × TILE_SIZE and written back as 2.5, apart from float rounding.
                        g.setX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        g.setY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);

                        // The group's members. Each member record has the same layout as a single
                        // item, without the leading class flag.
                        int groupListSize = buf.getInt();
                        for (int iii = 0; iii < groupListSize; iii++) {

                            item = new SaveItem();
                            item.label = buf.getInt();
                            // A labelled item (label not -1) is counted for the gap search and
                            // given a TILE_SIZE square as its size. An image loaded below replaces
                            // that size. Unlabelled items get no size here, so their size comes
                            // only from a loaded image.
                            if (item.label != -1) {

                                currentLabels.add(item.label);
                                if (item.label > biggestLabel) {
                                    biggestLabel = item.label;
                                }
                                item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                                item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                            }

                            item.setRot(buf.getInt());
                            item.tw = buf.getInt();
                            item.th = buf.getInt();
                            item.groupId = buf.getInt();
                            item.createdId = buf.getInt();

                            item.centerType = buf.getInt();
                            // A slot in the item record that is skipped. prepareData writes 0 here
                            // whatever value was read.
                            buf.getInt();
                            item.stepSize = buf.getInt();
                            item.current_pivot = buf.getInt();
                            item.isToken = buf.getInt();

                            item.resId = buf.getInt();
                            item.groupResId = buf.getInt();

                            item.setOffX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                            item.setOffY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                            item.setX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                            item.setY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);

                            boolean dropItem = false;
                            // stringLength is reused for the strId and then for the name. A length
                            // of 0 skips both the read and the image lookup, leaving strId null
                            // and the item kept. A negative length passes the != 0 test and makes
                            // readBytes throw.
                            stringLength = buf.getInt();
                            if (stringLength != 0) {

                                byte[] strIdBytes = readBytes(buf, stringLength);
                                item.strId = new String(strIdBytes, StandardCharsets.UTF_8);

                                // Only unlabelled items have their image name mapped through
                                // stepBackToken; labelled items keep the name exactly as stored.
                                // The mapped name is the one that is cached, sized from and
                                // written out.
                                if(item.label == -1){
                                    item.strId = stepBackToken(item.strId);
                                }

                                // The shared cache is checked before anything is decoded. A
                                // decoded bitmap is cached under the mapped name, so later items
                                // with that name reuse it. If the lookup or the decode throws,
                                // nothing is cached, and the next item with that name tries again.
                                // Any Throwable raised in this block ends up in the catch.
                                try {
                                    Bitmap b;
                                    if (bitmapMap.containsKey(item.strId)) {
                                        b = bitmapMap.get(item.strId);
                                    } else {
                                        b = BitmapFactory.decodeResource(context.getResources(), Utils.getInstance().getResourceId(context, item.strId, "drawable"));
                                        // If decodeResource returned null, the null is cached too.
                                        // getWidth then throws for this item, and for every later
                                        // item with the same name, and each of them is handled in
                                        // the catch.
                                        bitmapMap.put(item.strId, b);
                                    }
                                    // The bitmap's own pixel size replaces the TILE_SIZE default
                                    // that labelled items were given.
                                    item.bSizeW = b.getWidth();
                                    item.bSizeH = b.getHeight();
                                } catch (Throwable t) {
                                    // A token whose image can't be loaded is dropped.
                                    if(item.label == -1){
                                        dropItem = true;
                                    }

                                    // A labelled item whose image fails stays in the group with
                                    // its TILE_SIZE size. In every failure the stack trace is
                                    // printed and parsing goes on with the name field.
                                    t.printStackTrace();
                                }
                            }

                            // The name is read even when the item will be dropped. This keeps the
                            // buffer aligned with the next record; leaving it unread would misread
                            // every field that follows.
                            stringLength = buf.getInt();
                            if (stringLength != 0) {
                                byte[] nameBytes = readBytes(buf, stringLength);
                                item.name = new String(nameBytes, StandardCharsets.UTF_8);
                            }

                            // An item is dropped only after its whole record has been read. The
                            // group is kept even if all its members are dropped, and it is written
                            // back with a smaller member count.
                            if (!dropItem) {
                                g.getGroupList().add(item);
                            }
                        }

                        // The group is added whatever its member count, so an empty group is
                        // written out with a member count of 0.
                        listArr.add(g);

                    } else {
                        // A single item is read field for field like a group member, after the
                        // class flag. Any change to one path must be made in the other path and in
                        // both writers in prepareData, or the input and output layouts stop
                        // matching.
                        boolean dropItem = false;
                        item = new SaveItem();
                        item.label = buf.getInt();

                        if (item.label != -1) {

                            currentLabels.add(item.label);
                            if (item.label > biggestLabel) {
                                biggestLabel = item.label;
                            }
                            item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                            item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                        }

                        item.setRot(buf.getInt());
                        item.tw = buf.getInt();
                        item.th = buf.getInt();
                        item.groupId = buf.getInt();
                        item.createdId = buf.getInt();

                        item.centerType = buf.getInt();
                        // The same skipped slot as in a group member, written back as 0.
                        buf.getInt();

                        item.stepSize = buf.getInt();
                        item.current_pivot = buf.getInt();
                        item.isToken = buf.getInt();

                        item.resId = buf.getInt();
                        item.groupResId = buf.getInt();

                        item.setOffX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        item.setOffY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        item.setX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        item.setY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);

                        // The same rules as for members apply: 0 skips the image lookup and leaves
                        // strId null, and a negative length makes readBytes throw.
                        int stringLength = buf.getInt();
                        if (stringLength != 0) {
                            byte[] strIdBytes = readBytes(buf, stringLength);
                            item.strId = new String(strIdBytes, StandardCharsets.UTF_8);

                            if(item.label == -1){
                                item.strId = stepBackToken(item.strId);
                            }

                            try {
                                Bitmap b;
                                if (bitmapMap.containsKey(item.strId)) {
                                    b = bitmapMap.get(item.strId);
                                } else {
                                    b = BitmapFactory.decodeResource(context.getResources(), Utils.getInstance().getResourceId(context, item.strId, "drawable"));
                                    bitmapMap.put(item.strId, b);
                                }
                                bitmapMap.put(item.strId, b);
                                item.bSizeW = b.getWidth();
                                item.bSizeH = b.getHeight();
                            } catch (Throwable t) {
                                // A token whose image can't be loaded is dropped.
                                if(item.label == -1){
                                    dropItem = true;
                                }

                                t.printStackTrace();
                            }
                        }

                        // Read before the drop check, for the same alignment reason as for group
                        // members.
                        stringLength = buf.getInt();
                        if (stringLength != 0) {
                            byte[] nameBytes = readBytes(buf, stringLength);
                            item.name = new String(nameBytes, StandardCharsets.UTF_8);
                        }

                        // A dropped single item is left out of listArr. The count written for this
                        // level is then lower than the listArrSize read for it.
                        if(!dropItem) {
                            listArr.add(item);
                        }
                    }
                }
            }
            // A duplicate level id replaces the earlier list; the output then has one fewer list.
            tileListMap.put(levelId, listArr);
        }

        // Adds to labelIds each number from 1 up to biggestLabel − 1 that no item uses and that
        // labelIds does not already hold. For example, labels 1, 4 and 4 give biggestLabel 4: i =
        // 1 is found, 2 and 3 are not, so 2 and 3 are added. 0 and biggestLabel are never added.
        // Each i scans all of currentLabels.
        for(int i = 1; i< biggestLabel; i++){
            boolean found = false;
            for(Integer label : currentLabels){
                // label is an Integer and i is an int, so == unboxes label and compares values,
                // not references.
                if(label == i){
                    found = true;
                }
            }
            if(!found && !labelIds.contains(i)){
                labelIds.add(i);
            }
        }

        // The sort runs after the new numbers are added, so the caller's existing entries are
        // reordered along with them, using the view's LabelComparator.
        Collections.sort(labelIds, new MapMakerTiledMapView.LabelComparator());


        // Runs only after the whole input has been parsed, so convertedArr is never built from
        // data that was only partly read.
        this.convertedArr = prepareData();

        // Reached only when parsing and writing have both succeeded.
        convertTimeEnd(13);
        // This is the only return value; failures show up as exceptions instead.
        return 0;
    }

    /**
     * Reads exactly length bytes from the current position. The range check runs before the array
     * is allocated, so a huge or corrupt length throws BufferUnderflowException instead of
     * allocating a large array. A length of 0 returns an empty array and leaves the position where
     * it was.
     */
    private static byte[] readBytes(ByteBuffer buf, int length) {
        if (length < 0 || length > buf.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Writes the parsed state in two passes over the same fields. The first pass adds up the exact
     * byte count, and the second writes into a buffer of that size. The passes must agree field
     * for field: an undercount makes a put throw BufferOverflowException, and an overcount leaves
     * zero bytes at the end. Level lists are written in HashMap iteration order, which may differ
     * from the input order.
     */
    private byte[] prepareData() {

        // Encoded once and used both for the size and for the write, so the length prefix matches
        // the bytes that follow it.
        byte[] name_byte = dungeonName.getBytes(StandardCharsets.UTF_8);

        // version, name length, name, level count
        int size = name_byte.length + 12;
        for (MapMakerDungeonLevel dungeonLevel : levelList) {
            // 16 covers id, tile_w, tile_h and the name-length int, and the name bytes are added
            // next. For example, a level named B1 costs 16 + 2 = 18 bytes.
            size += 16;
            size += dungeonLevel.name.getBytes(StandardCharsets.UTF_8).length;
        }
        // The levelCount int.
        size += 4;
        // Number of level ids.
        size += 4;

        for (Integer levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> listArr = tileListMap.get(levelId);
            // levelId and the list size, then 4 more per entry for the group/item flag.
            size += 4;
            size += 4;
            if (listArr.size() > 0) {
                for (MapMakerDrawItem drawItem : listArr) {
                    size += 4;
                    if (drawItem instanceof SaveGroup) {
                        SaveGroup g = (SaveGroup) drawItem;
                        // The group's name-length int. A null name adds no bytes and is written as
                        // length 0.
                        size += 4;
                        if (g.name != null) {
                            size += g.name.getBytes(StandardCharsets.UTF_8).length;
                        }
                        // 16 covers rot, groupId, stepSize and current_pivot. Then 8 covers the
                        // two float coordinates and 4 the member count.
                        size += 16;
                        size += 8 + 4;
                        for (MapMakerDrawItem groupItem : g.getGroupList()) {
                            MapMakerTiledMapItem item = (MapMakerTiledMapItem) groupItem;
                            // 76 per item: 13 ints (label, rot, tw, th, groupId, createdId,
                            // centerType, the zero slot, stepSize, current_pivot, isToken, resId,
                            // groupResId) make 52. Four floats add 16, and the two string-length
                            // ints add 8. The string bytes are added after that.
                            size += 76;
                            if (item.strId != null) {
                                size += item.strId.getBytes(StandardCharsets.UTF_8).length;
                            }
                            if (item.name != null) {
                                size += item.name.getBytes(StandardCharsets.UTF_8).length;
                            }
                        }
                        // Skips the single-item sizing below. The group's flag int has already
                        // been counted.
                        continue;
                    }
                    SaveItem item = (SaveItem) drawItem;
                    // The same 76-byte item layout, with no extra field: the flag int for a single
                    // item was counted at the top of the loop.
                    size += 76;
                    if (item.strId != null) {
                        size += item.strId.getBytes(StandardCharsets.UTF_8).length;
                    }
                    if (item.name != null) {
                        size += item.name.getBytes(StandardCharsets.UTF_8).length;
                    }
                }
            }
        }

        // Example total for a dungeon named Keep with one level named B1 and no level lists: 4 +
        // 12 = 16, plus 18 for the level, plus 4 for levelCount and 4 for the key count, giving 42
        // bytes. allocate produces a zero-filled, big-endian buffer, which matches the reader's
        // byte order.
        ByteBuffer buf = ByteBuffer.allocate(size);
        // The leading int is written as 14, whatever value the input had there.
        buf.putInt(14);
        int levelListSize = levelList.size();
        buf.putInt(name_byte.length);
        buf.put(name_byte);
        buf.putInt(levelListSize);
        for (MapMakerDungeonLevel dungeonLevel : levelList) {
            buf.putInt(dungeonLevel.id);
            buf.putInt(dungeonLevel.tile_w);
            buf.putInt(dungeonLevel.tile_h);
            byte[] floor_name_byte = dungeonLevel.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(floor_name_byte.length);
            buf.put(floor_name_byte);
        }

        buf.putInt(levelCount);
        // Must equal the number of entries the loop below writes. keySet().size() and the loop
        // both read the same unchanged map.
        buf.putInt(tileListMap.keySet().size());
        for (Integer levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> listArr = tileListMap.get(levelId);
            buf.putInt(levelId);
            buf.putInt(listArr.size());
            if (listArr.size() > 0) {
                for (MapMakerDrawItem drawItem : listArr) {
                    // Tests for the base group type but casts to SaveGroup. The cast holds because
                    // convert creates every group in tileListMap as a SaveGroup.
                    if (drawItem instanceof MapMakerTiledMapGroup) {
                        buf.putInt(0);
                        SaveGroup g = (SaveGroup) drawItem;
                        if (g.name != null) {
                            byte[] nameBytes = g.name.getBytes(StandardCharsets.UTF_8);
                            buf.putInt(nameBytes.length);
                            buf.put(nameBytes);
                        } else {
                            buf.putInt(0);
                        }
                        buf.putInt(g.getRot());
                        buf.putInt(g.groupId);
                        buf.putInt(g.stepSize);
                        buf.putInt(g.current_pivot);
                        // Divides back into tile units, undoing the multiplication in convert.
                        buf.putFloat(g.getX() / MapMakerTiledMapView.TILE_SIZE);
                        buf.putFloat(g.getY() / MapMakerTiledMapView.TILE_SIZE);
                        buf.putInt(g.getGroupList().size());
                        for (MapMakerDrawItem groupItem : g.getGroupList()) {
                            MapMakerTiledMapItem item = (MapMakerTiledMapItem) groupItem;
                            // Member fields are written in the same order convert reads them,
                            // which keeps the output readable with the same layout.
                            buf.putInt(item.label);
                            buf.putInt(item.getRot());
                            buf.putInt(item.tw);
                            buf.putInt(item.th);
                            buf.putInt(item.groupId);
                            buf.putInt(item.createdId);
                            buf.putInt(item.centerType);
                            // 0 goes into the slot that convert skipped, so the input's value
                            // there is not carried over.
                            buf.putInt(0);
                            // Safe because convert creates every group member as a SaveItem.
                            SaveItem saveItem = (SaveItem) item;
                            buf.putInt(saveItem.stepSize);
                            buf.putInt(saveItem.current_pivot);
                            buf.putInt(item.isToken);
                            buf.putInt(item.resId);
                            buf.putInt(item.groupResId);
                            buf.putFloat(item.getOffX() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(item.getOffY() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(item.getX() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(item.getY() / MapMakerTiledMapView.TILE_SIZE);
                            // A null strId, which comes from an input length of 0, is written as
                            // length 0 with no bytes. That is the case convert treats as having no
                            // image.
                            if (item.strId != null) {
                                byte[] strIdBytes = item.strId.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(strIdBytes.length);
                                buf.put(strIdBytes);
                            } else {
                                buf.putInt(0);
                            }
                            if (item.name != null) {
                                byte[] nameBytes = item.name.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(nameBytes.length);
                                buf.put(nameBytes);
                                // continue skips the zero length that is written for a null name.
                                // Without it, an extra int would follow every named item and go
                                // past the computed size.
                                continue;
                            }
                            buf.putInt(0);
                        }
                        // continue keeps a group from falling through to the single-item cast
                        // below, which would throw ClassCastException.
                        continue;
                    }
                    SaveItem item = (SaveItem) drawItem;
                    // Flag 1 is written for every single item, even if the input used some other
                    // non-zero value.
                    buf.putInt(1);
                    buf.putInt(item.label);
                    buf.putInt(item.getRot());
                    buf.putInt(item.tw);
                    buf.putInt(item.th);
                    buf.putInt(item.groupId);
                    buf.putInt(item.createdId);
                    buf.putInt(item.centerType);
                    buf.putInt(0);
                    buf.putInt(item.stepSize);
                    buf.putInt(item.current_pivot);
                    buf.putInt(item.isToken);
                    buf.putInt(item.resId);
                    buf.putInt(item.groupResId);
                    buf.putFloat(item.getOffX() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(item.getOffY() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(item.getX() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(item.getY() / MapMakerTiledMapView.TILE_SIZE);
                    if (item.strId != null) {
                        byte[] strIdBytes = item.strId.getBytes(StandardCharsets.UTF_8);
                        buf.putInt(strIdBytes.length);
                        buf.put(strIdBytes);
                    } else {
                        buf.putInt(0);
                    }
                    if (item.name != null) {
                        byte[] nameBytes = item.name.getBytes(StandardCharsets.UTF_8);
                        buf.putInt(nameBytes.length);
                        buf.put(nameBytes);
                        // Same as for group members: continue stops a second length int from being
                        // written after a name.
                        continue;
                    }
                    buf.putInt(0);
                }
            }
        }
        // Returns the buffer's backing array, which is exactly size bytes long because allocate
        // was given size. Nothing here checks that the write position reached size.
        return buf.array();
    }

}
