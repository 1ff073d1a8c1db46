/*
 * Feeds a RecyclerView with square photo cells, one per MyMediaItem. Each cell is bound through
 * PhotoBrowseViewHolder with the current cache flag, image fetcher and checkbox visibility. Check
 * state lives on the items themselves, so select-all, deselect-all and the checked count all work
 * on the shared list. Holder clicks, long clicks and checkbox changes pass through two
 * adapter-owned listeners to the one OnPhotoBrowseItemClickListener given to the constructor; a
 * long click also turns multi-select on.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.MyMediaItem;

import java.util.ArrayList;

public class PhotoBrowseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private static final String TAG="PhotoBrowserAdapter";
    private Context mContext = null;
    private int mLayoutResourceId = 0;
    private ArrayList<MyMediaItem> mMediaItems = null;
    private ImageFetcher mImageFetcher = null;

    private OnPhotoBrowseItemClickListener mItemClickListener = null;
    private boolean mIsMultiSelect = false;

    /**
     * Takes its height from its measured width, so every cell is square whatever the layout file
     * says.
     */
    private static class PhotoItemView extends FrameLayout {
        public PhotoItemView(Context context, int layoutResourceId) {
            super(context);
            LayoutInflater.from(context).inflate(layoutResourceId, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size,
                    MeasureSpec.EXACTLY));
        }
    }

    /**
     * Writes only the items whose flag differs; the public callers notify afterwards.
     */
    private void setAllItemChecked(boolean isChecked){
        for(int i=0;i< mMediaItems.size();i++){
            if(mMediaItems.get(i).getChecked()!=isChecked) {
                mMediaItems.get(i).setChecked(isChecked);
            }
        }
    }

    public void deselectAllItem(){
        setAllItemChecked(false);
        notifyDataSetChanged();
    }

    public int getCheckedItemCount(){
        int count=0;
        for(int i=0;i< mMediaItems.size();i++){
            if(mMediaItems.get(i).getChecked()){
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return mMediaItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoBrowseViewHolder photoBrowseViewHolder = (PhotoBrowseViewHolder)holder;
        // glideNoCache and mImageFetcher are read at bind time, so changing them affects only
        // cells bound afterwards.
        photoBrowseViewHolder.setData(mMediaItems.get(position),position,glideNoCache,mImageFetcher);
        photoBrowseViewHolder.setCheckBoxVisibility(mIsMultiSelect ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = new PhotoItemView(mContext, mLayoutResourceId);
        return new PhotoBrowseViewHolder(
                itemView,mOnItemCheckedChangeListener,
                mOnItemClickListener);
    }

    /**
     * Shared by all holders; forwards checkbox changes only when an outer listener was given.
     */
    private CompoundButton.OnCheckedChangeListener mOnItemCheckedChangeListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mItemClickListener!=null)
                mItemClickListener.onCheckedChanged(buttonView,isChecked);
        }
    };

    private PhotoBrowseViewHolder.OnItemClickListener mOnItemClickListener= new PhotoBrowseViewHolder.OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, MyMediaItem item, int position) {
            if(mItemClickListener!=null)
                mItemClickListener.onItemClick(itemView, item, position);
        }

        @Override
        public void onItemLongClick(View itemView, MyMediaItem item, int position) {
            // Multi-select is switched on without a redraw, so other visible cells keep their
            // boxes hidden until rebound. The holder has already called setChecked(true), so the
            // outer onCheckedChanged runs before this flag flips.
            mIsMultiSelect=true;
            if(mItemClickListener!=null)
                mItemClickListener.onItemLongClick(itemView, item, position);
        }
    };

    public PhotoBrowseAdapter(Context context, @LayoutRes int layoutResId,
                              ArrayList<MyMediaItem> mediaItems,OnPhotoBrowseItemClickListener listener) {
        mContext = context;
        mLayoutResourceId = layoutResId;
        mMediaItems = mediaItems;
        mItemClickListener=listener;
    }

    public void selectAllItem() {
        setAllItemChecked(true);
        notifyDataSetChanged();
    }

    /**
     * Passed to every holder on bind; true makes Glide skip both its memory and disk caches.
     */
    private boolean glideNoCache=false;
    public void setGlideNoCache(boolean b) {
        glideNoCache=b;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }
    /**
     * Sets the flag only; bound cells show or hide their boxes after a notify call.
     */
    public void setIsMultiSelect(boolean isMultiSelect) {
        mIsMultiSelect = isMultiSelect;
    }

    public interface OnPhotoBrowseItemClickListener{
        public void onItemClick(View itemView, MyMediaItem item, int position);
        public void onItemLongClick(View itemView, MyMediaItem item, int position);
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }
}
