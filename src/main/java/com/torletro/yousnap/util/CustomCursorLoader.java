/*
 * A support-library CursorLoader whose background load asks the app's DocumentManager for album or
 * photo rows, using the columns, selection and selection arguments fixed at construction.
 */
package com.torletro.yousnap.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.torletro.yousnap.App;
import com.torletro.yousnap.kernel.document.DocumentManager;

public class CustomCursorLoader extends CursorLoader {
	public static final int CURSOR_ALBUM = 1;
	public static final int CURSOR_PHOTO = 2;
	public static final int CURSOR_SOURCE = 3;
	
	/**
	 * The constructor overwrites this, so the default never survives.
	 */
	private int type = CURSOR_ALBUM;
	
	private String[] columns = null;
	private String selection = null;
	private String[] selectionArgs = null;
	
	public CustomCursorLoader(Context context, int type, String[] columns, String selection, String[] selectionArgs) {
		super(context);
		this.type = type;
		
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}

	@Override
	protected Cursor onLoadInBackground() {
		Cursor cursor = null;
		
		DocumentManager documentManager = App.getDocumentManager();
		// Only CURSOR_ALBUM and CURSOR_PHOTO run a query; CURSOR_SOURCE or any other type returns
		// a null cursor.
		switch(type) {
		case CURSOR_ALBUM:
			cursor = documentManager.getAlbums(columns, selection, selectionArgs);
			break;
			
		case CURSOR_PHOTO:
			cursor = documentManager.getPhotos(columns, selection, selectionArgs);
			break;
			
		}

		return cursor;
	}
}
