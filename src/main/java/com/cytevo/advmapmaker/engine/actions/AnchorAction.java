/*
 * Undo record typed ACTION_TYPE_ANCHOR that stores an item's anchor values before and after a
 * change. The constructor pairs its arguments by axis (from X, to X, from Y, to Y), and nothing
 * can change them afterwards.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Anchor before and after a change, on both axes.
 */
public class AnchorAction extends Action {
    private final float fromAnchorX;
    private final float toAnchorX;
    private final float fromAnchorY;
    private final float toAnchorY;

    public AnchorAction(EngineItem item, float fromAnchorX, float toAnchorX, float fromAnchorY, float toAnchorY) {
        actionType = ACTION_TYPE_ANCHOR;
        this.item = item;
        this.fromAnchorX = fromAnchorX;
        this.toAnchorX = toAnchorX;
        this.fromAnchorY = fromAnchorY;
        this.toAnchorY = toAnchorY;
    }

    public float getFromAnchorX() {
        return fromAnchorX;
    }

    public float getToAnchorX() {
        return toAnchorX;
    }

    public float getFromAnchorY() {
        return fromAnchorY;
    }

    public float getToAnchorY() {
        return toAnchorY;
    }
}
