/*
 * Binds cursor rows to thumbnails loaded from the "uri" column, and rotates each one toward a
 * target orientation shared by all rows. setOrientation stores the start, end and duration in
 * static fields, so all instances of this adapter share them. The next bind of each row animates
 * it when the row has not yet turned to the target.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.util.AnimationUtil;

public class ThumbListAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater = null;
    private ImageFetcher mImageFetcher = null;
    /**
     * Static, so a later setOrientation on any instance changes what every instance animates to.
     */
    private static int mOrientationFrom = 0;
    private static int mOrientationTo   = 0;
    private static int mDuration        = 0;

    static class ViewHolder {
        ImageView imageViewThumb;
        int orientation;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final String uri = cursor.getString(cursor.getColumnIndex("uri"));
        if (uri != null && mImageFetcher != null) {
            mImageFetcher.loadImage(uri, holder.imageViewThumb, -1); // -1: no orientation
            // The holder remembers the last target it rotated to, so rebinding a row already at
            // the target does not restart the animation.
            if (holder.orientation != mOrientationTo) {
                holder.orientation = mOrientationTo;
                AnimationUtil.startRotation(holder.imageViewThumb, mOrientationFrom, mOrientationTo, mDuration);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.thumb_listitem, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageViewThumb = (ImageView) view.findViewById(R.id.imageViewThumb);
        // Starting at -1 makes a new row animate on its first bind, even when the target is 0.
        viewHolder.orientation = -1;
        view.setTag(viewHolder);
        return view;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public void setOrientation(int oldOrientation, int newOrientation, int duration) {
        mOrientationFrom = oldOrientation;
        mOrientationTo = newOrientation;
        mDuration = duration;
    }

    public ThumbListAdapter(Context context, Cursor c) {
        super(context, c);
        mLayoutInflater = LayoutInflater.from(context);
    }
}
