/*
 * Holds one photo cell: it loads the thumbnail through Glide and mirrors the item's checked flag
 * into a checkbox and a border colour. It reports taps, long presses and check changes to
 * listeners the adapter supplies. setData must run before any click or check callback, since those
 * callbacks read mMediaItem, which is null until the first bind. A box toggled by the user goes
 * through checkedChangeListener; setChecked does the same work directly with that listener
 * detached.
 */
package com.torletro.yousnap.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.MyMediaItem;
import com.torletro.yousnap.libraries.MediaItem;

import java.io.File;

public class PhotoBrowseViewHolder extends RecyclerView.ViewHolder {
    private ImageView mImageView;
    private CheckBox mItemCheckBox;
    private View mImageBorder;

    private ImageFetcher mImageFetcher;
    public PhotoBrowseViewHolder(View itemView, CompoundButton.OnCheckedChangeListener listener,
                                 OnItemClickListener itemClickListener) {
        super(itemView);
        mItemView=itemView;
        mOnCheckedChangeListener=listener;
        mOnItemClickListener=itemClickListener;
        mImageView = (ImageView) itemView.findViewById(R.id.image);
        mItemCheckBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
        mImageBorder = itemView.findViewById(R.id.imageBorder);
        // The tag lets code that only has the item view get back to its holder.
        itemView.setTag(this);
        mItemCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * The signature is the file's last-modified time, so a file rewritten on disk gets a new cache
     * key and is reloaded. With glideNoCache true, the memory cache is skipped and the disk
     * strategy is NONE; otherwise transformed results are disk-cached.
     */
    private void showThumbnail(MediaItem mediaItem,boolean glideNoCache) {
        Glide.with(mImageView.getContext())
                .load(mediaItem.getFilePath())
                .signature(new StringSignature(String.valueOf(new File(mediaItem.getFilePath()).lastModified())))
                .placeholder(R.drawable.doc_thumbnail_default)
                .centerCrop()
                .animate(R.anim.fadein)
                .skipMemoryCache(glideNoCache)
                .diskCacheStrategy(glideNoCache?DiskCacheStrategy.NONE:DiskCacheStrategy.RESULT)
                .into(mImageView);
    }

    public interface OnItemClickListener{
        public void onItemClick(View itemView, MyMediaItem item, int position);
        public void onItemLongClick(View itemView, MyMediaItem item, int position);
    }

    public void setCheckBoxVisibility(int visibility){
        mItemCheckBox.setVisibility(visibility);
    }

    /**
     * CompoundButton.setChecked fires checkedChangeListener only when the state actually changes.
     * That listener is detached while the box is set, so the item, the border and the outer
     * listener are updated once below.
     */
    public void setChecked(boolean isChecked){
        mItemCheckBox.setOnCheckedChangeListener(null);
        mItemCheckBox.setChecked(isChecked);
        mItemCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        mMediaItem.setChecked(isChecked);
        if(mMediaItem.getChecked()){
            mImageBorder.setBackgroundColor(Color.argb(255,0,150,225));
        }else{
            mImageBorder.setBackgroundColor(Color.argb(255,225,225,225));
        }
        if(mOnCheckedChangeListener!=null)
            mOnCheckedChangeListener.onCheckedChanged(mItemCheckBox,isChecked);
    }

    /**
     * Runs for user toggles, and from setData only when the recycled box state differs from the
     * item. It writes the flag back to the item and repaints the border.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mMediaItem.setChecked(isChecked);
            if(mMediaItem.getChecked()){
                mImageBorder.setBackgroundColor(Color.argb(255,0,150,225));
            }else{
                mImageBorder.setBackgroundColor(Color.argb(255,225,225,225));
            }
            if(mOnCheckedChangeListener!=null){
                mOnCheckedChangeListener.onCheckedChanged(buttonView,isChecked);
            }
        }
    };
    /**
     * Item of the latest bind; null until setData runs.
     */
    private MyMediaItem mMediaItem;
    private boolean glideNoCache;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private OnItemClickListener mOnItemClickListener;
    private View mItemView;
    public void setData(final MyMediaItem item, final int position,boolean glideNoCache,ImageFetcher mImageFetcher) {
        this.mImageFetcher=mImageFetcher;
        mMediaItem=item;
        this.glideNoCache=glideNoCache;
        showThumbnail(mMediaItem.getMediaItem(),this.glideNoCache);
        // With the listener attached, this fires checkedChangeListener only when the recycled box
        // differs from the item. Only then is the border repainted and the outer listener told.
        mItemCheckBox.setChecked(mMediaItem.getChecked());
        // item and position are captured here, so clicks report the values from the latest bind.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                if(mOnItemClickListener!=null){
                    mOnItemClickListener.onItemClick(mItemView, item, position);
                }
            }
        });

        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View itemView) {
                // A long press checks the item first, so the outer check callback runs before
                // onItemLongClick.
                setChecked(true);
                if(mOnItemClickListener!=null){
                    mOnItemClickListener.onItemLongClick(mItemView, item, position);
                    return true;
                }else{
                    // Returning false when no listener is set leaves the long press unconsumed,
                    // though the item is already checked.
                    return false;
                }
            }
        });
    }
}
