/*
 * Keeps undo and redo history for Command objects in two stacks: executing or redoing a command
 * pushes it onto the undo stack, and undoing moves it to the redo stack.
 */
package com.torletro.yousnap.view;

import android.util.Log;

import java.util.Stack;

public class CommandManager {

    final String TAG = "CommandManager";

    private Stack<Command> m_stackUndo;
    private Stack<Command> m_stackRedo;


    public CommandManager() {
        m_stackUndo = new Stack<Command>();
        m_stackRedo = new Stack<Command>();
    }


    public void executeCommand(Command cmd) {
        cmd.execute();

        m_stackUndo.push(cmd);
        // A fresh command invalidates any undone commands, so the redo history is discarded.
        m_stackRedo.clear();
    }

    public boolean isRedoAvailable() {

        return !m_stackRedo.empty();
    }

    public boolean isUndoAvailable() {

        return  !m_stackUndo.empty();
    }

    public void redo() {
        // Calling undo or redo on an empty stack only logs a warning.
        if (m_stackRedo.empty()) {
            Log.w(TAG, "Redo stack is empty");
            return;
        }

        Command cmd = m_stackRedo.pop();
        cmd.execute();

        m_stackUndo.push(cmd);
    }

    public void undo() {
        if (m_stackUndo.empty() ) {
            Log.w(TAG, "Undo stack is empty");
            return;
        }

        Command cmd = m_stackUndo.pop();
        cmd.undo();
        m_stackRedo.push(cmd);
    }

}
