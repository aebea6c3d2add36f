/*
 * Undo record typed ACTION_TYPE_REMOVE_ITEM that keeps the removed item with its level id and
 * position, all fixed once the object is built.
 */
package com.cytevo.advmapmaker.engine.actions;

import com.cytevo.advmapmaker.engine.item.EngineItem;

/**
 * Records the level and position an item was removed from.
 */
public class RemoveItemAction extends Action {
    private final int levelId;
    private final int position;

    public RemoveItemAction(EngineItem item, int levelId, int position) {
        actionType = ACTION_TYPE_REMOVE_ITEM;
        this.item = item;
        this.levelId = levelId;
        this.position = position;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getPosition() {
        return position;
    }
}
