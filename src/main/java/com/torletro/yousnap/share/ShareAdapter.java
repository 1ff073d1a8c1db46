/*
 * Turns a list of image URIs into rows that each show one thumbnail. Recycled rows are reused
 * through a ViewHolder kept in the row's tag. Each thumbnail is loaded from its URI path by the
 * ImageFetcher supplied after construction.
 */
package com.torletro.yousnap.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;

import java.util.ArrayList;

public class ShareAdapter extends ArrayAdapter<Uri> {

	private Context mContext = null;
	private int mLayoutResourceId = 0;
	private ArrayList<Uri> mUri = null;
	private ImageFetcher mImageFetcher = null;
	
	static class ViewHolder
	{
		ImageView shareViewThumb;
	}

	public ShareAdapter(Context context, int layoutResourceId, ArrayList<Uri> uri) {
		super(context, layoutResourceId, uri);
		
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mUri = uri;
	}
	
	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            // The context must be an Activity, because the inflater comes from it. ShareActivity's
            // fragment passes getActivity().
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new ViewHolder();
            holder.shareViewThumb = (ImageView)row.findViewById(R.id.shareViewThumb);

            row.setTag(holder);
        }
        else
        {
            // A recycled row carries the holder set when it was first inflated, so findViewById is
            // not repeated.
            holder = (ViewHolder)row.getTag();
        }

        // Without a fetcher or thumbnail view, the row is returned as it is, so a recycled row may
        // still show its previous image.
        if (holder.shareViewThumb != null && mImageFetcher != null) {
        	mImageFetcher.loadImage(mUri.get(position).getPath(), holder.shareViewThumb, -1 /* not do scaling */);
        }
        
        return row;
	}
}
