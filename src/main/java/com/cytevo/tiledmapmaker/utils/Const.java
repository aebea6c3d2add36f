/*
 * Shared integer codes and debug flags; the eight codes from 1000 to 1007 are all distinct.
 */
package com.cytevo.tiledmapmaker.utils;

public class Const {
    public final static int REQUEST_PERMISSIONS = 1000;
    public final static int CREATE_MAP = 1001;
    public final static int EDIT_MAP = 1002;
    public final static int EDIT_TEXT = 1003;
    public final static int PREPARE_SHARE = 1004;
    public final static int LOGIN = 1005;
    public final static int PICK_MAP = 1006;
    public final static int DETAIL_MAP = 1007;

    public final static int FRAG_HOME = 1;
    public final static int FRAG_GALLERY = 2;


    /**
     * Both flags are static final, so they change only by editing them here.
     */
    public final static boolean DEBUG = false;
    public final static boolean DEBUG_TIMER = true;
}
