package com.torletro.yousnap.kernel.fingerpaint;

import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the ink objects of the page being edited: the committed object list, the
 * object being drawn, the undo/redo stacks and the current tool. Objects are kept in the
 * coordinates of a canvas of getCanvasSize(), the rotated display frame of the page.
 * An .ink file holds the canvas size and the object list, written by Java serialisation.
 */
public class FingerPaintManager {
	private static final String TAG = "FingerPaintManager";
	private static FingerPaintManager sInstance = null;

	private ArrayList<FingerPaintObject> mObjects = new ArrayList<FingerPaintObject>();
	private ArrayList<FingerPaintAction> mUndoStack = new ArrayList<FingerPaintAction>();
	private ArrayList<FingerPaintAction> mRedoStack = new ArrayList<FingerPaintAction>();
	// state accepted by the last saveEdit / load / reset, brought back by restoreEdit
	private ArrayList<FingerPaintObject> mSavedObjects = new ArrayList<FingerPaintObject>();
	private ArrayList<FingerPaintAction> mSavedUndo = new ArrayList<FingerPaintAction>();
	private ArrayList<FingerPaintAction> mSavedRedo = new ArrayList<FingerPaintAction>();
	private FingerPaintObject mCurObject = null;
	private boolean mDirty = false;
	private int[] mCanvasSize = {0, 0};

	private int mType = FingerPaintObject.PAINT_PEN;
	private int mColor = FingerPaintObject.PAINT_COLOR[0];
	private float mSize = 12f;

	private FingerPaintManager() {
	}

	public static synchronized FingerPaintManager instance() {
		if (sInstance == null)
			sInstance = new FingerPaintManager();
		return sInstance;
	}

	public synchronized void reset() {
		mObjects.clear();
		mUndoStack.clear();
		mRedoStack.clear();
		mCurObject = null;
		mCanvasSize = new int[] {0, 0};
		saveEdit();
	}

	public void setCanvasSize(int w, int h) {
		mCanvasSize = new int[] {w, h};
	}

	public int[] getCanvasSize() {
		return new int[] {mCanvasSize[0], mCanvasSize[1]};
	}

	public void setPaintType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setPaintColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setPaintSize(float size) {
		mSize = size;
	}

	public float getSize() {
		return mSize;
	}

	/**
	 * Draws every committed object. Degree 0 scales the canvas-size frame onto the canvas; 90, 180
	 * and 270 draw onto the unrotated image, turning the display frame back by -degree.
	 */
	public synchronized void drawAllObject(Canvas canvas, int degree) {
		if (canvas == null || mObjects.isEmpty())
			return;
		final float w = canvas.getWidth();
		final float h = canvas.getHeight();
		final boolean swap = (degree % 180) == 90;
		float zx = 1f, zy = 1f;
		if (mCanvasSize[0] > 0 && mCanvasSize[1] > 0) {
			zx = (swap ? h : w) / mCanvasSize[0];
			zy = (swap ? w : h) / mCanvasSize[1];
		}
		canvas.save();
		switch ((degree % 360 + 360) % 360) {
			case 90:
				canvas.translate(0, h);
				canvas.rotate(-90);
				break;
			case 180:
				canvas.translate(w, h);
				canvas.rotate(180);
				break;
			case 270:
				canvas.translate(w, 0);
				canvas.rotate(90);
				break;
			default:
				break;
		}
		canvas.scale(zx, zy);
		for (FingerPaintObject object : mObjects)
			object.draw(canvas, zx, zy);
		canvas.restore();
	}

	public void startNewObject(float x, float y, String text) {
		FingerPaintObject object;
		switch (mType) {
			case FingerPaintObject.PAINT_STAMP:
				object = new FingerPaintArrow();
				break;
			case FingerPaintObject.PAINT_FRAME:
				object = new FingerPaintRectangle();
				break;
			case FingerPaintObject.PAINT_TEXT:
				object = new FingerPaintText();
				break;
			default:
				object = new FingerPaintPath(mType, (int) mSize, mColor);
				break;
		}
		object.setType(mType);
		object.setColor(mColor);
		object.setSize(mSize);
		object.startPoint(x, y);
		if (mType == FingerPaintObject.PAINT_TEXT)
			object.updateText(text);
		mCurObject = object;
	}

