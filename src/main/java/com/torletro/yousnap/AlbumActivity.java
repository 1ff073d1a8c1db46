/*
 * Shows the albums (documents) from a cursor loader in a grid and switches that grid between three
 * modes. In browsing mode a tap opens the album's photo list. In multi-select mode checked albums
 * can be shared or deleted. In move-photo mode a tap picks the target album for photo IDs passed
 * in the launch extras. A retained, headless fragment owns the adapter, the image fetcher, the ad
 * flag and the ChoiceParams state, so they survive recreation, and it calls the activity back
 * after each load. The activity must obtain that fragment in onCreate before setChoiceMode runs,
 * because every handler reads mRetainedAlbum.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.adapter.AlbumGridAdapter;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.AppRating;
import com.torletro.yousnap.util.CustomCursorLoader;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Deprecated
public class AlbumActivity extends BaseFragmentActivity implements Util.OnLoadFinishedListener, View.OnClickListener, AdUtil.OnCloseAdListener, Util.OnDeleteCompleteListener {

  /**
   * Headless fragment that keeps the grid's state across activity recreation and acts as the
   * LoaderCallbacks for loader 0. It calls setRetainInstance(true) in onActivityCreated, so
   * onCreate and onDestroy run once per instance, while onActivityCreated runs again for each new
   * host activity and rebuilds the adapter there.
   */
  public static class RetainedFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Mutable holder for the current mode and for the album and photo IDs that move mode works on.
     * An ID of -1 means "no album".
     */
    public static class ChoiceParams {
      public static final int CHOICE_MODE_NONE = 0;
      public static final int CHOICE_MODE_MULTIPLE = 2;
      /**
       * Never handed to the adapter as is: setAdapterChoiceMode turns it into NONE, so in move
       * mode a tap is a pick handled by the click listener, not a check.
       */
      public static final int CHOICE_MODE_MOVEPHOTO = 3;

      // Initial values.
      public int choiceMode = CHOICE_MODE_NONE;
      /**
       * Source album of the photos being moved. In move mode, onCreateLoader filters it out, so it
       * never appears as a target.
       */
      public long currentAlbumID = -1;
      /**
       * Set from the launch extras in the activity's onCreate. Move mode reads its length for the
       * label and the toast, so it has to be present whenever choiceMode is MOVEPHOTO.
       */
      public long[] currentPhotoIDs = null;
      /**
       * Placeholder album created on entering move mode, so the grid offers a "new document"
       * target. It goes back to -1 once the placeholder is used or deleted, and when another mode
       * is chosen.
       */
      public long newAlbumID = -1;
    }

    /**
     * Also serves as the fragment tag for findFragmentByTag. Changing it would make a recreated
     * activity add a second fragment instead of reusing the retained one.
     */
    private static final String TAG = "RetainedAlbum";

    /**
     * Null until the first onActivityCreated, and replaced on each later one; activity code checks
     * it before use.
     */
    public AlbumGridAdapter adapter = null;
    public ChoiceParams choiceParams = new ChoiceParams();

    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Retained, so once closeAd sets it, later autoAd calls keep hiding the ad after rotation as
     * well.
     */
    private boolean hideAd = false;
    /**
     * The host activity, cast in onAttach and notified after each cursor swap.
     */
    private Util.OnLoadFinishedListener onLoadFinishedListener = null;
    private ImageFetcher mImageFetcher = null;

    /**
     * Returns the fragment retained under TAG, or adds a new one. The add is committed
     * asynchronously, so a new fragment's onCreate and onActivityCreated run later, and its
     * adapter stays null until then. commitAllowingStateLoss avoids the exception that commit
     * throws once the host's state is saved.
     */
    public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {
      RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(TAG);
      if (fragment == null) {
        fragment = new RetainedFragment();
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
      }
      return fragment;
    }

    /*
     * Initialize adapter.
     */
    private void initAdapter() {
      Log.i(TAG, "initAdapter()");
      // The adapter is rebuilt for each new host, using getActivity() as its context. Checked
      // positions are carried over so a rotation keeps the selection, e.g. {2:true, 5:true} is
      // copied entry by entry onto the new adapter.
      SparseBooleanArray checkedItemPositions = null;

      // Preserve checked positions if the adapter is active.
      if (adapter != null) {
        checkedItemPositions = adapter.getCheckedItemPositions();
        // Detaches the cursor from the old adapter before dropping it. The new adapter starts
        // without a cursor until onLoadFinished delivers one.
        adapter.swapCursor(null);
        adapter = null;
      }

      // Update adapter.
      // Set adapter initial values at this location: onActivityCreated → initAdapter()
      adapter = new AlbumGridAdapter(getActivity(), null);
      adapter.setImageFetcher(mImageFetcher);
      // Lets the adapter recognise the placeholder album row; this must be set before the grid
      // binds views.
      adapter.setNewAlbumID(choiceParams.newAlbumID);
      setAdapterChoiceMode(choiceParams.choiceMode);

      // Restore checked positions.
      if (checkedItemPositions != null) {
        int index = 0;
        // Copies every stored pair, false values included, so the new adapter ends up with the
        // same map.
        while (index < checkedItemPositions.size()) {
          adapter.setItemChecked(checkedItemPositions.keyAt(index), checkedItemPositions.valueAt(index));
          index++;
        }
      }
    }

    /*
     * Update choice mode for adapter.
     */
    private void setAdapterChoiceMode(int choiceMode) {
      if (adapter != null) {
        // The adapter only knows NONE and MULTIPLE behaviour; move mode shows an unchecked grid.
        if (AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO == choiceMode) {
          choiceMode = AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_NONE;
        }

        adapter.setChoiceMode(choiceMode);
      }
    }

    /**
     * Chooses per host activity whether to show or hide the ad, based on the retained flag.
     */
    public void autoAd(Activity activity) {
      if (hideAd) {
        AdUtil.hideAd(activity);
      } else {
        AdUtil.autoAd(activity);
      }
    }

    /**
     * One-way switch for the life of this fragment: after it, autoAd always hides the ad.
     */
    public void closeAd(Activity activity) {
      hideAd = true;
      autoAd(activity);
    }

    public ImageFetcher getImageFetcher() {
      return mImageFetcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      // Runs for each host activity. initLoader reconnects to an existing loader 0 if there is
      // one, so a rotation reuses its cursor instead of starting a new load.
      Log.i(TAG, "onActivityCreated");
      super.onActivityCreated(savedInstanceState);

      // Retain instances in activity.
      setRetainInstance(true);

      // Initialize adapter.
      initAdapter();

      // Set adapter to grid view.
      GridView gridView = (GridView) getActivity().findViewById(R.id.gridViewAlbum);
      if (gridView != null) {
        gridView.setAdapter(adapter);
      }

      // Prepare the loader. Either re-connect with an existing one or start a new one.
      getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
        // The host has to implement the interface; any other host fails here with a
        // ClassCastException naming that host.
        onLoadFinishedListener = (Util.OnLoadFinishedListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnLoadFinishedListener");
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      Log.i(TAG, "onCreate()");
      super.onCreate(savedInstanceState);

      // Target pixel size for thumbnails, taken from a dimension resource and handed to the
      // fetcher.
      int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

      ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
      cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory

      // The ImageFetcher takes care of loading images into our ImageView children
      // asynchronously
      mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);
      mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
      mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      Log.i(TAG, "onCreateLoader");
      // The adapter and getCheckedAlbumIDs read these columns, "_id" in particular.
      String[] projection = {"_id", "name", "count", "cover_photo", "updated_time"};
      String selection = null;
      String[] selectionArgs = null;
      // Only move mode filters rows. Example: moving photos out of album 7 gives selectionArgs
      // {"7"}, so every album except 7 is listed. Because the query depends on the mode,
      // setChoiceMode restarts the loader when the mode changes.
      if (AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO == choiceParams.choiceMode) {
        selection = "_id<>?";
        selectionArgs = new String[]{String.valueOf(choiceParams.currentAlbumID)};
      }
      // Built with the application context, so the loader holds no reference to a host activity
      // that may be destroyed.
      return new CustomCursorLoader(getActivity().getApplicationContext(), CustomCursorLoader.CURSOR_ALBUM,
              projection, selection, selectionArgs);
    }

    @Override
    public void onDestroy() {
      Log.i(TAG, "onDestroy()");
      super.onDestroy();

      // Reached only when the fragment is really removed, since it is retained across recreation.
      mImageFetcher.closeCache();
    }

    /*
     * called when a previously created loader has finished its load.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      Log.i(TAG, "onLoadFinished");
      // Swaps rather than changes, so the LoaderManager stays in charge of closing the previous
      // cursor.
      adapter.swapCursor(data);
      if (onLoadFinishedListener != null) {
        onLoadFinishedListener.onLoadFinished();
      }
    }

    /*
     * called when the loader is being reset and thus making its data
     * unavailable. We need to remove any references to the old data.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // Drops the adapter's reference to the cursor that is going away.
      adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
      Log.i(TAG, "onPause()");
      super.onPause();
      // Clears any pause left by a fling, tells pending fetch tasks to exit early and flushes the
      // cache while the screen is not visible.
      mImageFetcher.setPauseWork(false);
      mImageFetcher.setExitTasksEarly(true);
      mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
      Log.i(TAG, "onResume()");
      super.onResume();

      mImageFetcher.setExitTasksEarly(false);

      App.initIabHelper();

      // restart an existing one
      getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Same mode: only redraws, which refreshes checkmarks. New mode: stores it, applies it to the
     * adapter and reloads, since the query depends on the mode. If the adapter does not exist yet,
     * only the stored mode changes; initAdapter and initLoader pick it up in onActivityCreated.
     */
    public void setChoiceMode(int choiceMode) {
      if (choiceMode == choiceParams.choiceMode) {
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // Update choice mode.
        choiceParams.choiceMode = choiceMode;

        // Update Adapter.
        if (adapter != null) {
          setAdapterChoiceMode(choiceMode);

          // Restart Loader.
          getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
      }
    }

  }

  /**
   * Request code for PhotoActivity, checked in onActivityResult for the "go_to_camera" result.
   */
  public static final int REQUEST_VIEW_PHOTO_LIST = 1000;
  /**
   * Permission request code used by sharing. It is kept apart from PermissionCenter's own code,
   * which the delete path uses, so onRequestPermissionsResult can tell the two apart.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE = 2;

  private static final String TAG = "AlbumActivity";

  /**
   * Assigned first thing in onCreate; every handler and listener assumes it is set.
   */
  private RetainedFragment mRetainedAlbum = null;
  private CustomSharePopupMenu mCustomSharedPopupMenu = null;
  private CustomSelectedPopupMenu mCustomSelectedPopupMenu = null;

  private void createNewAlbum() {
    // Runs only when no placeholder exists. This keeps repeated setChoiceMode(MOVEPHOTO) calls
    // from creating a second one while the retained newAlbumID is still set.
    if (-1 == mRetainedAlbum.choiceParams.newAlbumID) {
      DocumentManager documentManager = App.getDocumentManager();
      mRetainedAlbum.choiceParams.newAlbumID = documentManager.createAlbum(getResources().getString(R.string.new_document));
    }
  }

  private void deleteNewAlbum() {
    // Called from onDestroy, so a placeholder that was never chosen is removed when the screen
    // closes. Choosing it resets newAlbumID to -1 first, so an album that received photos is kept.
    if (-1 != mRetainedAlbum.choiceParams.newAlbumID) {
      DocumentManager documentManager = App.getDocumentManager();
      // No callback: it would run after this activity is gone and reset the retained fragment's mode.
      documentManager.deleteAlbums(new long[]{mRetainedAlbum.choiceParams.newAlbumID}, null);
      mRetainedAlbum.choiceParams.newAlbumID = -1;
    }
  }

  /**
   * Turns checked grid positions into album IDs by moving the cursor to each checked position.
   * Example: {0:true, 3:false, 4:true} with a checked count of 2 gives the IDs of rows 0 and 4.
   * Returns null when there is no adapter or nothing is checked.
   */
  private long[] getCheckedAlbumIDs() {
    long[] selectedAlbumIDs = null;

    if (mRetainedAlbum.adapter != null) {
      int checkedCount = mRetainedAlbum.adapter.getCheckedItemCount();
      SparseBooleanArray checkedItemPositions = mRetainedAlbum.adapter.getCheckedItemPositions();
      if (checkedCount > 0) {
        Cursor cursor = mRetainedAlbum.adapter.getCursor();
        int selectedIndex = 0;
        // Sized by the adapter's checked count; entries whose value is false are skipped below.
        selectedAlbumIDs = new long[checkedCount];
        for (int i = 0; i < checkedItemPositions.size(); i++) {
          boolean checked = checkedItemPositions.valueAt(i);
          if (checked) {
            int key = checkedItemPositions.keyAt(i);
            cursor.moveToPosition(key);
            selectedAlbumIDs[selectedIndex] = cursor.getLong(cursor.getColumnIndex("_id"));
            ++selectedIndex;
          }
        }
      }
    }

    return selectedAlbumIDs;
  }

  private void movePhotosAndFinish(long toAlbumID) {
    // Move photos.
    DocumentManager documentManager = App.getDocumentManager();
    documentManager.movePhotos(mRetainedAlbum.choiceParams.currentPhotoIDs, toAlbumID);
    // finish() only schedules the close, so the toast below still runs with this activity as its
    // context.
    finish();

    // Show MOVED message.
    int count = mRetainedAlbum.choiceParams.currentPhotoIDs.length;
    switch (count) {
      case 1:
        Toast.makeText(this, getResources().getString(R.string.page_moved_to, DocUtil.getAlbumName(toAlbumID)), Toast.LENGTH_LONG).show();
        break;
      default:
        Toast.makeText(this, getResources().getString(R.string.pages_moved_to, count, DocUtil.getAlbumName(toAlbumID)), Toast.LENGTH_LONG).show();
        break;
    }
  }

  private AdapterView.OnItemClickListener onGridViewItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d(TAG, "--> onItemClick listener...");

      // Taps are handled by the stored mode, not by the adapter's own choice mode, which is NONE
      // in move mode.
      int choiceMode = mRetainedAlbum.choiceParams.choiceMode;
      switch (choiceMode) {
        case AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE:
          // The view is toggled for immediate feedback, and the result is written to the adapter
          // so it survives view recycling and feeds the counts in updateSelection.
          Checkable checkableView = (Checkable) view;
          checkableView.toggle();
          boolean value = checkableView.isChecked();
          mRetainedAlbum.adapter.setItemChecked(position, value);
          updateSelection();
          break;
        case AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO:
          // Get document ID from cursor.
          Cursor cursor = mRetainedAlbum.adapter.getCursor();
          cursor.moveToPosition(position);
          final long toAlbumID = cursor.getLong(cursor.getColumnIndex("_id"));
          // Picking the placeholder first asks for a name. Nothing moves until the dialog is
          // confirmed; cancelling leaves the placeholder in place for another pick.
          if (toAlbumID == mRetainedAlbum.choiceParams.newAlbumID) {
            // When user choose CREATE NEW DOCUMENT first time, show RenameDialog.
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.default_album_title), Locale.US);
            String title = sdf.format(new Date());
            DialogManager.showRenameDialog(AlbumActivity.this, R.string.new_document, title, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                Dialog renameDialog = (Dialog) dialog;
                EditText editTextRename = (EditText) renameDialog.findViewById(R.id.editTextRename);
                String albumName = editTextRename.getText().toString();
                DocumentManager documentManager = App.getDocumentManager();
                documentManager.updateAlbum(mRetainedAlbum.choiceParams.newAlbumID, albumName);
                movePhotosAndFinish(mRetainedAlbum.choiceParams.newAlbumID);
                // Cleared after the move so onDestroy's deleteNewAlbum does not delete the album
                // that now holds the photos.
                mRetainedAlbum.choiceParams.newAlbumID = -1;
                dialog.dismiss();
              }
            }, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
          } else {
            // Move photos.
            movePhotosAndFinish(toAlbumID);
          }
          break;
        default:
          cursor = mRetainedAlbum.adapter.getCursor();
          cursor.moveToPosition(position);
          long albumID = cursor.getLong(cursor.getColumnIndex("_id"));
          // Opened for a result so PhotoActivity can ask, through "go_to_camera", for this screen
          // to close too.
          Intent intent = new Intent(AlbumActivity.this, PhotoActivity.class);
          intent.putExtra("_id", albumID);
          startActivityForResult(intent, REQUEST_VIEW_PHOTO_LIST);
          break;
      }
    }
  };

  private AdapterView.OnItemLongClickListener onGridViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      boolean result = false;
      // Only in browsing mode does a long press start multi-select with the pressed album checked;
      // returning true consumes it so no click follows. In the other modes it returns false and
      // the click listener handles the touch.
      if (mRetainedAlbum.choiceParams.choiceMode == AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_NONE) {
        setChoiceMode(AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE);
        Checkable checkableView = (Checkable) view;
        checkableView.toggle();
        boolean value = checkableView.isChecked();
        mRetainedAlbum.adapter.setItemChecked(position, value);
        updateSelection();
        result = true;
      }
      return result;
    }
  };

  private AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Pause fetcher to ensure smoother scrolling when flinging
      ImageFetcher imageFetcher = mRetainedAlbum.getImageFetcher();
      if (imageFetcher != null) {
        // Thumbnail loading is paused only while flinging; every other scroll state lets it
        // resume.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          imageFetcher.setPauseWork(true);
        } else {
          imageFetcher.setPauseWork(false);
        }
      }
    }
  };

  private View.OnClickListener onSelectedPopupMenuClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        // Both items change the adapter's checks, then updateSelection refreshes the label, the
        // buttons and the menu's mode.
        case R.id.menuItemSelectAll:
          mRetainedAlbum.adapter.choiceAll();
          updateSelection();
          mCustomSelectedPopupMenu.dismiss();
          break;
        case R.id.menuItemDeselectAll:
          mRetainedAlbum.adapter.clearChoices();
          updateSelection();
          mCustomSelectedPopupMenu.dismiss();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Updates the retained fragment first, which may restart the loader, and then shows the bars for
   * the mode. The bar views are looked up without null checks, so the layout must contain all
   * five.
   */
  private void setChoiceMode(int choiceMode) {
    Log.i(TAG, "setChoiceMode(" + choiceMode + ")");
    LinearLayout choiceNoneTopBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceNoneTopBar);
    LinearLayout choiceMultipleTopBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceMultipleTopBar);
    LinearLayout movePhotoTopBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceMovePhotoTopBar);
    LinearLayout choiceMultipleBottomBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceMultipleBottomBar);
    LinearLayout rateThisAppLayout = (LinearLayout) findViewById(R.id.linearLayoutRateThisApp);

    mRetainedAlbum.setChoiceMode(choiceMode);
    switch (choiceMode) {
      case AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE:
        // Leaving move mode forgets the placeholder ID.
        mRetainedAlbum.choiceParams.newAlbumID = -1;
        choiceNoneTopBar.setVisibility(View.INVISIBLE);
        movePhotoTopBar.setVisibility(View.INVISIBLE);
        choiceMultipleTopBar.setVisibility(View.VISIBLE);
        choiceMultipleBottomBar.setVisibility(View.VISIBLE);
        rateThisAppLayout.setVisibility(View.VISIBLE);
        updateSelection();
        break;
      case AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO:
        // Must run before the fragment's adapter is built, so initAdapter passes the placeholder's
        // ID to the adapter.
        createNewAlbum();
        movePhotoTopBar.setVisibility(View.VISIBLE);
        choiceNoneTopBar.setVisibility(View.INVISIBLE);
        choiceMultipleTopBar.setVisibility(View.INVISIBLE);
        choiceMultipleBottomBar.setVisibility(View.GONE);
        rateThisAppLayout.setVisibility(View.GONE);
        TextView textViewMovePhoto = (TextView) findViewById(R.id.textViewMovePhoto);
        if (textViewMovePhoto != null) {
          int c = mRetainedAlbum.choiceParams.currentPhotoIDs.length;
          // Example: one photo shows "move page to"; four photos use the plural text formatted
          // with 4.
          switch (c) {
            case 1:
              textViewMovePhoto.setText(getResources().getString(R.string.move_page_to));
              break;
            default:
              textViewMovePhoto.setText(getResources().getString(R.string.move_pages_to, c));
              break;
          }
        }
        break;
      default:
        mRetainedAlbum.choiceParams.newAlbumID = -1;
        // With no checks shown, only the select button's enabled state needs refreshing.
        updateSelector();
        choiceNoneTopBar.setVisibility(View.VISIBLE);
        choiceMultipleTopBar.setVisibility(View.INVISIBLE);
        movePhotoTopBar.setVisibility(View.INVISIBLE);
        choiceMultipleBottomBar.setVisibility(View.GONE);
        rateThisAppLayout.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void updateSelection() {
    if (mRetainedAlbum.adapter != null) {
      int totalCount = mRetainedAlbum.adapter.getCount();
      int selectedCount = mRetainedAlbum.adapter.getCheckedItemCount();

      Button buttonSelector = (Button) findViewById(R.id.buttonSelector);
      if (buttonSelector != null) {
        // Example: 0 checked shows the "select item" prompt, 1 shows the single-item text, 4 uses
        // the plural text with 4.
        switch (selectedCount) {
          case 0:
            buttonSelector.setText(getResources().getString(R.string.select_item));
            break;
          case 1:
            buttonSelector.setText(getResources().getString(R.string.one_item_selected));
            break;
          default:
            buttonSelector.setText(getResources().getString(R.string.items_selected, selectedCount));
            break;
        }
      }

      // Share and delete are enabled only while at least one album is checked.
      findViewById(R.id.imageButtonShare).setEnabled(selectedCount > 0);
      findViewById(R.id.imageButtonDelete).setEnabled(selectedCount > 0);

      // DeselectAllMode is used whenever some album is still unchecked, e.g. 3 of 5; SelectAllMode
      // only when the counts match, which includes 0 of 0.
      if (selectedCount < totalCount) {
        mCustomSelectedPopupMenu.DeselectAllMode();
      } else {
        mCustomSelectedPopupMenu.SelectAllMode();
      }
    }
  }

  private void updateSelector() {
    // Multi-select is offered only when the grid has at least one album. This runs after each load
    // and on entering browsing mode.
    boolean enabled = (mRetainedAlbum.adapter != null) && (mRetainedAlbum.adapter.getCount() > 0);
    findViewById(R.id.imageButtonSelect).setEnabled(enabled);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    IabHelper iabHelper = App.getIabHelper();
    // The billing helper gets the first chance at every result, since the purchase flow started in
    // onCloseAd returns here.
    if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
    } else if (CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF == requestCode) {
      if (mCustomSharedPopupMenu != null) {
        mCustomSharedPopupMenu.closeProgressDlg();
      }
    } else if (REQUEST_VIEW_PHOTO_LIST == requestCode) {
      if ((data != null) && (data.getExtras() != null) && data.getExtras().containsKey("go_to_camera")) {
        // Closes this screen only when the extra is present and true.
        if (data.getBooleanExtra("go_to_camera", false)) {
          finish();
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    Log.i(TAG, "onBackPressed()");
    // In multi-select, back only leaves selection. In the other modes it closes the screen, and
    // onDestroy then deletes an unused placeholder.
    if (mRetainedAlbum.choiceParams.choiceMode == AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE) {
      setChoiceMode(AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.imageButtonBack:
      case R.id.imageButtonFinish:
        finish();
        break;
      case R.id.imageButtonSelect:
        setChoiceMode(AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE);
        break;
      case R.id.imageButtonChoiceNone:
        setChoiceMode(AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
        break;
      case R.id.buttonSelector:
        mCustomSelectedPopupMenu.show(view, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
        break;
      case R.id.buttonRateThisApp:
        AppRating.rateNow(this);
        break;
      case R.id.imageButtonShare:
        // The permission is requested, but the share popup is still built and shown. If the user
        // refuses, onRequestPermissionsResult dismisses it.
        if (!PermissionCenter.isWriteStorageGranted(this)) {
          PermissionCenter.request_WriteStorage_Permissions(this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE);
        }
        long[] checkedAlbumIDs = getCheckedAlbumIDs();
        if (checkedAlbumIDs != null) {
          DocumentManager documentManager = App.getDocumentManager();
          // One SharedMedia per checked album. Each holds content URIs for the file paths stored
          // in the "uri" column, with comments kept in the same order as the images.
          ArrayList<SharedMedia> listShareMedia = new ArrayList<SharedMedia>();
          for (int i = 0; i < checkedAlbumIDs.length; i++) {
            // Get photos in album(Document).
            Cursor cursor = documentManager.getPhotos(new String[]{"_id", "album_id", "uri", "comments"}, "album_id=?", new String[]{String.valueOf(checkedAlbumIDs[i])});

            SharedMedia sharedMedia = new SharedMedia();
            sharedMedia.strAlbumName = DocUtil.getAlbumName(checkedAlbumIDs[i]);

            // Put photo urls and comments in list.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
              File fileShareImage = new File(cursor.getString(cursor.getColumnIndex("uri")));
              // Raw file paths are wrapped as content URIs under the app's FileProvider authority,
              // so receiving apps can read them.
              Uri uriShareImage = FileProvider.getUriForFile(this, "com.torletro.yousnap.fileprovider", fileShareImage);
              sharedMedia.listSharedMedia.add(uriShareImage);

              sharedMedia.listSharedComments.add(cursor.getString(cursor.getColumnIndex("comments")));
            }

            listShareMedia.add(sharedMedia);
            cursor.close();
          }

          mCustomSharedPopupMenu.setSharedMedia(listShareMedia);
          mCustomSharedPopupMenu.show(view, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
        }
        break;
      case R.id.imageButtonDelete:
        new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.confirm_delete_document)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The IDs are read when the user confirms, not when the dialog opens. Passing
                    // this activity as the callback leads to onDeleteComplete, which returns to
                    // browsing mode.
                    long[] checkedAlbumIDs = getCheckedAlbumIDs();
                    if ((checkedAlbumIDs != null) && (checkedAlbumIDs.length > 0)) {
                      if (PermissionCenter.isWriteStorageGranted(AlbumActivity.this)) {
                        DocumentManager documentManager = App.getDocumentManager();
                        documentManager.deleteAlbums(checkedAlbumIDs, AlbumActivity.this);
                      } else {
                        // Without permission, the delete is retried from
                        // onRequestPermissionsResult once the user grants it.
                        PermissionCenter.request_WriteStorage_Permissions(AlbumActivity.this);
                      }
                    }
                  }
                }).setNegativeButton(R.string.cancel, null).create().show();

        break;
      default:
        break;
    }
  }

  @Override
  public void onCloseAd() {
    Log.i(TAG, "onCloseAd()");
    // Offers an upgrade, and any dismissal of the dialog hides the ad through the retained
    // fragment. If launching the purchase fails, an error dialog names the app instead.
    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        IabHelper iabHelper = App.getIabHelper();
        try {
          // The result of this flow arrives in onActivityResult, where the billing helper is given
          // it first.
          iabHelper.launchPurchaseFlow(AlbumActivity.this, "pdf_output", 10101, onIabPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
        } catch (Exception e) {
          Resources resources = getResources();
          DialogManager.showInfoDialog(AlbumActivity.this, R.string.error, String.format(resources.getString(R.string.billing_unavailable), resources.getString(R.string.app_name)), null);
        }
        dialog.dismiss();
      }
    };
    DialogManager.showUpgradeDialog(R.layout.upgrade_dialog, this, positiveClickListener, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }, new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        if (mRetainedAlbum != null) {
          mRetainedAlbum.closeAd(AlbumActivity.this);
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.album_activity);

    // Must come first; every later step, and every listener, reads state held in the fragment.
    mRetainedAlbum = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());

    mCustomSharedPopupMenu = new CustomSharePopupMenu(this);
    mCustomSelectedPopupMenu = new CustomSelectedPopupMenu(this);
    mCustomSelectedPopupMenu.setOnClickListener(onSelectedPopupMenuClickListener);

    findViewById(R.id.imageButtonBack).setOnClickListener(this);
    findViewById(R.id.imageButtonSelect).setOnClickListener(this);
    findViewById(R.id.imageButtonChoiceNone).setOnClickListener(this);
    findViewById(R.id.imageButtonShare).setOnClickListener(this);
    findViewById(R.id.imageButtonDelete).setOnClickListener(this);
    findViewById(R.id.imageButtonFinish).setOnClickListener(this);

    // These two buttons are optional in the layout, so each is wired only when found.
    if (findViewById(R.id.buttonSelector) != null) {
      findViewById(R.id.buttonSelector).setOnClickListener(this);
    }
    if (findViewById(R.id.buttonRateThisApp) != null) {
      findViewById(R.id.buttonRateThisApp).setOnClickListener(this);
    }

    // Widget Item Access.
    GridView gridView = (GridView) findViewById(R.id.gridViewAlbum);
    if (gridView != null) {
      gridView.setOnItemClickListener(onGridViewItemClickListener);
      gridView.setOnItemLongClickListener(onGridViewItemLongClickListener);
      gridView.setOnScrollListener(onGridViewScrollListener);
    }

    // By default the retained mode is restored, so a rotation keeps multi-select. Launch extras
    // force move mode and supply the source album and the photo IDs, and they apply again after
    // recreation because the intent is unchanged.
    int choiceMode = mRetainedAlbum.choiceParams.choiceMode;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Started with extras: pick a target document for moving photos.
      choiceMode = AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO;
      mRetainedAlbum.choiceParams.currentAlbumID = extras.getLong("_id");
      mRetainedAlbum.choiceParams.currentPhotoIDs = extras.getLongArray("movephoto");
    }
    setChoiceMode(choiceMode);

    ImageUtil.setBackground(findViewById(R.id.rootView), this, getResources(), R.drawable.bg);

    // No ad is shown while the screen is being used to pick a move target.
    if (mRetainedAlbum.choiceParams.choiceMode != AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_MOVEPHOTO) {
      mRetainedAlbum.autoAd(this);
    }
  }

  @Override
  public void onDeleteComplete() {
    // Called back by deleteAlbums after the checked albums are removed; clears selection mode and
    // shows the browsing bars.
    setChoiceMode(AlbumActivity.RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
  }

  @Override
  public void onDestroy() {
    // Runs on every destruction, including recreation. In move mode the placeholder is removed
    // here, and setChoiceMode in the next onCreate creates a new one.
    deleteNewAlbum();

    mCustomSharedPopupMenu = null;
    // Listeners are cleared so the popup menu and the views no longer refer to this activity.
    mCustomSelectedPopupMenu.setOnClickListener(null);
    mCustomSelectedPopupMenu = null;

    findViewById(R.id.imageButtonBack).setOnClickListener(null);
    findViewById(R.id.imageButtonSelect).setOnClickListener(null);
    findViewById(R.id.imageButtonChoiceNone).setOnClickListener(null);
    findViewById(R.id.imageButtonShare).setOnClickListener(null);
    findViewById(R.id.imageButtonDelete).setOnClickListener(null);
    findViewById(R.id.imageButtonFinish).setOnClickListener(null);

    if (findViewById(R.id.buttonSelector) != null) {
      findViewById(R.id.buttonSelector).setOnClickListener(null);
    }
    if (findViewById(R.id.buttonRateThisApp) != null) {
      findViewById(R.id.buttonRateThisApp).setOnClickListener(null);
    }

    GridView gridView = (GridView) findViewById(R.id.gridViewAlbum);
    gridView.setOnItemClickListener(null);
    gridView.setOnItemLongClickListener(null);
    gridView.setOnScrollListener(null);

    AdUtil.destroyAd(this);

    super.onDestroy();

    // Done after super.onDestroy so the root view's drawables are released last.
    ImageUtil.unbindDrawables(findViewById(R.id.rootView));
  }

  @Override
  public void onLoadFinished() {
    // Called by the retained fragment after each cursor swap, so the select button follows the
    // current album count.
    updateSelector();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only the first result is checked, since each request here asks for the single storage
    // permission.
    boolean isPermissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE:
        if (!isPermissionGranted) {
          Toast.makeText(this, getString(R.string.storage_required_to_share_images), Toast.LENGTH_LONG).show();
          // The share popup was already shown before the answer came, so it is closed when sharing
          // cannot go ahead.
          mCustomSharedPopupMenu.dismiss();
        }
        break;

      case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
        if (isPermissionGranted) {
          DocumentManager documentManager = App.getDocumentManager();
          // The checked albums are read again here because the confirm dialog that asked for
          // permission has closed.
          long[] checkedAlbumIDs = getCheckedAlbumIDs();
          documentManager.deleteAlbums(checkedAlbumIDs, this);
        } else {
          Toast.makeText(this, getString(R.string.storage_required_to_delete_images), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
  }

  /*
   * Choose BUY Item Callback.
   */
  private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      // Shared purchase handling goes first; then the ad is shown or hidden again for this
      // activity according to the retained flag.
      IabListener.onIabPurchaseFinished(result, purchase);
      if (null != mRetainedAlbum) {
        mRetainedAlbum.autoAd(AlbumActivity.this);
      }
    }
  };

}
