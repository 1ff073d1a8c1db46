/*
 * Holds the crop flag, rotation, enhance mode and four corner points of an image edit, routing
 * changes through command objects so they can be undone and redone. setCorners builds a
 * SetCornersCommand holding both the new values and a snapshot of the current ones and passes it
 * to the CommandManager. initialize writes the state directly and records no history. Corner
 * updates always write into the same four Point objects, so an array from getCorners keeps
 * reflecting the current state.
 */
package com.torletro.yousnap.view;

import android.graphics.Point;

public class SmartNoteImageModel {
    private int m_nRotateDegree = 0;
    private int m_nEnhanceMode = 0;

    private boolean m_bCrop = false;

    private CommandManager m_commandManager = new CommandManager();

    private Point[] m_pointCorners;

    public SmartNoteImageModel() {
        m_pointCorners = new Point[4];
        for (int i = 0; i < m_pointCorners.length; i++) {
            m_pointCorners[i] = new Point(0,0);
        }
    }

    public boolean canRedo()
    {
        return m_commandManager.isRedoAvailable();
    }

    public boolean canUndo()
    {
        return m_commandManager.isUndoAvailable();
    }

    /**
     * Returns the model's own array rather than a copy, so changes made by callers alter the model
     * state outside the undo history.
     */
    public Point[] getCorners()
    {
        return m_pointCorners;
    }

    public int getEnhanceMode()
    {
        return m_nEnhanceMode;
    }

    public int getRotateDegree()
    {
        return m_nRotateDegree;
    }

    /**
     * Copies coordinates into the existing Point objects; pointCoordinate needs at least four
     * entries.
     */
    public void initialize(boolean bCrop, int nRotateDegree, int nEnhanceMode, Point[] pointCoordinate)
    {
        m_bCrop = bCrop;
        m_nRotateDegree = nRotateDegree;
        m_nEnhanceMode = nEnhanceMode;
        for (int i = 0; i < m_pointCorners.length; i++) {
            m_pointCorners[i].set(pointCoordinate[i].x, pointCoordinate[i].y);
        }
    }

    public boolean isCrop()
    {
        return m_bCrop;
    }

    public void redo()
    {
        m_commandManager.redo();
    }

    public void setCorners(boolean bCrop, int nRotateDegree, int nEnhanceMode, Point[] pointCoordinate)
    {
        // The command snapshots the model's current values when constructed, so it has to be built
        // before the model changes.
        SetCornersCommand setCommand = new SetCornersCommand(this, bCrop, nRotateDegree, nEnhanceMode, pointCoordinate);
        m_commandManager.executeCommand(setCommand);
    }

    public void undo()
    {
        m_commandManager.undo();
    }

    private class SetCornersCommand implements Command {

        private SmartNoteImageModel model;

        private Point[] previousCornersPos, currentCornersPos;
        private boolean previousCrop, currentCrop;
        private int previousRotateDegree, currentRotateDegree;
        private int previousEnhanceMode, currentEnhanceMode;

        /**
         * New Point objects are made for both snapshots, so later edits to the caller's array or
         * the model's corners leave the recorded values unchanged.
         */
        private SetCornersCommand(SmartNoteImageModel model, boolean bCrop, int nRotateDegree, int nEnhanceMode, Point[] pointCoordinate)
        {
            this.model = model;

            currentCrop = bCrop;
            previousCrop = this.model.m_bCrop;

            currentRotateDegree = nRotateDegree;
            previousRotateDegree = this.model.m_nRotateDegree;

            currentEnhanceMode = nEnhanceMode;
            previousEnhanceMode = this.model.m_nEnhanceMode;

            previousCornersPos = new Point[4];
            currentCornersPos = new Point[4];

            for (int i = 0; i < 4; i++) {
                currentCornersPos[i] = new Point(pointCoordinate[i].x, pointCoordinate[i].y);
                previousCornersPos[i] = new Point(this.model.m_pointCorners[i].x, this.model.m_pointCorners[i].y);
            }
        }

        @Override
        public void execute() {
            model.m_bCrop = currentCrop;
            model.m_nRotateDegree = currentRotateDegree;
            model.m_nEnhanceMode = currentEnhanceMode;
            for (int i = 0; i < 4; i++) {
                model.m_pointCorners[i].set(currentCornersPos[i].x, currentCornersPos[i].y);
            }
        }

        @Override
        public void undo() {
            model.m_bCrop = previousCrop;
            model.m_nRotateDegree = previousRotateDegree;
            model.m_nEnhanceMode = previousEnhanceMode;
            for (int i = 0; i < 4; i++) {
                model.m_pointCorners[i].set(previousCornersPos[i].x, previousCornersPos[i].y);
            }
        }
    }
}
