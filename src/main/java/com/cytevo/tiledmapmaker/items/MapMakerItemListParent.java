/*
 * Pairs a draw-item list with its group and with an enclosing record of this same type.
 */
package com.cytevo.tiledmapmaker.items;

import java.util.ArrayList;

public class MapMakerItemListParent {
    public MapMakerTiledMapGroup group;
    public ArrayList<MapMakerDrawItem> list;
    public MapMakerItemListParent parent;
}
