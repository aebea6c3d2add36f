/*
 * Supplies the title, message and icon resource ids for each map maker tutorial id, overriding the
 * getters of TutorialSetting. The int constants are the keys: getTutorialMsg and
 * getTutorialDrawable each pick a resource by switching on them, while getTutorialTitle ignores
 * the id. An id with no case in a switch, including the values 8 to 17 that no constant takes,
 * gets 0 from that getter.
 */
package com.cytevo.tiledmapmaker.utils;

import com.cytevo.framework.utils.TutorialSetting;
import com.cytevo.tiledmapmaker.R;

public class MapTutorialSetting extends TutorialSetting{

    /**
     * Each constant is a case label in the switches below, so the values must stay distinct, since
     * a repeated value would not compile; the gap between 7 and 18 means those ints map to nothing
     * here.
     */
    public static final int TUTORIAL_MAP_EDITOR_ALPHA = 0;
    public static final int TUTORIAL_MAP_EDITOR_TOOLS = 1;
    public static final int TUTORIAL_MAP_EDITOR_TILES = 2;
    public static final int TUTORIAL_MAP_EDITOR_HIDDEN = 3;
    public static final int TUTORIAL_MAP_EDITOR_LAYERS = 4;
    public static final int TUTORIAL_MAP_EDITOR_VISIBILITY = 5;
    public static final int TUTORIAL_MAP_EDITOR_TWO_FINGER = 6;
    public static final int TUTORIAL_MAP_EDITOR_VISIBILITY_EDIT = 7;
    public static final int TUTORIAL_MAP_EDITOR_NEW_VERSION = 18;
    public static final int TUTORIAL_MAP_EDITOR_WALL = 19;
    public static final int TUTORIAL_MAP_EDITOR_LAYERLIST = 20;

    public static final int TUTORIAL_MAP_CONSTRUCT_MODE = 21;
    public static final int TUTORIAL_MAP_PARTY_MODE = 22;
    public static final int TUTORIAL_MAP_CONSTRUCT_EXPLANATION = 23;

    public String TAG = "MapMaker";

    /**
     * Every tutorial, known or not, shares this one title string.
     */
    @Override
    public int getTutorialTitle(int tutorialId) {
        return R.string.adv_map_maker_tutorial;
    }

    /**
     * Returns the message string id for the given tutorial; for example 19
     * (TUTORIAL_MAP_EDITOR_WALL) gives the wall message, while 8 or a negative id falls past the
     * switch to 0, which Android never assigns as a resource id.
     */
    @Override
    public int getTutorialMsg(int tutorialId) {
        switch (tutorialId){
            case TUTORIAL_MAP_EDITOR_ALPHA:
                return R.string.adv_map_maker_tutorial_editor_map_alpha;
            case TUTORIAL_MAP_EDITOR_TOOLS:
                return R.string.adv_map_maker_tutorial_editor_map_tools;
            case TUTORIAL_MAP_EDITOR_TILES:
                return R.string.adv_map_maker_tutorial_editor_map_tiles;
            case TUTORIAL_MAP_EDITOR_HIDDEN:
                return R.string.adv_map_maker_tutorial_editor_map_hidden;
            case TUTORIAL_MAP_EDITOR_LAYERS:
                return R.string.adv_map_maker_tutorial_editor_map_layers;
            case TUTORIAL_MAP_EDITOR_VISIBILITY:
                return R.string.adv_map_maker_tutorial_editor_map_visibility;
            case TUTORIAL_MAP_EDITOR_TWO_FINGER:
                return R.string.adv_map_maker_tutorial_editor_map_two_finger;
            case TUTORIAL_MAP_EDITOR_VISIBILITY_EDIT:
                return R.string.adv_map_maker_tutorial_editor_map_visibility_edit;

            case TUTORIAL_MAP_EDITOR_NEW_VERSION:
                return R.string.adv_map_maker_tutorial_editor_map_new;
            case TUTORIAL_MAP_EDITOR_WALL:
                return R.string.adv_map_maker_tutorial_editor_map_wall;
            case TUTORIAL_MAP_EDITOR_LAYERLIST:
                return R.string.adv_map_maker_tutorial_editor_map_layer_list;

            case TUTORIAL_MAP_CONSTRUCT_MODE:
                return R.string.adv_map_maker_tutorial_construct_mode;
            case TUTORIAL_MAP_PARTY_MODE:
                return R.string.adv_map_maker_tutorial_party_mode;
            case TUTORIAL_MAP_CONSTRUCT_EXPLANATION:
                return R.string.adv_map_maker_tutorial_construct_exp;
        }
        return 0;
    }

    /**
     * Only HIDDEN and VISIBILITY (sharing one icon by fall-through), TWO_FINGER, PARTY_MODE and
     * CONSTRUCT_MODE have an icon; every other id, such as TOOLS, returns 0.
     */
    @Override
    public int getTutorialDrawable(int tutorialId) {
        switch (tutorialId){
            case TUTORIAL_MAP_EDITOR_HIDDEN:
            case TUTORIAL_MAP_EDITOR_VISIBILITY:
                return R.drawable.adv_map_maker_visibility_black_36;

            case TUTORIAL_MAP_EDITOR_TWO_FINGER:
                return R.drawable.adv_map_maker_two_finger_move;

            case TUTORIAL_MAP_PARTY_MODE:
                return R.drawable.baseline_groups_white_24;

            case TUTORIAL_MAP_CONSTRUCT_MODE:
                return R.drawable.baseline_construction_white_24;
        }

        return 0;
    }
}
