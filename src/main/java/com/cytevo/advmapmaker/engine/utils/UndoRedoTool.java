/*
 * Keeps two bounded stacks of recorded edit actions for undo and redo, shared through one lazily
 * created instance. Recording a new action pushes it onto the undo stack and, by default, empties
 * redo. Undo moves the top action to redo and redo moves it back, and each returns the action so
 * the caller can apply or reverse it. Every change to a stack reports its new size to all
 * registered listeners.
 */
package com.cytevo.advmapmaker.engine.utils;

import com.cytevo.advmapmaker.engine.actions.Action;
import com.cytevo.advmapmaker.engine.listeners.UndoRedoListener;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class UndoRedoTool {

    private static UndoRedoTool instance;

    public static UndoRedoTool getInstance() {
        if(instance != null)
            return instance;
        else
            return instance = new UndoRedoTool();
    }

    /**
     * Cap per stack. Push adds at the head, so pollLast drops the oldest entry; the 101st action
     * pushes out the first.
     */
    private static int MAX_SIZE = 100;
    private ArrayDeque<Action> undo = new ArrayDeque<>();
    private ArrayDeque<Action> redo = new ArrayDeque<>();

    private final ArrayList<UndoRedoListener> listeners = new ArrayList<>();

    public void addUndoRedoListener(UndoRedoListener listener) {
        listeners.add(listener);
    }

    public void removeUndoRedoListener(UndoRedoListener listener) {
        listeners.remove(listener);
    }

    public void reset() {
        undo.clear();
        redo.clear();
        for(UndoRedoListener listener: listeners) {
            listener.undoHasChanged(undo.size());
            listener.redoHasChanged(redo.size());
        }
    }

    /**
     * Passing true empties redo, as the one-argument form does. Redo passes false so the remaining
     * redo entries survive.
     */
    public void addUndoAction(Action action, boolean clearRedo) {
        if(undo == null)
            undo = new ArrayDeque<>();
        undo.push(action);
        if(undo.size() > MAX_SIZE)
            undo.pollLast();
        for(UndoRedoListener listener: listeners)
            listener.undoHasChanged(undo.size());

        if(clearRedo) {
            redo.clear();
            for(UndoRedoListener listener: listeners)
                listener.redoHasChanged(redo.size());
        }
    }


    public void addUndoAction(Action action) {
        addUndoAction(action, true);
    }

    public boolean hasUndo() {
        if(undo == null)
            undo = new ArrayDeque<>();
        return (undo.size() != 0);
    }

    public boolean hasRedo() {
        if(redo == null)
            redo = new ArrayDeque<>();
        return (redo.size() != 0);
    }

    /**
     * Returns null when empty, otherwise the action just taken off, which also goes onto redo; the
     * tool applies nothing itself.
     */
    public Action undo() {
        if(undo == null)
            undo = new ArrayDeque<>();
        if(undo.isEmpty())
            return null;

        Action action = undo.pop();

        for(UndoRedoListener listener: listeners)
            listener.undoHasChanged(undo.size());

        addRedoAction(action);

        return action;
    }

    public Action redo() {
        if(redo == null)
            redo = new ArrayDeque<>();

        if(redo.isEmpty())
            return null;

        Action action = redo.pop();

        for(UndoRedoListener listener: listeners)
            listener.redoHasChanged(redo.size());

        // keep the redo stack: only the popped action goes back to undo
        addUndoAction(action, false);
        return action;
    }

    private void addRedoAction(Action action) {
        if(redo == null)
            redo = new ArrayDeque<>();
        redo.push(action);
        if(redo.size() > MAX_SIZE)
            redo.pollLast();

        for(UndoRedoListener listener: listeners)
            listener.redoHasChanged(redo.size());
    }
}
