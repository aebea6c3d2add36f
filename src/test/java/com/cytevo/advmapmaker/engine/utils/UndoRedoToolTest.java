/*
 * Checks UndoRedoTool as two stacks. Undo pops the newest action and pushes it onto redo, and redo
 * moves it back. A plain addUndoAction empties redo, and each stack keeps at most 100 entries by
 * dropping its oldest.
 */
package com.cytevo.advmapmaker.engine.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cytevo.advmapmaker.engine.actions.Action;

import org.junit.Test;

public class UndoRedoToolTest {

    private final UndoRedoTool tool = new UndoRedoTool();

    @Test
    public void undoAndRedoGoNewestFirstAndAFreshEditClearsRedo() {
        Action first = new Action(), second = new Action(), third = new Action();
        tool.addUndoAction(first);
        tool.addUndoAction(second);

        assertSame(second, tool.undo());
        assertSame(first, tool.undo());
        assertNull(tool.undo());
        // After both undos, redo hands back first, the oldest undone, and the fresh edit below
        // must then wipe it.
        assertSame(first, tool.redo());
        assertTrue(tool.hasRedo());

        tool.addUndoAction(third);
        assertFalse(tool.hasRedo());
        assertNull(tool.redo());
        assertSame(third, tool.undo());
        assertSame(first, tool.undo());
    }

    @Test
    public void bothStacksDropTheirOldestEntryPastTheCap() {
        // 101 actions on a 100-entry undo stack push out actions[0], which is why undo stops at
        // actions[1].
        Action[] actions = new Action[101];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new Action();
            tool.addUndoAction(actions[i]);
        }
        // 100 undos fill redo; a 101st entry on redo must push out its oldest, actions[100]
        for (int i = 100; i >= 1; i--)
            assertSame(actions[i], tool.undo());
        assertFalse(tool.hasUndo());
        // The false argument adds without clearing redo, so redo still holds 100 entries when
        // actions[0] is undone onto it.
        tool.addUndoAction(actions[0], false);
        assertSame(actions[0], tool.undo());

        for (int i = 0; i <= 99; i++)
            assertSame(actions[i], tool.redo());
        assertNull(tool.redo());
    }
}
