/*
 * RecyclerView holder for a section header row, showing a title string in the layout's title
 * TextView.
 */
package com.torletro.yousnap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torletro.yousnap.R;

public class GroupPhotoHeaderViewHolder extends RecyclerView.ViewHolder {

    TextView mTextView;

    public GroupPhotoHeaderViewHolder(View view) {
        super(view);
        mTextView = (TextView) view.findViewById(R.id.title);
    }

    /**
     * Replaces the header text on each bind.
     */
    public void render(String title) {
        mTextView.setText(title);
    }
}
