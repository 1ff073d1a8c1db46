/*
 * Binds album rows from a database cursor into grid tiles, each with a thumbnail, a title built
 * from name and photo count, an update date and an optional checkbox. newView inflates a tile and
 * caches its child views in a ViewHolder tag, and bindView fills them from the cursor's current
 * row. The row whose _id matches the new-album id is drawn as a placeholder tile instead. Checked
 * state lives in a SparseBooleanArray keyed by cursor position and is shown only in
 * multiple-choice mode; select-all, clear and mode changes reset it and redraw.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlbumGridAdapter extends CursorAdapter {

	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;

	private int mChoiceMode = ListView.CHOICE_MODE_NONE;
	/**
	 * Keyed by cursor position, not row id, so an entry refers to whatever row currently sits at
	 * that position.
	 */
	private SparseBooleanArray itemsChecked = new SparseBooleanArray();

	/**
	 * -1 means no placeholder tile is drawn.
	 */
	private long mNewAlbumID = -1;

	private ImageFetcher mImageFetcher = null;

	static class ViewHolder {
		ImageView imageViewAlbumThumbnail;
		TextView textViewNewAlbum;
		TextView textViewAlbumTitle;
		TextView textViewAlbumCreatedTime;
		CheckBox checkBoxAlbum;
	}

	public AlbumGridAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Blanks the title and date because a recycled tile may still carry a previous album's text.
	 */
	private void bindViewForNew(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.textViewNewAlbum.setText(mContext.getString(R.string.new_document));
		viewHolder.textViewAlbumTitle.setText("");
		viewHolder.textViewAlbumCreatedTime.setText("");
		viewHolder.imageViewAlbumThumbnail.setImageResource(R.drawable.newdoc_thumbnail);
		viewHolder.checkBoxAlbum.setVisibility(View.INVISIBLE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));

		// Example: after setNewAlbumID(5), the row with _id 5 gets the placeholder look and none
		// of its other columns are read.
		if (mNewAlbumID == id) {
			bindViewForNew(view, context, cursor);
		} else {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// Blanks the placeholder label left over if this view was last bound to the new-album
			// row.
			viewHolder.textViewNewAlbum.setText("");

			String albumName = "";
			int albumNameIndex = cursor.getColumnIndex("name");
			albumName = cursor.getString(albumNameIndex);

			int albumCount = 0;
			int albumCountIndex = cursor.getColumnIndex("count");
			albumCount = cursor.getInt(albumCountIndex);

			// The album_title format receives the name first and the count second.
			String title = String.format(mContext.getString(R.string.album_title), albumName, albumCount);
			viewHolder.textViewAlbumTitle.setText(title);

			// Builds a formatter from the device's medium date pattern so dates follow the user's
			// locale settings.
			CharSequence pattern = ((SimpleDateFormat) DateFormat.getMediumDateFormat(mContext)).toLocalizedPattern();
			SimpleDateFormat format = new SimpleDateFormat(pattern.toString(), Locale.getDefault());

			long updated_time = 0;
			int updateTimeIndex = cursor.getColumnIndex("updated_time");
			updated_time = cursor.getLong(updateTimeIndex);

			// updated_time is treated as milliseconds since the epoch.
			String customDate = format.format(new Date(updated_time));
			viewHolder.textViewAlbumCreatedTime.setText(customDate);

			String cover_photo = null;
			int coverPhotoIndex = cursor.getColumnIndex("cover_photo");
			cover_photo = cursor.getString(coverPhotoIndex);
			// A null cover path, or no fetcher set yet, falls back to the default thumbnail.
			if (cover_photo != null && mImageFetcher != null)
				mImageFetcher.loadImage(cover_photo, viewHolder.imageViewAlbumThumbnail, -1);
			else
				viewHolder.imageViewAlbumThumbnail.setImageResource(R.drawable.doc_thumbnail_default);

			if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				viewHolder.checkBoxAlbum.setVisibility(View.VISIBLE);

				if (view instanceof Checkable)
					((Checkable) view).setChecked(itemsChecked.get(cursor.getPosition()));
			} else
				viewHolder.checkBoxAlbum.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Marks positions 0 through getCount()-1 as checked, replacing any earlier choices.
	 */
	public void choiceAll() {
		int count = getCount();
		itemsChecked.clear();
		for (int position = 0; position < count; position++)
			itemsChecked.put(position, true);
		notifyDataSetChanged();
	}

	public void clearChoices() {
		itemsChecked.clear();
		notifyDataSetChanged();
	}

	/**
	 * Counts only true entries, since setItemChecked can also store false.
	 */
	public int getCheckedItemCount() {
		int count = 0;
		for(int position = 0; position < itemsChecked.size(); position++)
			if(itemsChecked.valueAt(position))
				count++;
		return count;
	}

	/**
	 * Returns the live internal array, so changes the caller makes affect this adapter.
	 */
	public SparseBooleanArray getCheckedItemPositions() {
		return itemsChecked;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View view = mLayoutInflater.inflate(R.layout.album_griditem, viewGroup, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.imageViewAlbumThumbnail = (ImageView) view.findViewById(R.id.imageViewAlbumThumbnail);
		viewHolder.textViewNewAlbum = (TextView) view.findViewById(R.id.textViewNewAlbum);
		viewHolder.textViewAlbumTitle = (TextView) view.findViewById(R.id.textViewAlbumTitle);
		viewHolder.textViewAlbumCreatedTime = (TextView) view.findViewById(R.id.textViewAlbumCreatedTime);
		viewHolder.checkBoxAlbum = (CheckBox) view.findViewById(R.id.checkBoxAlbum);
		view.setTag(viewHolder);

		return view;
	}

	/**
	 * Switching modes drops every choice.
	 */
	public void setChoiceMode(int choiceMode) {
		mChoiceMode = choiceMode;
		itemsChecked.clear();
		notifyDataSetChanged();
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	/**
	 * Does not call notifyDataSetChanged, so visible tiles change only on their next bind.
	 */
	public void setItemChecked(int position, boolean isChecked) {
		itemsChecked.put(position, isChecked);
	}

	public void setNewAlbumID(long newAlbumID) {
		mNewAlbumID = newAlbumID;
	}
}
