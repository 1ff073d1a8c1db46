/*
 * Builds one header row of the expandable notice list by inflating a layout into this
 * RelativeLayout and keeping references to its icons and text views. Callers then fill the row
 * through the setters. Each arrow setter leaves exactly one of the up and down arrows visible.
 */
package com.torletro.yousnap.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.yousnap.R;

public class NoticeGridItem extends RelativeLayout {
    private ImageView mNewIcon;
    private ImageView mArrowUp;
    private ImageView mArrowDown;

    private TextView mDate;
    private TextView mFeature;

    /**
     * Kept only so initValue can get the inflater; it is assigned before initValue runs because
     * initValue reads it.
     */
    private final Context mContext;

    public NoticeGridItem(final Context context) {
        this(context, null);
    }

    public NoticeGridItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors pass through here, so every instance inflates its layout once.
     */
    public NoticeGridItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValue();
    }

    private void initValue() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, so the lookups
        // below find views inside this row.
        View layout = inflater.inflate(R.layout.view_notice_grid_item, this);

        mNewIcon   = (ImageView) layout.findViewById(R.id.NoticeItemNewIcon);
        mArrowUp   = (ImageView) layout.findViewById(R.id.NoticeItemArrowUp);
        mArrowDown = (ImageView) layout.findViewById(R.id.NoticeItemArrowDown);

        mDate    = (TextView) layout.findViewById(R.id.NoticeItemDate);
        mFeature = (TextView) layout.findViewById(R.id.NoticeItemFeature);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden arrow takes no space in the row.
     */
    public void setArrowDirectionDown() {
        mArrowUp.setVisibility(View.GONE);
        mArrowDown.setVisibility(View.VISIBLE);

    }

    public void setArrowDirectionUp() {
        mArrowUp.setVisibility(View.VISIBLE);
        mArrowDown.setVisibility(View.GONE);
    }

    public void setDate(String date) {
        mDate.setText(date);
    }

    public void setFeature(String feature) {
        mFeature.setText(feature);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.INVISIBLE.
     */
    public void setNewIconVisibility(int visibility) {
        mNewIcon.setVisibility(visibility);
    }
}
