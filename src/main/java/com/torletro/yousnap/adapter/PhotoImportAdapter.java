/*
 * Shows a list of ImageItem objects as grid cells, each with a thumbnail, a checkbox and a colored
 * border, and keeps the selection state in the items themselves. Checking a cell's box writes the
 * flag into its item, recolors that cell's border, and refreshes the count label, the import
 * button's enabled state and the popup menu mode. selectAllItem and deselectAllItem change both
 * the visible checkboxes and every item, then refresh the same controls. Thumbnails load only
 * after setImageFetcher has supplied a fetcher.
 */
package com.torletro.yousnap.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;

import java.util.ArrayList;

public class PhotoImportAdapter extends ArrayAdapter<ImageItem> {
    private static final String TAG = "PhotoImportAdapter";

    private Context            mContext         = null;
    private TextView           mTextView        = null;
    private GridView           mGridView        = null;
    private View               mBtnImport       = null;
    private int                mLayoutResourceId = 0;
    private ImageFetcher       mImageFetcher    = null;
    private ArrayList<ImageItem> mImageItem       = null;
    private CustomSelectedPopupMenu mPopupMenu    = null;
    
    public PhotoImportAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> imageItem, CustomSelectedPopupMenu popupMenu, TextView textView, GridView gridView, View btnImport) {
        super(context, layoutResourceId, imageItem);
        mContext          = context;
        mLayoutResourceId = layoutResourceId;
        mImageItem        = imageItem;
        mTextView         = textView;
        mGridView         = gridView;
        mBtnImport        = btnImport;
        mPopupMenu        = popupMenu; 
    }

    /**
     * The visible checkboxes are set first, and each one that changes fires its listener from
     * getView, which also writes the item and recolors the border. The second loop then covers
     * items scrolled off screen, which have no child view. The tag cast assumes every grid child
     * was built by getView.
     */
    private void setAllItemChecked(boolean isChecked) {
        int childCount = mGridView.getChildCount();
        for(int i=0; i<childCount; i++) {
            View view = mGridView.getChildAt(i);
            ViewHolder holder = (ViewHolder) view.getTag();
            if(holder.itemCheckBox != null) {
                holder.itemCheckBox.setChecked(isChecked);
            }
        }

        for(int i=0; i<mImageItem.size(); i++) {
            if(mImageItem.get(i).getChecked() != isChecked) {
                mImageItem.get(i).setChecked(isChecked);
            }
        }
        updateSelectTitleAndImportBtn();
        updateSelectAllPopupMenu();
    }
    
    public void deselectAllItem() {
        setAllItemChecked(false);
    }

    /**
     * Scans the whole list each time, and updateSelectTitleAndImportBtn calls it on every checkbox
     * change.
     */
    public int getCheckedItemCount() {
        int nCount = 0;
        for(int i=0; i<mImageItem.size(); i++) {
            if(mImageItem.get(i).getChecked()) {
                nCount++;
            }
        }               
        return nCount;
    }

    /**
     * Returns a new list that holds the checked items in list order.
     */
    public ArrayList<ImageItem> getImportImage() {
        ArrayList<ImageItem>importImgItem = new ArrayList<ImageItem>();

        for(int i=0; i<mImageItem.size(); i++) {
            if(mImageItem.get(i).getChecked()) {
                importImgItem.add(mImageItem.get(i));
            }
        }

        return importImgItem;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridViewItem  = null;

        // use view holder pattern
        if (null == convertView) {
            // The context must be an Activity, because the inflater is taken from it.
            gridViewItem = ((Activity)mContext).getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            // setup view holder and store it to be re-used
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.itemCheckBox = (CheckBox) gridViewItem.findViewById(R.id.itemCheckBox);
            viewHolder.imageView = (ImageView) gridViewItem.findViewById(R.id.image);
            viewHolder.imageBorder = gridViewItem.findViewById(R.id.imageBorder);
            gridViewItem.setTag(viewHolder);
        } else {
            gridViewItem = convertView;
        }

        // get the holder
        ViewHolder holder = (ViewHolder) gridViewItem.getTag();

        if(holder.itemCheckBox != null) {
            // The position goes in the tag because a recycled cell serves other positions, and the
            // listener reads the tag rather than a captured value.
            holder.itemCheckBox.setTag(Integer.valueOf (position));
            // Both the tag and the listener are set before setChecked. A change fired by rebinding
            // then writes the item's own flag back to that same item, instead of to the position
            // the view last held.
            holder.itemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    int i = (Integer) view.getTag();
                    updateItemImage(i, isChecked);
                    updateSelectBorder(i, isChecked);
                    updateSelectTitleAndImportBtn();
                    updateSelectAllPopupMenu();
                }
            });
            // The checkbox takes its state from the item, so a recycled cell never shows a stale
            // check.
            holder.itemCheckBox.setChecked(mImageItem.get(position).getChecked());
        }

        if(holder.imageBorder != null) {
            if(mImageItem.get(position).getChecked()) {
                // Blue for checked and light gray for unchecked, the same colors as in
                // updateSelectBorder; change both together.
                holder.imageBorder.setBackgroundColor(Color.argb(255,0,150,225));
            } else {
                holder.imageBorder.setBackgroundColor(Color.argb(255,225,225,225));
            }
        }

        ImageItem item = mImageItem.get(position);

        // Without a fetcher the image view keeps whatever it last showed.
        if (holder.imageView != null && mImageFetcher != null) {
            mImageFetcher.loadImage(item.getThumbnail(), holder.imageView, item.getOrientation());
        }
        
        return gridViewItem;
    }

    /**
     * True only for a nonempty list with every item checked, so an empty list counts as not all
     * selected.
     */
    public boolean isSelectAllMode() {
        if(mImageItem.size() > 0) {
            for(int i=0; i<mImageItem.size(); i++) {
                if(mImageItem.get(i).getChecked() == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public void selectAllItem() {
        setAllItemChecked(true);
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    } 

    /**
     * Maps an adapter position to a child index by subtracting the first visible position:
     * position 25 with first visible 20 is child 5. Off-screen positions are ignored, since
     * getView restores them from the item. A change here fires the cell's listener, which updates
     * the item.
     */
    public void updateCheckBox(int position, boolean isChecked) {
        int childCount = mGridView.getChildCount();
        int nFirstVisible = mGridView.getFirstVisiblePosition();
        
        int index = position - nFirstVisible;
        if(index < 0 || childCount <= index) {
            return;
        }
        
        View view = mGridView.getChildAt(index);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.itemCheckBox != null) {
            holder.itemCheckBox.setChecked(isChecked);
        }
    }

    /**
     * Writes only the flag; the border, label and menu are not refreshed here.
     */
    public void updateItemImage(int position, boolean isChecked) {
        mImageItem.get(position).setChecked(isChecked);
    }

    /**
     * Needs a non-null popup menu from the constructor.
     */
    public void updateSelectAllPopupMenu() {
        if(isSelectAllMode()) {
            mPopupMenu.SelectAllMode();
        } else {
            mPopupMenu.DeselectAllMode();
        }       
    }

    /**
     * Uses the same position-to-child mapping as updateCheckBox, and does nothing for rows that
     * are not on screen.
     */
    public void updateSelectBorder(int position, boolean isChecked) {
        int childCount = mGridView.getChildCount();
        int nFirstVisible = mGridView.getFirstVisiblePosition();

        int index = position - nFirstVisible;
        if(index < 0 || childCount <= index) {
            return;
        }
        
        View view = mGridView.getChildAt(index);
        ViewHolder holder = (ViewHolder) view.getTag();
        
        if(holder.imageBorder != null) {
            if(isChecked) {
                holder.imageBorder.setBackgroundColor(Color.argb(255,0,150,225));
            } else {
                holder.imageBorder.setBackgroundColor(Color.argb(255,225,225,225));
            }
        }
    }

    /**
     * The whole body, label included, is skipped when there is no import button. A count of 0
     * hides the label and disables the button. A count of 150 shows the above99 string, and 42
     * shows "42".
     */
    public void updateSelectTitleAndImportBtn() {
        if(mBtnImport != null) {
            int itemCount = getCheckedItemCount();
            if(mTextView != null) {
                if(itemCount <= 0) {
                    mTextView.setText("");
                    mTextView.setVisibility(View.INVISIBLE);
                } else if(itemCount > 99) {
                    mTextView.setText(R.string.above99);
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    mTextView.setText(String.valueOf(itemCount));
                    mTextView.setVisibility(View.VISIBLE);
                }
            }

            if(mBtnImport != null) {
                if(itemCount == 0) {
                    mBtnImport.setEnabled(false);
                } else {
                    mBtnImport.setEnabled(true);
                }
            }
        }
    }
    
    // holds the child views of a grid item for re-use
    private static class ViewHolder {
        CheckBox itemCheckBox;
        ImageView imageView;
        View imageBorder;
    }
}
