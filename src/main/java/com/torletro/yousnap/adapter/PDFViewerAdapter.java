/*
 * Supplies a pager with one viewer fragment per page index up to a fixed total. The page that
 * becomes primary gets the shared click listener on its image, and its image fills the pager's
 * current-view slot.
 */
package com.torletro.yousnap.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.yousnap.PDFViewerFragment;
import com.torletro.yousnap.view.TouchViewPager;
import com.torletro.yousnap.view.tiv.TouchImageView;

public class PDFViewerAdapter extends FragmentStatePagerAdapter{
	private static final String TAG = "PDFViewerAdapter";
	private int mTotalPageCount;
	private View.OnClickListener mOnClickListener = null;

	@Override
	public int getItemPosition(Object object){
		PDFViewerFragment pdfViewerFragment = (PDFViewerFragment)object;
		int position = pdfViewerFragment.getPosition();
		if (position < 0 || position >= getCount()) {
			return POSITION_NONE;
		} else {
			return POSITION_UNCHANGED;
		}
	}

	public PDFViewerAdapter(FragmentManager fm, int totalPageCount) {
		super(fm);
		mTotalPageCount = totalPageCount;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		return mTotalPageCount;
	}

	@Override
	public Fragment getItem(int position) {
		return PDFViewerFragment.newInstance(position);
	}

	@Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
        if (object != null && container != null) {
            PDFViewerFragment fragment = (PDFViewerFragment) object;
			TouchImageView touchImageView = fragment.getImageView();
			if (touchImageView != null && mOnClickListener != null) {
				touchImageView.setOnClickListener(mOnClickListener);
			}
            TouchViewPager touchViewPager = (TouchViewPager) container;
            touchViewPager.mCurrentView = touchImageView;
        }
    }
}
