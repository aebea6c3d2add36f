package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class ScaleAction extends Action {
    private final float fromScaleX;
    private final float toScaleX;
    private final float fromScaleY;
    private final float toScaleY;

    /**
     * Arguments pair by axis: from X, to X, from Y, to Y. The getters follow a different order.
     */
    public ScaleAction(EngineItem item, float fSX, float tSX, float fSY, float tSY) {
        actionType = ACTION_TYPE_SCALE;
        this.item = item;
        fromScaleX = fSX;
        toScaleX = tSX;
        fromScaleY = fSY;
        toScaleY = tSY;
    }

    public float getFromScaleX() {
        return fromScaleX;
    }

    public float getFromScaleY() {
        return fromScaleY;
    }

    public float getToScaleX() {
        return toScaleX;
    }

    public float getToScaleY() {
        return toScaleY;
    }

}
