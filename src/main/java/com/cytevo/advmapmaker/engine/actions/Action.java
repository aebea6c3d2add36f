/*
 * Base record for one undoable edit: a type code from the constants below and the item it applied
 * to, both set by each subclass constructor.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class Action {
    public static final int ACTION_TYPE_ROTATE = 1;
    public static final int ACTION_TYPE_ADD_ITEM = 2;
    public static final int ACTION_TYPE_SCALE = 3;
    public static final int ACTION_TYPE_ANCHOR = 4;
    public static final int ACTION_TYPE_REMOVE_ITEM = 5;
    public static final int ACTION_TYPE_MOVE = 6;
    public static final int ACTION_TYPE_VISIBILITY = 7;
    /**
     * 0 matches none of the type codes.
     */
    protected int actionType = 0;
    protected EngineItem item;

    public int getActionType() {
        return actionType;
    }
    public EngineItem getItem() {
        return item;
    }
}
