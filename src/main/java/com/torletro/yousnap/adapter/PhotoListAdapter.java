/*
 * Binds cursor rows to list items that show a thumbnail, a 1-based index, a checkbox, a grab
 * handle and an annotation icon, in either a choice mode or a plain mode. Checked state lives in a
 * SparseBooleanArray keyed by cursor position, apart from the views, and bindView copies it onto
 * row views that implement Checkable. In plain mode, a row with nonempty "comments" shows the icon
 * and passes its holder, position and "album_id" to the listener. That listener must be set before
 * such rows bind. moveCheckedState keeps checks with their rows after a reorder.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;

public class PhotoListAdapter extends CursorAdapter {

    /**
     * Keys are cursor positions; a missing key reads as false.
     */
    private SparseBooleanArray itemsChecked = new SparseBooleanArray();
    private int mChoiceMode = ListView.CHOICE_MODE_NONE;
    private LayoutInflater mLayoutInflater;
    private CommentedBindViewInvokedListener listener;

    private ImageFetcher mImageFetcher = null;
    
    public static class ViewHolder {
        ImageView imageViewPhotoThumbnail;
        TextView textViewPhotoIndex;
        CheckBox checkBoxPhoto;
        LinearLayout linearLayoutGrabber;
        public ImageView textAnnotation;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor position is 0-based, so the first row shows "1".
        holder.textViewPhotoIndex.setText(String.valueOf(cursor.getPosition() + 1));// important setting the position value to index

        final String uri = cursor.getString(cursor.getColumnIndex("uri"));// important setting the file path

        if (uri != null && mImageFetcher != null)
            mImageFetcher.loadImage(uri, holder.imageViewPhotoThumbnail, -1); // -1: no orientation

        if (mChoiceMode != ListView.CHOICE_MODE_NONE) {
            holder.linearLayoutGrabber.setVisibility(View.VISIBLE);
            holder.checkBoxPhoto.setVisibility(View.VISIBLE);
            holder.textAnnotation.setVisibility(View.INVISIBLE);
            // Only the root view's Checkable state is set; the checkbox itself is not touched
            // here.
            if (view instanceof Checkable)
                ((Checkable) view).setChecked(itemsChecked.get(cursor.getPosition()));
        } else {
            final String comments = cursor.getString(cursor.getColumnIndex("comments"));
            holder.linearLayoutGrabber.setVisibility(View.INVISIBLE);
            holder.checkBoxPhoto.setVisibility(View.INVISIBLE);
            if (comments != null && !comments.isEmpty()) {
                final int position = cursor.getPosition();
                final long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                holder.textAnnotation.setVisibility(View.VISIBLE);
                // The listener is called on every bind of a commented row, including rebinds while
                // scrolling.
                listener.onCommentedBindViewInvoked(holder, position, albumId);
            } else {
                holder.textAnnotation.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Marks positions 0 to count-1 true, then rebinds the visible rows.
     */
    public void choiceAll() {
        itemsChecked.clear();
        for (int i = 0, count = getCount(); i < count; i++)
            itemsChecked.put(i, true);
        notifyDataSetChanged();
    }
    
    public void clearChoices() {
        itemsChecked.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts true values only, because setItemChecked can also store false entries.
     */
    public int getCheckedItemCount() {
        int count = 0;
        for (int i = 0; i < itemsChecked.size(); ++i)
            if (itemsChecked.valueAt(i))
                ++count;
        return count;
    }

    /**
     * Returns the live array, so caller changes affect the adapter. moveCheckedState swaps in a
     * new array, and a reference held from before no longer tracks the adapter.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return itemsChecked;
    }
    
    /**
     * Moving 2 to 5: key 2 becomes 5, keys 3 to 5 become 2 to 4, and the rest keep their keys.
     * Moving 5 to 2: key 5 becomes 2, and keys 2 to 4 become 3 to 5. The rows are not rebound
     * here.
     */
    public void moveCheckedState(int oldPosition, int newPosition) {
    	SparseBooleanArray localItemsChecked = new SparseBooleanArray(itemsChecked.size());
    	
    	for (int keyPosition = 0; keyPosition < itemsChecked.size(); ++keyPosition) {
    		if (itemsChecked.keyAt(keyPosition) == oldPosition) {
    			localItemsChecked.put(newPosition, itemsChecked.valueAt(keyPosition));
    		} else if (oldPosition < newPosition && itemsChecked.keyAt(keyPosition) >= oldPosition && itemsChecked.keyAt(keyPosition) <= newPosition) {
    			localItemsChecked.put(itemsChecked.keyAt(keyPosition) - 1, itemsChecked.valueAt(keyPosition));
    		} else if (oldPosition > newPosition && itemsChecked.keyAt(keyPosition) >= newPosition && itemsChecked.keyAt(keyPosition) < oldPosition) {
    			localItemsChecked.put(itemsChecked.keyAt(keyPosition) + 1, itemsChecked.valueAt(keyPosition));
    		} else {
    			localItemsChecked.put(itemsChecked.keyAt(keyPosition), itemsChecked.valueAt(keyPosition));
    		}
    	}
    	
    	itemsChecked = null;
    	itemsChecked = localItemsChecked;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.photo_listitem, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.imageViewPhotoThumbnail = (ImageView) view.findViewById(R.id.imageViewPhotoThumbnail);
        holder.textViewPhotoIndex = (TextView) view.findViewById(R.id.textViewPhotoIndex);
        holder.checkBoxPhoto = (CheckBox) view.findViewById(R.id.checkBoxPhoto);
        holder.linearLayoutGrabber = (LinearLayout) view.findViewById(R.id.linearLayoutGrabber);
        holder.textAnnotation = (ImageView) view.findViewById(R.id.textAnnotation);
        view.setTag(holder);
        return view;
    }

    public PhotoListAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public interface CommentedBindViewInvokedListener {
        public void onCommentedBindViewInvoked(ViewHolder viewHolder, int position, long longAlbumId);
    }
    
    /**
     * Any mode change drops all checks.
     */
    public void setChoiceMode(int mode) {
        mChoiceMode = mode;
        itemsChecked.clear();
        notifyDataSetChanged();
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    /**
     * The view shows the new state on its next bind.
     */
    public void setItemChecked(int position, boolean value) {
        itemsChecked.put(position, value);
    }

    public void setOnCommentedBindViewInvokedListener(CommentedBindViewInvokedListener listener) {
        this.listener = listener;
    }
}