	public void updateCurObject(float x, float y) {
		if (mCurObject != null)
			mCurObject.updatePoint(x, y);
	}

	/**
	 * Ends and commits the current object; it stays current so the caller can draw it once more.
	 */
	public synchronized void endCurObject(float x, float y) {
		if (mCurObject == null)
			return;
		mCurObject.endPoint(x, y);
		FingerPaintAction action = new FingerPaintActionAdd(mCurObject);
		action.execute(mObjects);
		mUndoStack.add(action);
		mRedoStack.clear();
		mDirty = true;
	}

	public void drawCurObject(Canvas canvas) {
		FingerPaintObject object = mCurObject;
		if (object != null && canvas != null)
			object.draw(canvas, 1f, 1f);
	}

	public void resetCurObject() {
		mCurObject = null;
	}

	public synchronized void undo() {
		if (mUndoStack.isEmpty())
			return;
		FingerPaintAction action = mUndoStack.remove(mUndoStack.size() - 1);
		action.restore(mObjects);
		mRedoStack.add(action);
		mDirty = true;
	}

	public synchronized void redo() {
		if (mRedoStack.isEmpty())
			return;
		FingerPaintAction action = mRedoStack.remove(mRedoStack.size() - 1);
		action.execute(mObjects);
		mUndoStack.add(action);
		mDirty = true;
	}

	public boolean canUndo() {
		return !mUndoStack.isEmpty();
	}

	public boolean canRedo() {
		return !mRedoStack.isEmpty();
	}

	public boolean isDirty() {
		return mDirty;
	}

	public synchronized void saveEdit() {
		mSavedObjects = new ArrayList<FingerPaintObject>(mObjects);
		mSavedUndo = new ArrayList<FingerPaintAction>(mUndoStack);
		mSavedRedo = new ArrayList<FingerPaintAction>(mRedoStack);
		mDirty = false;
	}

	public synchronized void restoreEdit() {
		mObjects = new ArrayList<FingerPaintObject>(mSavedObjects);
		mUndoStack = new ArrayList<FingerPaintAction>(mSavedUndo);
		mRedoStack = new ArrayList<FingerPaintAction>(mSavedRedo);
		mCurObject = null;
		mDirty = false;
	}

	public synchronized void clearEdit() {
		mObjects.clear();
		mUndoStack.clear();
		mRedoStack.clear();
		mCurObject = null;
		mDirty = true;
	}

	// The database keeps ink paths as "." + absolute folder + name; drop the dot so the path
	// does not hang on the working directory.
	private static File inkFile(String path) {
		if (path.startsWith("./"))
			path = path.substring(1);
		return new File(path);
	}

	public synchronized boolean save(String path) {
		if (path == null)
			return false;
		File file = inkFile(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(new int[] {mCanvasSize[0], mCanvasSize[1]});
			out.writeObject(new ArrayList<FingerPaintObject>(mObjects));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "save ink failed: " + e);
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Replaces the objects with those of the file; true only when strokes were loaded.
	 */
	@SuppressWarnings("unchecked")
	public synchronized boolean load(String path) {
		if (path == null || !inkFile(path).isFile())
			return false;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(inkFile(path)));
			int[] size = (int[]) in.readObject();
			List<FingerPaintObject> objects = (List<FingerPaintObject>) in.readObject();
			reset();
			mCanvasSize = new int[] {size[0], size[1]};
			mObjects.addAll(objects);
			saveEdit();
			return !mObjects.isEmpty();
		} catch (Exception e) {
			Log.e(TAG, "load ink failed: " + e);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {
			}
		}
	}
}
