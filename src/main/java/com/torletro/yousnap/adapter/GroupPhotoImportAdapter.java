/*
 * Groups a flat list of ImageItem objects into sections of photos taken on the same calendar day,
 * and feeds them to a sectioned RecyclerView with a date header per section and a checkable
 * thumbnail per photo. The checked state lives on each ImageItem in the flat list, so the count,
 * select-all state and import list are read from that list rather than from the views. Item
 * holders report each check change back here, which refreshes the count label, the import button
 * and the popup menu's mode. refreshItems rebuilds the sections but does not notify the view.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GroupPhotoImportAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder>{
    private static final String TAG = "GroupPhotoImportAdapter";
    private Context mContext = null;
    /**
     * Sections built by refreshItems, in list order; each inner list holds at least one item,
     * which the header binding relies on.
     */
    private ArrayList<ArrayList<ImageItem>> mImageItemList = null;
    /**
     * Flat source list, held as passed; it must be non-null because refreshItems iterates it
     * directly.
     */
    private ArrayList<ImageItem> mImageItem = null;
    private TextView mTextView = null;
    private View mBtnImport = null;
    private RecyclerView mRecyclerView = null;
    private int mLayoutResourceId = 0;
    private ImageFetcher mImageFetcher = null;
    private CustomSelectedPopupMenu mPopupMenu = null;

    private OnItemClickListener mOnItemClickListener = null;

    protected int[] colors = {0xFFF44336, 0xFF2196F3, 0xFF009688, 0xFF8BC34A, 0xFFFF9800};

    private static class ViewHolder {
        ImageView imageView;
        CheckBox itemCheckBox;
        View imageBorder;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, ImageItem imageItem, int sectionIndex, int itemIndex, int adapterIndex);
    }

    public GroupPhotoImportAdapter(
            Context ctx,
            int layoutResource,
            ArrayList<ImageItem> imageItem,
            CustomSelectedPopupMenu popupMenu,
            TextView textView,
            RecyclerView recyclerView,
            View importBtn
    ) {
        mContext = ctx;
        mLayoutResourceId = layoutResource;
        mImageItem = imageItem;
        // Runs before the view fields are assigned, which works because grouping reads only
        // mImageItem.
        refreshItems();
        mTextView = textView;
        mRecyclerView = recyclerView;
        mBtnImport = importBtn;
        mPopupMenu = popupMenu;
    }

    /**
     * Compares calendar year and day of year in the default time zone, so two photos taken one
     * minute apart across midnight land in different sections.
     */
    private boolean isTheSameDay(Date d1, Date d2){
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d1);
        cal2.setTime(d2);
        return (
             cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
             cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
        );
    }

    /**
     * Attached item views are updated first through the holder that each one stores as its tag,
     * which also repaints their borders and fires their check callbacks. Header views carry no
     * such tag and are skipped. The second loop then sets items that have no attached view.
     */
    private void setAllItemChecked(boolean isCheck) {
        int count = mRecyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mRecyclerView.getChildAt(i);
            Object tag = view.getTag();
            if (tag != null && tag instanceof GroupPhotoItemViewHolder) {
                GroupPhotoItemViewHolder holder = (GroupPhotoItemViewHolder) tag;
                holder.setChecked(isCheck);
            }
        }
        for(int i = 0; i < mImageItem.size(); i++) {
            if (mImageItem.get(i).getChecked() != isCheck) {
                mImageItem.get(i).setChecked(isCheck);
            }
        }
    }

    public void deselectAllItem() {
        setAllItemChecked(false);
    }

    public int getCheckedItemCount() {
        int count = 0;
        for(int i = 0; i < mImageItem.size(); i++) {
            if (mImageItem.get(i).getChecked() ) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<ImageItem> getImportImage() {
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        for(int i = 0; i < mImageItem.size(); i++) {
            if (mImageItem.get(i).getChecked() ) {
                list.add(mImageItem.get(i));
            }
        }
        return list;
    }

    @Override
    protected int getItemCountForSection(int section) {
        return mImageItemList.get(section).size();
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    @Override
    protected int getSectionCount() {
        return mImageItemList.size();
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    /**
     * An empty list returns false, so updateSelectAllPopupMenu picks DeselectAllMode when there is
     * nothing to select.
     */
    public boolean isSelectAllMode() {
        if(mImageItem.size() > 0) {
            for (int i = 0; i < mImageItem.size(); i++) {
                if (mImageItem.get(i).getChecked() == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int sectionIndex, int itemIndex, int adapterIndex) {
        ImageItem imageItem = mImageItemList.get(sectionIndex).get(itemIndex);
        GroupPhotoItemViewHolder viewHolder = (GroupPhotoItemViewHolder) holder;
        // mImageFetcher stays null until setImageFetcher is called, and the holder then skips
        // loading the thumbnail.
        viewHolder.render(imageItem, sectionIndex, itemIndex, adapterIndex, mImageFetcher);
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
        // Each section is labelled with its first item's dateTaken, read as epoch milliseconds and
        // shown in the locale's short date format.
        Date date = new Date(mImageItemList.get(sectionIndex).get(0).getDateTaken());
        DateFormat tf = DateFormat.getDateInstance(DateFormat.SHORT);
        String formattedDate = tf.format(date);
        GroupPhotoHeaderViewHolder viewHolder = (GroupPhotoHeaderViewHolder) holder;
        viewHolder.render(formattedDate);
    }

    @Override
    protected GroupPhotoItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = getLayoutInflater().inflate(mLayoutResourceId, parent, false);
        // Every check change on an item holder recomputes the count label, the import button and
        // the popup mode from the whole flat list.
        return new GroupPhotoItemViewHolder(v, mContext, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSelectTitleAndImportBtn();
                updateSelectAllPopupMenu();
            }
        }, new GroupPhotoItemViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ImageItem item, int sectionIndex, int itemIndex, int adapterIndex) {
                // Exceptions from the outside click listener are logged and swallowed, so a
                // failing handler does not propagate into the view's click handling.
                try {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(view, item, sectionIndex, itemIndex, adapterIndex);
                    }
                }catch (Exception ex) {
                    Log.e(TAG, "Item click listener failed", ex);

                }
            }
        });
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = getLayoutInflater().inflate(R.layout.view_count_header, parent, false);
        return new GroupPhotoHeaderViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // View type -1 gets a header holder and -3 an item holder; any other type gets null.
        // Footers are never created here, in line with hasFooterInSection returning false.
        switch (viewType) {
            case -1:
                vh = onCreateSectionHeaderViewHolder(parent, viewType);
                break;

            case -3:
                vh = onCreateItemViewHolder(parent, viewType);
                break;

            default:
                vh = null;
                break;
        }
        return vh;
    }

    /**
     * Starts a new section whenever an item falls on a different day from the first item of the
     * current section, because lastItem only moves when a section starts. Items are not sorted
     * here, so days A, B, A give three sections.
     */
    public void refreshItems(){
        mImageItemList = new ArrayList<ArrayList<ImageItem>>();
        ArrayList<ImageItem> imageItems = null;
        ImageItem lastItem = null;
        for (ImageItem item : mImageItem) {
            if(imageItems == null){
                imageItems = new ArrayList<ImageItem>();
                imageItems.add(item);
                lastItem = item;
                mImageItemList.add(imageItems);
            }else{
                Date d1 = new Date(item.getDateTaken());
                Date d2 = new Date(lastItem.getDateTaken());
                if(isTheSameDay(d1,d2)){
                    imageItems.add(item);
                }else {
                    imageItems = new ArrayList<ImageItem>();
                    imageItems.add(item);
                    lastItem = item;
                    mImageItemList.add(imageItems);
                }
            }
        }
    }

    public void selectAllItem() {
        setAllItemChecked(true);
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }

    /**
     * Maps an adapter position to a child index by subtracting the first visible position. For
     * example, position 12 with first visible position 8 gives child 4. Off-screen positions are
     * ignored and their ImageItem is left untouched. The layout manager must be a
     * GridLayoutManager or the cast throws.
     */
    public void updateCheckBox( int position, boolean isChecked){
        int count = mRecyclerView.getChildCount();
        int first = ((GridLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int index = position - first;
        if (index >= 0 && count > index) {
            View view = mRecyclerView.getChildAt(index);
            Object tag = view.getTag();
            if (tag != null && tag instanceof GroupPhotoItemViewHolder) {
                GroupPhotoItemViewHolder holder = (GroupPhotoItemViewHolder) tag;
                holder.setChecked(isChecked);
            }
        }
    }

    public void updateSelectAllPopupMenu() {
        if (isSelectAllMode()) {
            mPopupMenu.SelectAllMode();
        }else{
            mPopupMenu.DeselectAllMode();
        }
    }

    /**
     * Does nothing without an import button. Counts above 99 show the above99 string instead of
     * the number. Zero hides the label with INVISIBLE, which keeps its layout space. The button is
     * enabled only while at least one item is checked.
     */
    public void updateSelectTitleAndImportBtn() {
        if (mBtnImport != null) {
            int checkCount = getCheckedItemCount();
            if(mTextView != null){
                if (checkCount > 0) {
                    if (checkCount > 99) {
                        mTextView.setText(R.string.above99);
                        mTextView.setVisibility(View.VISIBLE);
                    }else{
                        mTextView.setText(String.valueOf(checkCount));
                        mTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTextView.setText("");
                    mTextView.setVisibility(View.INVISIBLE);
                }
            }

            if (mBtnImport != null) {
                if (checkCount == 0) {
                    mBtnImport.setEnabled(false);
                } else {
                    mBtnImport.setEnabled(true);
                }
            }
        }
    }

}
