/*
 * Callbacks that receive the new size of the undo or redo stack.
 */
package com.cytevo.advmapmaker.engine.listeners;

public interface UndoRedoListener {
    void undoHasChanged(int size);
    void redoHasChanged(int size);
}
