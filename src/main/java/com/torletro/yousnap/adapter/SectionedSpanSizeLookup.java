/*
 * Reads each position's kind from the sectioned adapter's tables and turns it into a span size for
 * the grid. It keeps references to both objects and reads the span count at each call, so a later
 * setSpanCount is picked up.
 */
package com.torletro.yousnap.adapter;

import android.support.v7.widget.GridLayoutManager;

/**
 * Lets section headers and footers span the whole grid row; items take one column.
 */
public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    protected SectionedRecyclerViewAdapter<?, ?, ?> adapter = null;
    protected GridLayoutManager layoutManager = null;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        if (adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)) {
            // With 3 spans, a header gets 3 and each item after it gets 1.
            return layoutManager.getSpanCount();
        }
        return 1;
    }
}
