/*
 * Pages through cursor rows, building one fragment per row from the "uri" column and the row's
 * position. changeCursor closes the cursor it replaces, while swapCursor hands the old one back to
 * the caller. On each data change, getItemPosition checks each cached fragment's URI and file
 * time, so changed photos get rebuilt. setPrimaryItem gives the current page's image view the
 * click listener and stores that view in the pager's mCurrentView.
 */
package com.torletro.yousnap.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.yousnap.ViewPhotoFragment;
import com.torletro.yousnap.view.TouchViewPager;
import com.torletro.yousnap.view.tiv.TouchImageView;

import java.io.File;

public class ViewPhotoAdapter extends FragmentStatePagerAdapter {
	
    private static final String TAG = "ViewPhotoAdapter";
    private Cursor mCursor = null;
    private View.OnClickListener mOnClickListener = null;

    public void changeCursor(Cursor c) {
        // swapCursor returns null when the same cursor is passed, so a cursor still in use is
        // never closed.
        final Cursor oldCursor = swapCursor(c);
        if (oldCursor != null)
            oldCursor.close();
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public Cursor getCursor() {
        return mCursor;
    }
    
    @Override
    public Fragment getItem(int position) {
        // This moves the shared cursor, as getItemPosition also does, so no code should count on
        // the cursor's position staying put.
        mCursor.moveToPosition(position);
        return ViewPhotoFragment.newInstance(mCursor.getString(mCursor.getColumnIndex("uri")), position);
    }
    
    /*
     * getItemPosition(Object oldFragment) used to let the ViewPager know
     * which fragments are still active, or which fragments are no longer in
     * the ViewPager.
     * 
     * PagerAdapter will call getItemPosition with each of the object (fragment)
     * being held in its cache and check the return value.
     * 
     * Behavior according to return values:
     * POSITION_NONE, it will be destroyed and recreated.
     * POSITION_UNCHANGED or positive value, it will be kept intact (left as is).
     */
    @Override
    public int getItemPosition(Object objectFragment) {
        int rc = PagerAdapter.POSITION_NONE;
        
        if(mCursor == null) {
            rc = PagerAdapter.POSITION_UNCHANGED;
        } else {
            ViewPhotoFragment fragment = (ViewPhotoFragment) objectFragment;
            int position = fragment.getPosition();
                
            // A fragment whose position is past the end is dropped: position 7 after the cursor
            // shrinks to 5 rows.
            if (position < 0 || position >= getCount()) {
                rc = PagerAdapter.POSITION_NONE;
            } else {
                final String prevUri = fragment.getImageUrl();
                final long prevLastModified = fragment.getLastModified();
                    
                mCursor.moveToPosition(position);
                final String currUri = mCursor.getString(mCursor.getColumnIndex("uri"));
                // The time comes from the file at the fragment's own path. When the URIs differ
                // the first test already fails, so it only matters when they match. A missing file
                // reads as 0, which forces a rebuild unless the stored time was also 0.
                final long currLastModified = new File(prevUri).lastModified();
                    
                if (prevUri.equals(currUri) && prevLastModified == currLastModified) {
                    rc = PagerAdapter.POSITION_UNCHANGED;
                } else {
                    Log.d(TAG, "file updated: " + currUri);
                    rc = PagerAdapter.POSITION_NONE;
                }
            }
        }
        
        return rc;
    }
    
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The container must be a TouchViewPager, because its mCurrentView is set to this page's
        // image view.
        super.setPrimaryItem(container, position, object);
        
        if (object != null && container != null) {
            TouchImageView imageView = ((ViewPhotoFragment)object).getImageView();
            
            if(imageView != null && mOnClickListener != null) {
                imageView.setOnClickListener(mOnClickListener);
            }
            
            ((TouchViewPager)container).mCurrentView = imageView;
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = null;

        // Passing the current cursor does nothing and returns null, with no refresh.
        if (newCursor == mCursor)
            return null;
        
        oldCursor = mCursor;
        mCursor = newCursor;

        // This makes the pager call getItemPosition for each cached fragment.
        notifyDataSetChanged();
        
        return oldCursor;
    }

    public ViewPhotoAdapter(FragmentManager fragmentManager, Cursor c) {
        super(fragmentManager);
        // The first cursor is taken without a refresh or a close.
        mCursor = c;
    }
}
