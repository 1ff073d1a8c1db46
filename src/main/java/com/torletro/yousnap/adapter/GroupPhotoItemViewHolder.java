/*
 * Binds one thumbnail cell, with a checkbox and a colored border, to an ImageItem and keeps the
 * item's checked flag, the box and the border in step. The adapter creates it with two callbacks:
 * one fired on check changes and one on taps of the container. The holder stores itself as its
 * view's tag so the adapter can reach it from the RecyclerView's child views.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;

public class GroupPhotoItemViewHolder extends RecyclerView.ViewHolder {
    private View mItemView;
    private ImageView mImageView;
    private CheckBox mItemCheckBox;
    private View mContainerView;
    private View mImageBorder;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private ImageItem mImageItem;
    private ImageFetcher mImageFetcher;

    interface OnItemClickListener {
        void onItemClick(View v, ImageItem imageItem, int sectionIndex, int itemIndex, int adapterIndex);
    }

    public GroupPhotoItemViewHolder(View itemView,
                                    Context ctx,
                                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                                    OnItemClickListener onItemClickListener) {
        super(itemView);
        mItemView = itemView;
        mImageView = (ImageView) itemView.findViewById(R.id.image);
        mContainerView = itemView.findViewById(R.id.container);
        mItemCheckBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
        mImageBorder = itemView.findViewById(R.id.imageBorder);
        mContext = ctx;
        mOnCheckedChangeListener = onCheckedChangeListener;
        mOnItemClickListener = onItemClickListener;
        // The adapter's select-all and updateCheckBox find this holder through this tag.
        itemView.setTag(this);
    }

    /**
     * Reloads the thumbnail of the last bound item; it does nothing before the first render or
     * without a fetcher.
     */
    public void redrawImage() {
        if (mImageFetcher != null && mImageItem != null) {
            mImageFetcher.loadImage(mImageItem.getThumbnail(), mImageView, mImageItem.getOrientation());
        }
    }

    public void render(final ImageItem item, final int sectionIndex, final int itemIndex, final int adapterIndex, ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
        mImageItem = item;
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(item.getThumbnail(), mImageView, item.getOrientation());
        }

        // mImageItem already points to the new item here. The listener from an earlier bind is
        // detached while the box is set, and the border is recolored here directly.
        mItemCheckBox.setOnCheckedChangeListener(null);
        mItemCheckBox.setChecked(mImageItem.getChecked());
        if (mImageItem.getChecked()) {
            // Blue border marks a checked item; the light gray one below marks an unchecked item.
            mImageBorder.setBackgroundColor(Color.argb(255, 0, 150, 225));
        } else {
            mImageBorder.setBackgroundColor(Color.argb(255, 225, 225, 225));
        }
        // The listener writes the state into the item bound when it fires, repaints the border,
        // then forwards to the adapter's callback.
        mItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mImageItem.setChecked(isChecked);
                if (mImageItem.getChecked()) {
                    mImageBorder.setBackgroundColor(Color.argb(255, 0, 150, 225));
                } else {
                    mImageBorder.setBackgroundColor(Color.argb(255, 225, 225, 225));
                }
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

        // The indices and item are captured at this bind and stay fixed until the holder is bound
        // again.
        mContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mItemView, item, sectionIndex, itemIndex, adapterIndex);
                }
            }
        });
    }

    /**
     * Requires a prior render, since mImageItem is null until then. The checked callback fires
     * even when the state does not change, because this method calls it directly when the box
     * listener does not.
     */
    public void setChecked( boolean isChecked) {
        // Computed before the box is set. With the box already checked and isChecked true,
        // boxChanged is false and the callback is called at the end. Otherwise the box listener
        // from render fires it, so the callback runs once either way.
        boolean boxChanged = mItemCheckBox.isChecked() != isChecked;
        mItemCheckBox.setChecked(isChecked);
        mImageItem.setChecked(isChecked);

        if (mImageItem.getChecked()) {
            mImageBorder.setBackgroundColor(Color.argb(255, 0, 150, 225));
        } else {
            mImageBorder.setBackgroundColor(Color.argb(255, 225, 225, 225));
        }
        if (mOnCheckedChangeListener != null && !boxChanged) {
            mOnCheckedChangeListener.onCheckedChanged(mItemCheckBox, isChecked);
        }
    }
}
