/*
 * Describes one catalog tile: ids, drawable, name, size, type and creator codes, an optional group
 * and an optional seller. All four constructors delegate to init and differ only in whether a
 * group id and a seller id are passed.
 */
package com.cytevo.tiledmapmaker.items;

import android.content.Context;

public class MapMakerTileStruct extends MapMakerTileBase {
    /**
     * Creator codes kept in creator; the constructors store the given int without checking it
     * against these.
     */
    public static final int CREATOR_DS = 0;
    public static final int CREATOR_FA = 1;
    public static final int CREATOR_COMMUNITY = 2;
    public static final int CREATOR_JL = 3;

    /**
     * Type codes for the type field, which takes the constructor's t as given; 0 is the default.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_FLOOR = 1;
    public static int TYPE_BRUSH = 2;
    public static int TYPE_WALL = 3;
    public static int TYPE_TOKEN = 4;
    public static int TYPE_TRAP = 5;

    /**
     * cat, subCat and position are not set by any constructor and stay 0 until assigned from
     * outside.
     */
    public int cat;
    public int subCat;
    public String tileName;
    public int tileSizeW;
    public int tileSizeH;
    public int realId;
    public int drawableId;
    public int position;
    public int selectPos = -1;
    public int type = 0;
    public boolean isNew = false;
    /**
     * Stays -1 when built through the two constructors that take no group id.
     */
    public int groupId = -1;
    public int creator = 0;
    public String stringName;
    public String sellerId = null;

    public MapMakerTileStruct(Context context, int id, int drawable, int stringId, String n, int w, int h, int t, int groupId, boolean isNew, int creator) {
        init(context, id, drawable, stringId, n, w, h, t, groupId, isNew, creator, null);
    }

    public MapMakerTileStruct(Context context, int id, int drawable, int stringId, String n, int w, int h, int t, int groupId, boolean isNew, int creator, String sellerId) {
        init(context, id, drawable, stringId, n, w, h, t, groupId, isNew, creator, sellerId);
    }

    public MapMakerTileStruct(Context context, int id, int drawable, int stringId, String n, int w, int h, int t, boolean isNew, int creator) {
        init(context, id, drawable, stringId, n, w, h, t, -1, isNew, creator, null);
    }

    public MapMakerTileStruct(Context context, int id, int drawable, int stringId, String n, int w, int h, int t, boolean isNew, int creator, String sellerId) {
        init(context, id, drawable, stringId, n, w, h, t, -1, isNew, creator, sellerId);
    }

    private void init(Context context, int id, int drawable, int stringId, String n, int w, int h, int t, int groupId, boolean isNew, int creator, String sellerId) {
        drawableId = drawable;
        // Resources.getString throws Resources.NotFoundException for an id that is not a string
        // resource, so construction fails on a bad stringId.
        stringName = context.getResources().getString(stringId);
        tileName = n;
        tileSizeW = w;
        tileSizeH = h;
        type = t;
        this.groupId = groupId;
        realId = id;
        this.isNew = isNew;
        this.creator = creator;
        this.sellerId = sellerId;
    }


}
