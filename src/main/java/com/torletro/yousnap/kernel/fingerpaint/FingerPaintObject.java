/*
 * Holds the shared state of drawable paint objects: a type code, a stroke size and an ARGB colour,
 * while subclasses supply drawing and the start, update and end touch sequence. Every constructor
 * calls reset first, so a new object has type PAINT_NONE, size 12 and red, the first palette
 * entry. The copy constructor takes only the type from its source, leaving size and colour at
 * those defaults.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import android.graphics.Canvas;

import java.io.Serializable;

public abstract class FingerPaintObject implements Serializable {
	private static final long serialVersionUID = 0L;
	public static final int PAINT_NONE = 0;
	public static final int PAINT_PEN = 1;
	public static final int PAINT_HIGHLIGHT = 2;
	public static final int PAINT_STAMP = 3;
	public static final int PAINT_FRAME = 4;
	public static final int PAINT_TEXT = 5;

	/* color palette */
	public static final int PAINT_RED = 0xFFFF0000;
	public static final int PAINT_YELLOW = 0xFFFFFF00;
	public static final int PAINT_LIME = 0xFF00FF00;
	public static final int PAINT_CYAN = 0xFF00FFFF;
	public static final int PAINT_PERU = 0xFFAE8057;
    public static final int PAINT_ORANGERED = 0xFFDD4300;
	public static final int PAINT_ORANGE = 0xFFF0AB02;
	public static final int PAINT_SLATEGRAY = 0xFF4C7C82;
	public static final int PAINT_PLUM = 0xFFB98FAA;
	public static final int PAINT_OLIVEGREEN = 0xFF92A26D;
	public static final int PAINT_WHITE = 0xFFFFFFFF;
	public static final int PAINT_BLACK = 0xFF000000;

	protected int mType;
	protected float mSize;
	protected int mColor;

	/**
	 * Order matters: reset takes the default colour from index 0.
	 */
	public static final int PAINT_COLOR[] = { PAINT_RED,  PAINT_YELLOW,
		PAINT_LIME,PAINT_CYAN,PAINT_PERU, PAINT_ORANGERED, PAINT_ORANGE,
			PAINT_SLATEGRAY, PAINT_PLUM, PAINT_OLIVEGREEN, PAINT_WHITE, PAINT_BLACK  };

	public FingerPaintObject() {
		reset();
	}

	public FingerPaintObject(int type) {
		reset();
		setType(type);
	}

	public FingerPaintObject(FingerPaintObject o) {
		reset();
		setType(o.getType());
	}

	/**
	 * Defaults to false, so hit testing matches no object unless a subclass overrides this.
	 */
	public boolean contains(float x, float y) {
		return false;
	}

	public abstract void draw(Canvas canvas, float zoomX, float zoomY);

	public abstract void endPoint(float x, float y);

	public int getColor() {
		return mColor;
	}

	public float getSize() {
		return mSize;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Reset to NONE
	 */
	public void reset() {
		mType = PAINT_NONE;
		mSize = 12f;
		mColor = PAINT_COLOR[0];
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setSize(float size) {
		mSize = size;
	}

	public void setType(int type){
		mType = type;
	}

	public abstract void startPoint(float x,float y);

	@Override
	public String toString() {
		// For type 1, red and size 12 this yields "(1> -65536, 12.0)", since the colour prints as
		// a signed int.
		return String.format("(%s> %s, %s)", mType, mColor, mSize);
	}

	public abstract void updatePoint(float x, float y);

	/**
	 * A no-op by default, so only subclasses that override it react to text.
	 */
	public void updateText(String str) {}
}
