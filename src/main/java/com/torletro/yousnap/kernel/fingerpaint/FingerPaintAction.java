package com.torletro.yousnap.kernel.fingerpaint;

import java.util.List;

/**
 * One undoable edit to the object list; execute applies it, restore takes it back.
 */
public abstract class FingerPaintAction {
	FingerPaintObject mObject;

	FingerPaintAction(FingerPaintObject object) {
		mObject = object;
	}

	/**
	 * List of application should contain the pen object included in this action
	 *
	 * @param list
	 */
	public abstract void execute(List<FingerPaintObject> list);

	/**
	 * List of application should not contain the pen object included in this action
	 *
	 * @param list
	 */
	public abstract void restore(List<FingerPaintObject> list);
}
