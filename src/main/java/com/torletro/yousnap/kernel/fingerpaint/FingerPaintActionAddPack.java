/*
 * Undoable bulk add: execute appends every object from the list held since construction, and
 * restore empties the target list entirely.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import java.util.List;

public class FingerPaintActionAddPack extends FingerPaintAction {
	private List<FingerPaintObject> mList = null;
	FingerPaintActionAddPack(FingerPaintObject object, List<FingerPaintObject> list) {
		super(object);
		mList = list;
	}

	@Override
	public void execute(List<FingerPaintObject> list) {
		list.addAll(mList);
	}

	@Override
	public void restore(List<FingerPaintObject> list) {
		list.clear();
	}
}
