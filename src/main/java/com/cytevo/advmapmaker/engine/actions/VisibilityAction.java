/*
 * Undo record typed ACTION_TYPE_VISIBILITY that keeps an item's whole-number alpha before and
 * after a change, fixed at construction.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Alpha before and after, as ints.
 */
public class VisibilityAction extends Action {

    private final int fromAlpha;
    private final int toAlpha;

    public VisibilityAction(EngineItem item, int fromAlpha, int toAlpha) {
        actionType = ACTION_TYPE_VISIBILITY;
        this.item = item;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    public int getFromAlpha() {
        return fromAlpha;
    }

    public int getToAlpha() {
        return toAlpha;
    }
}
