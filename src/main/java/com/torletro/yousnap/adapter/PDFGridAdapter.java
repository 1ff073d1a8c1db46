/*
 * Backs a GridView of PDF entries: each cell is inflated once, resized to a square of the grid's
 * column width, then refilled with title, short date-time, thumbnail and check state for its
 * position. Selection is kept twice, in a position-keyed SparseBooleanArray and in each PdfItem's
 * own checked flag. choiceAll, clearChoices, setItemChecked and setChoiceMode write both, while
 * getCheckedItemCount reads only the flags. The constructor's list is kept and mutated in place,
 * so removeItems changes the caller's list and resets every choice.
 */
package com.torletro.yousnap.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.PdfItem;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PDFGridAdapter extends ArrayAdapter<PdfItem> {
	private static final String TAG = "PDFGridAdapter";

	private Context mContext=null;
	private int mLayoutResourceId=0;
	private LayoutInflater mLayoutInflater = null;

	private int mChoiceMode = AbsListView.CHOICE_MODE_NONE;
	/**
	 * Position-keyed check state read by getView; positions with no entry read as false.
	 */
	private SparseBooleanArray itemsChecked = new SparseBooleanArray();
	private ImageFetcher mImageFetcher = null;

	private ArrayList<PdfItem> mPdfItems = null;

	private static class ViewHolder {
		ImageView imageViewAlbumThumbnail;
		TextView textViewAlbumTitle;
		TextView textViewAlbumCreatedTime;
		CheckBox checkBoxAlbum;
	}

	/**
	 * Replaces the view's layout params with a new instance of their own runtime class, built
	 * through its (int, int) constructor, so the parent still gets the LayoutParams subclass it
	 * expects. If the class lacks that constructor or the view has no params yet, the exception is
	 * printed and the view keeps its old size.
	 */
	private void resizeView(View view, int width, int height) {
		try {
			ViewGroup.LayoutParams viewSize = view.getLayoutParams();
            Class clazz = viewSize.getClass();
            Constructor ctor = clazz.getDeclaredConstructor(int.class, int.class);
            viewSize = (ViewGroup.LayoutParams) ctor.newInstance(width, height);
            view.setLayoutParams(viewSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getCount() reads the same list as mPdfItems, so every index here is in range.
	 */
	public void choiceAll() {
		itemsChecked.clear();
		for (int i = 0; i < getCount(); i ++) {
			itemsChecked.put(i, true);
			mPdfItems.get(i).setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearChoices() {
		itemsChecked.clear();
		for (PdfItem pdfItem : mPdfItems) {
			if (pdfItem.getChecked()) {
				pdfItem.setChecked(false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts the item flags rather than itemsChecked.
	 */
	public int getCheckedItemCount() {
		int count = 0;
		for (PdfItem pdfItem : mPdfItems) {
			if (pdfItem.getChecked()) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * Returns the live array rather than a copy, so later choice calls change what the caller
	 * holds.
	 */
	public SparseBooleanArray getCheckedItemPositions() {
		return itemsChecked;
	}

	public PDFGridAdapter(Context context, int layoutResourceId, ArrayList<PdfItem> pdfItems) {
		super(context, layoutResourceId, pdfItems);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mLayoutInflater = LayoutInflater.from(context);
		mPdfItems = pdfItems;
	}

	@Override
	public PdfItem getItem(int position) {
		return mPdfItems.get(position);
	}

	public int getTotalCount() {
		return mPdfItems.size();
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup parent) {
		ViewHolder holder = null;
		View result = convertedView;

		// Only a fresh inflation is resized; recycled views keep the size set when they were
		// built.
		if (convertedView == null) {
			result = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.imageViewAlbumThumbnail = (ImageView) result.findViewById(R.id.imageViewAlbumThumbnail);
			holder.textViewAlbumTitle = (TextView) result.findViewById(R.id.textViewAlbumTitle);
			holder.textViewAlbumCreatedTime = (TextView) result.findViewById(R.id.textViewAlbumCreatedTime);
			holder.checkBoxAlbum = (CheckBox) result.findViewById(R.id.checkBoxAlbum);
			result.setTag(holder);

			int itemParentHeight = 0;
			// The cast requires the parent to be a GridView; its column width r becomes both sides
			// of the cell.
			int r = ((GridView) parent).getColumnWidth();
			resizeView(result, r, r);

			TextView textViewTitle = holder.textViewAlbumTitle;
			itemParentHeight = itemParentHeight + textViewTitle.getLayoutParams().height;
			TextView textViewCreatedTime = holder.textViewAlbumCreatedTime;
			itemParentHeight = itemParentHeight + textViewCreatedTime.getLayoutParams().height;
			// The frame gets what the two text rows leave: a 300 px column with a 40 px title and
			// a 30 px time gives a 300 x 230 frame.
			itemParentHeight = r - itemParentHeight;

			// set image view size
			View itemFrameAlbum = result.findViewById(R.id.relativeLayoutAlbum);
			resizeView(itemFrameAlbum, r, itemParentHeight);
		} else {
			holder = (ViewHolder) convertedView.getTag();
		}

		PdfItem pdfItem = mPdfItems.get(position);

		String pdfTitle = pdfItem.getTitle();
		holder.textViewAlbumTitle.setText(pdfTitle);

		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		String strDate = "";
		long lDate = pdfItem.getDateTaken();
		strDate = dateFormat.format(new Date(lDate));
		holder.textViewAlbumCreatedTime.setText(strDate);

		String pdfThumbnail = pdfItem.getThumbnail();
		// Falls back to the default drawable when the item has no thumbnail path or no fetcher has
		// been set.
		if (pdfThumbnail == null || mImageFetcher == null) {
			holder.imageViewAlbumThumbnail.setImageResource(R.drawable.doc_thumbnail_default);
		} else {
			mImageFetcher.loadImage(pdfThumbnail, holder.imageViewAlbumThumbnail, -1);
		}

		if (mChoiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
			holder.checkBoxAlbum.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the box's space, so the cell layout stays the same
			// in both modes.
			holder.checkBoxAlbum.setVisibility(View.INVISIBLE);
		}

		// Check state is shown only when the inflated root implements Checkable.
		if (result instanceof Checkable) {
			((Checkable)result).setChecked(itemsChecked.get(position));
		}

		return result;
	}

	/**
	 * Removal goes by equals. Positions shift afterwards, so the position map and all flags are
	 * reset.
	 */
	public void removeItems(ArrayList<PdfItem> deleteList) {
		for (PdfItem pdfItem: deleteList) {
			mPdfItems.remove(pdfItem);
		}
		clearChoices();
	}

	public void setChoiceMode(int choiceMode) {
		mChoiceMode = choiceMode;
		clearChoices();
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	/**
	 * Writes both stores without notifyDataSetChanged, so visible cells show the change only when
	 * next rebound.
	 */
	public void setItemChecked(int position, boolean checked) {
		itemsChecked.put(position, checked);
		mPdfItems.get(position).setChecked(checked);
	}
}
