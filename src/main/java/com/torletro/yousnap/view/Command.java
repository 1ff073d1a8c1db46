package com.torletro.yousnap.view;

// CommandManager will execute first.
// If you need initialize data before execute,
// it should be do it at Command's Constructor()
public interface Command {
    /**
     * Redo calls execute again on the same instance, so it must work after undo.
     */
    void execute();
    void undo();
}
