/*
 * Undoable add of one paint object: execute appends it to the given list and restore removes it
 * again, skipping null list or object.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import java.util.List;

public class FingerPaintActionAdd extends FingerPaintAction {
	FingerPaintActionAdd(FingerPaintObject object) {
		super(object);
	}

	@Override
	public void execute(List<FingerPaintObject> list) {
		if(list != null && mObject != null)
			list.add(mObject);
	}

	@Override
	public void restore(List<FingerPaintObject> list) {
		if(list != null && mObject != null)
			list.remove(mObject);
	}
}
