/*
 * Lists the device's image folders and passes a picked one on to the import screen. onCreate
 * builds the adapter over mBuckets. It starts BrowserAsyncTask at once if storage may be written;
 * otherwise it waits until onRequestPermissionsResult reports a grant, and a refusal ends the
 * screen with RESULT_FAIL_LOAD_IMAGES. The task fills a fresh list off the UI thread and swaps it
 * into mBuckets on the UI thread, so the adapter only ever sees a complete list. mCurrentAlbumID
 * is read once from the intent and passed unchanged to each import request.
 */
package com.torletro.yousnap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.mediastore.MediaStoreLibrary;
import com.torletro.yousnap.util.permission.PermissionCenter;

import java.util.ArrayList;

/**
 * The device's image folders (MediaStore buckets), each with its cover and count, started by the
 * camera's Gallery button with extra "_id" (the current album). A picked folder opens
 * GroupPhotoImportActivity with "buckedId" and "_id"; its RESULT_OK ("_id", "importPhotos", or
 * the editor's result) is handed back to the caller.
 */
public class AlbumListActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code of the import screen; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_IMPORT_PHOTO = 1;

    /**
     * Returned when storage permission is refused, as the pickers do.
     */
    public static final int RESULT_FAIL_LOAD_IMAGES = RESULT_FIRST_USER + 1;

    /**
     * Stays -1 when the starting intent has no "_id" extra, and is passed on as is.
     */
    private long mCurrentAlbumID = -1;
    /**
     * Backing list of mAdapter. It is changed only in onPostExecute on the UI thread, always
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<ImageItem> mBuckets = new ArrayList<ImageItem>();
    private ArrayAdapter<ImageItem> mAdapter = null;
    private ImageFetcher mImageFetcher = null;
    /**
     * Kept so onDestroy can cancel a listing that is still running; null until startBrowse.
     */
    private BrowserAsyncTask mBrowserAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_list_activity);
        mCurrentAlbumID = getIntent().getLongExtra(BaseColumns._ID, -1);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fetcher is sized to the thumbnail dimension, and the default drawable shows in each
        // row until its cover loads.
        mImageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
        mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);

        mAdapter = new ArrayAdapter<ImageItem>(this, R.layout.album_list_item, mBuckets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the row view the ListView offers and inflates a new one only when none is
                // given.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.album_list_item, parent, false);
                ImageItem bucket = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(bucket.getBucket());
                ((TextView) view.findViewById(R.id.count)).setText(
                        getString(R.string.native_folder_count, bucket.getChildCount()));
                // A recycled row gets a new request for the cover of the bucket now at this
                // position.
                mImageFetcher.loadImage(bucket.getThumbnail(), (ImageView) view.findViewById(R.id.image), bucket.getOrientation());
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Without write-storage permission the list stays empty until onRequestPermissionsResult
        // answers.
        if (PermissionCenter.isWriteStorageGranted(this)) {
            startBrowse();
        } else {
            PermissionCenter.request_WriteStorage_Permissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetcher is told to stop early. cancel(false) lets a running query finish but keeps
        // onPostExecute from running, so the views of a destroyed activity are not touched.
        mImageFetcher.setExitTasksEarly(true);
        if (mBrowserAsyncTask != null) {
            mBrowserAsyncTask.cancel(false);
        }
    }

    private void startBrowse() {
        // A new task is made on each call, since an AsyncTask can be executed only once.
        mBrowserAsyncTask = new BrowserAsyncTask();
        mBrowserAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, GroupPhotoImportActivity.class);
        // The position indexes mBuckets directly; the adapter shows that same list with no extra
        // rows, so the two agree.
        intent.putExtra("buckedId", mBuckets.get(position).getId());
        intent.putExtra(BaseColumns._ID, mCurrentAlbumID);
        startActivityForResult(intent, REQUEST_IMPORT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's photos, or the editor's result after a single import, go back to the
        // camera; a cancelled picker leaves the folder list open.
        if (requestCode == REQUEST_IMPORT_PHOTO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first for every code, and only the storage code from PermissionCenter starts
        // the listing or ends the screen. An empty grantResults, as from an interrupted request,
        // counts as a refusal.
        if (requestCode == PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBrowse();
            } else {
                setResult(RESULT_FAIL_LOAD_IMAGES);
                finish();
            }
        }
    }

    /**
     * Lists the buckets off the UI thread and shows them when done.
     */
    private class BrowserAsyncTask extends AsyncTask<Void, Void, ArrayList<ImageItem>> {
        @Override
        protected ArrayList<ImageItem> doInBackground(Void... params) {
            ArrayList<ImageItem> buckets = new ArrayList<ImageItem>();
            // The listing fills the passed list in place, and the filled list is then handed to
            // onPostExecute.
            new MediaStoreLibrary(AlbumListActivity.this).browser(0, buckets);
            return buckets;
        }

        @Override
        protected void onPostExecute(ArrayList<ImageItem> buckets) {
            mBuckets.clear();
            mBuckets.addAll(buckets);
            mAdapter.notifyDataSetChanged();
            // The empty view shows only when no folder was found, and is hidden again after a
            // later non-empty listing.
            findViewById(R.id.empty).setVisibility(buckets.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
