/*
 * Undo record typed ACTION_TYPE_MOVE that holds the from and to coordinates of a moved item. All
 * four values are fixed at construction and are read only through getters.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class MoveAction extends Action {

    /**
     * From and to are kept as separate X and Y floats, with no check that they differ.
     */
    private final float fromPosX;
    private final float fromPosY;
    private final float toPosX;
    private final float toPosY;
    /**
     * Arguments give both from-coordinates first, then both to-coordinates, unlike AnchorAction
     * and ScaleAction, which pair by axis.
     */
    public MoveAction(EngineItem item, float fromPosX, float fromPosY, float toPosX, float toPosY) {
        actionType = ACTION_TYPE_MOVE;
        this.item = item;
        this.fromPosX = fromPosX;
        this.fromPosY = fromPosY;
        this.toPosX = toPosX;
        this.toPosY = toPosY;
    }

    public float getFromPosX() {
        return fromPosX;
    }

    public float getFromPosY() {
        return fromPosY;
    }

    public float getToPosX() {
        return toPosX;
    }

    public float getToPosY() {
        return toPosY;
    }
}
