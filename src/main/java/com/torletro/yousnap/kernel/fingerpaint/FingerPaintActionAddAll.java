/*
 * An undoable paint action. On execute it appends a stored list of paint objects to the target
 * list. On restore it empties the entire target list.
 */
package com.torletro.yousnap.kernel.fingerpaint;

import java.util.ArrayList;
import java.util.List;

public class FingerPaintActionAddAll extends FingerPaintAction 
{
	private ArrayList<FingerPaintObject> mList = null;
	
	FingerPaintActionAddAll(FingerPaintObject object, ArrayList<FingerPaintObject> originalList) {
		super(object);
		mList = originalList;
	}
	
	@Override
	public void execute(List<FingerPaintObject> objList) {
		objList.addAll(mList);
	}

	@Override
	public void restore(List<FingerPaintObject> objList) {
		objList.clear();
	}
}
