/*
 * Gathers tile structs under one group id. addToGroup creates the list on first use, skips a
 * struct already present by equals, makes the first added struct the selection, and marks the
 * group new once any new struct joins; nothing here clears the flag.
 */
package com.cytevo.tiledmapmaker.items;

import java.util.ArrayList;

public class MapMakerTileGroup extends MapMakerTileBase {
    public int groupId;
    public MapMakerTileStruct selectedTile;
    public ArrayList<MapMakerTileStruct> tileGroup;
    public boolean isNew = false;

    public MapMakerTileGroup(int groupId) {
        this.groupId = groupId;
    }

    public void addToGroup(MapMakerTileStruct structure){
        if (tileGroup == null) tileGroup = new ArrayList<>();
        if (!tileGroup.contains(structure)) {
            tileGroup.add(structure);
        }

        if (selectedTile == null) {
            selectedTile = structure;
        }

        if (structure.isNew) {
            isNew = true;
        }
    }
}
