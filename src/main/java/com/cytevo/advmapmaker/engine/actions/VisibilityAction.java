package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Alpha before and after, as ints.
 */
public class VisibilityAction extends Action {

    private final int fromAlpha;
    private final int toAlpha;

    public VisibilityAction(EngineItem item, int fA, int tA) {
        actionType = ACTION_TYPE_VISIBILITY;
        this.item = item;
        fromAlpha = fA;
        toAlpha = tA;
    }

    public int getFromAlpha() {
        return fromAlpha;
    }

    public int getToAlpha() {
        return toAlpha;
    }
}
