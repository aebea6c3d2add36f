package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Alpha before and after, as ints. The type 7 set below is ACTION_TYPE_VISIBILITY.
 */
public class VisibilityAction extends Action {

    private final int fromAlpha;
    private final int toAlpha;

    public VisibilityAction(EngineItem item, int fA, int tA) {
        actionType = 7;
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
