package com.torletro.yousnap.view.dslv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served Drag-Sort-ListView (asia.ivity.android:drag-sort-listview) under the name the layouts
 * and PhotoActivity use; DropListener and setDropListener are inherited.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {
    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
