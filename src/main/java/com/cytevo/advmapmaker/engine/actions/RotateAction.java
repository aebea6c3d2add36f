/*
 * Undo record typed ACTION_TYPE_ROTATE that keeps an item's whole-number rotation before and after
 * a change, fixed at construction.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Rotation before and after, as ints.
 */
public class RotateAction extends Action {

    private final int fromRot;
    private final int toRot;

    public RotateAction(EngineItem item, int fromRot, int toRot) {
        actionType = ACTION_TYPE_ROTATE;
        this.item = item;
        this.fromRot = fromRot;
        this.toRot = toRot;
    }

    public int getFromRot() {
        return fromRot;
    }

    public int getToRot() {
        return toRot;
    }
}
