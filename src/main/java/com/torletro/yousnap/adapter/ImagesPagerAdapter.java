/*
 * Supplies the pages of a ViewPager that shows one full image per path string. Each path is
 * resolved through DocUtil when possible and loaded with Picasso on Android 8.0 and later, or with
 * Glide below that. Each page is wrapped in a PagerItem recording its view and position, which
 * isViewFromObject, destroyItem and getItemPosition use. changedIndex lets a caller refresh one
 * page or all pages through the two notify methods. An optional OnGlideLoaded listener hears when
 * each page starts, finishes or fails loading.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.TicTac2;
import com.torletro.yousnap.view.TouchViewPager;
import com.torletro.yousnap.view.tiv.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the picture list Adapter
 */

public class ImagesPagerAdapter extends PagerAdapter {

    /**
     * Page key returned from instantiateItem; its position is fixed when the page is created.
     */
    private class PagerItem {
        View itemView;
        int itemPosition;

        private PagerItem(@NonNull View itemView, int itemPosition) {
            this.itemView = itemView;
            this.itemPosition = itemPosition;
        }

        private int getPosition() {
            return itemPosition;
        }

        private View getView() {
            return itemView;
        }
    }

    public interface OnGlideLoaded {
        void onStart(int pos);

        void onResourceReady(int pos);

        void onException(int pos, Exception e);
    }

    private boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private final List<String> allImages = new ArrayList<>();
    /**
     * -1 means no change is pending, -2 means every page changed, and any other value is the one
     * page to reload.
     */
    private int changedIndex = -1; // For view pager notifyDataSetChanged().
    private OnGlideLoaded glideLoaded;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof PagerItem) {
            container.removeView(((PagerItem) object).getView());
        }
    }

    @Override
    public int getCount() {
        return allImages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // With changedIndex 3, page 3 returns POSITION_NONE and resets the index to -1, so later
        // queries report it unchanged. With -2, every page returns POSITION_NONE. With -1, every
        // page returns POSITION_UNCHANGED, since no page sits at position -1.
        int pos = ((PagerItem) object).getPosition();
        if (pos == changedIndex) {
            // If one item is changed, then set changed index to -1.
            changedIndex = -1;
        } else if (changedIndex != -2){
            // If this item is not changed, mark as unchanged.
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Context c = container.getContext();
        final String path0 = allImages.get(position);

        // Looks up the Photo matching the stored path, then fetches it again by ID and uses its
        // URI string. If either lookup gives null, the stored path is used as is.
        String path = null;
        Photo p0 = DocUtil.getPhotoFrom(path0);
        if (p0 != null) {
            Photo p = DocUtil.getPhoto(p0.getID());
            if (p != null) {
                path = p.getUri().toString();
            }
        }
        if (path == null) {
            path = path0;
        }

        final View v = LayoutInflater.from(c).inflate(R.layout.view_image, container, false);

        final TicTac2 tt2 = new TicTac2();
        tt2.tic();
        TouchImageView imageView = (TouchImageView) v.findViewById(R.id.itemImage);

        if (glideLoaded != null) {
            glideLoaded.onStart(position);
        }
        tt2.tac("start item: " + position);

        PagerItem result;

        if (isOreo()) {
            tt2.tic();
            // Picasso scales the image down to fit within 1500 by 1500 while keeping its aspect
            // ratio, and bypasses the memory cache.
            Picasso.with(c)
                    .load(new File(path))
                    .resize(1500, 1500)
                    .centerInside()
                    .skipMemoryCache()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            tt2.tac("load item done: " + position);
                            if (glideLoaded != null) {
                                glideLoaded.onResourceReady(position);
                            }
                        }

                        @Override
                        public void onError() {
                            tt2.tac("load item error: " + position);
                            if (glideLoaded != null) {
                                // Picasso's error callback carries no cause, so an empty Exception
                                // is passed on.
                                glideLoaded.onException(position, new Exception());
                            }
                        }
                    });

            // Add view to container
            container.addView(v);

            result = new PagerItem(v, position);
        } else {
            tt2.tic();
            Glide.with(c).load(path)
                    .fitCenter()
                    .animate(R.anim.fadein)
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            tt2.tac("onException, #%s, %s", position, model);
                            if (glideLoaded != null) {
                                glideLoaded.onException(position, e);
                            }
                            // Returning false from both callbacks lets Glide still apply the
                            // result or the error to the image view itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            tt2.tac("onResourceReady, #%s, %s", position, model);
                            if (glideLoaded != null) {
                                glideLoaded.onResourceReady(position);
                            }
                            return false;
                        }
                    })
                    .into(imageView);

            // Add view to container
            container.addView(v);

            result = new PagerItem(v, position);
        }
        return result;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PagerItem) object).getView();
    }

    /**
     * -2 makes every page report POSITION_NONE during the notify call, after which the index
     * returns to -1.
     */
    public void notifyAllDataSetChanged() {
        changedIndex = -2;
        super.notifyDataSetChanged();
        changedIndex = -1;
    }

    /**
     * Only the page at index is recreated; the reset to -1 happens inside getItemPosition when
     * that page is queried.
     */
    public void notifyDataSetChanged(int index) {
        changedIndex = index;
        super.notifyDataSetChanged();
    }

    public void setGlideLoaded(OnGlideLoaded glideLoaded) {
        this.glideLoaded = glideLoaded;
    }

    /**
     * Copies the paths into the adapter's own list; null leaves the list empty. The pager is not
     * notified here.
     */
    public void setImageList(List<String> images) {
        allImages.clear();
        if (images != null) {
            allImages.addAll(images);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast requires the container to be a TouchViewPager; its mCurrentView is pointed at
        // the current page's TouchImageView.
        if (object != null && container != null) {
            PagerItem current = (PagerItem) object;
            ((TouchViewPager) container).mCurrentView =
                (TouchImageView) current.getView().findViewById(R.id.itemImage);
        }
    }
}
