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
    public ScaleAction(EngineItem item, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY) {
        actionType = ACTION_TYPE_SCALE;
        this.item = item;
        this.fromScaleX = fromScaleX;
        this.toScaleX = toScaleX;
        this.fromScaleY = fromScaleY;
        this.toScaleY = toScaleY;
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
