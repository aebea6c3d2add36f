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

    /**
     * Arguments pair by axis: from X, to X, from Y, to Y.
     */
    public AnchorAction(EngineItem item, float fAX, float tAX, float fAY, float tAY) {
        actionType = ACTION_TYPE_ANCHOR;
        this.item = item;
        fromAnchorX = fAX;
        toAnchorX = tAX;
        fromAnchorY = fAY;
        toAnchorY = tAY;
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
