/*
 * Shows the images passed in EXTRA_STREAM as thumbnails with an editable caption, and posts them
 * through FacebookShareManager when the post button is pressed while online. Each lifecycle step
 * is forwarded to Facebook's UiLifecycleHelper, so session and dialog results reach the share
 * manager's callbacks. A retained, view-less fragment found by tag owns the ImageFetcher and the
 * list adapter. The thumbnail cache therefore lives across configuration changes and is paused,
 * flushed and closed with that fragment's lifecycle.
 */
package com.torletro.yousnap.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.share.facebook.FacebookShareManager;
import com.torletro.yousnap.util.Util;
import com.facebook.AppEventsLogger;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;

public class ShareActivity extends FragmentActivity {

	private final String TAG = "ShareActivity";
	
	private RetainedFragment mRetainedShareActivity;
	private FacebookShareManager mFacebookSDKShare;
	private ArrayList<Uri> mUriList;
	private EditText mEditText;
	private ImageButton mBackButton;
	private ImageButton mPostPhotoButton;
	private UiLifecycleHelper uiHelper;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // get share image list from intent
        Intent intent = getIntent();
		// The same list object goes both to the retained fragment for display and to startUpload
		// for posting.
		mUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		// activity fragment init
		mRetainedShareActivity = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());
		// A fragment found by tag from an earlier instance has its list replaced by this intent's
		// list.
		mRetainedShareActivity.setUriList(mUriList);
		
        // facebook share init
        mFacebookSDKShare = FacebookShareManager.newInstance(this);
 
        // The helper must receive onCreate with the saved state so that an existing Facebook
        // session can be restored.
        uiHelper = new UiLifecycleHelper(this, mFacebookSDKShare.mSessionStatusCallback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        // UI back button init
        mBackButton = (ImageButton) findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        // UI post photo button init
        mPostPhotoButton = (ImageButton) findViewById(R.id.postPhotoButton);
        mPostPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
		        // Offline, an error dialog replaces the upload. Online, the caption is read from
		        // the edit text at click time.
		        if (!Util.isOnline())
		            Util.showInfoDialog(ShareActivity.this, R.string.error, R.string.network_check, null);
		        else {
		            mFacebookSDKShare.startUpload(mUriList, mEditText.getText().toString());
                }
            }
        });
        
        // The app name has its spaces removed before formatting; for example, "My App" becomes
        // "MyApp".
        String shareTitle = String.format(getString(R.string.share_title), getString(R.string.company_name), getString(R.string.app_name).replace(" ", ""));
        mEditText = (EditText) findViewById(R.id.edit_text);
        // The leading newline leaves an empty first line above the generated title for the user's
        // own text.
        mEditText.setText("\n" + shareTitle);
        
        // Forces the soft keyboard up as the screen opens, both through the window's input mode
        // and by asking the input method manager to show it for the caption field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

	@Override
    protected void onResume() {
		Util.Log.d(TAG, "onResume");
		super.onResume();
        uiHelper.onResume();
        AppEventsLogger.activateApp(this);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Util.Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook results are handled after the superclass, with the share manager's dialog
		// callback.
		uiHelper.onActivityResult(requestCode, resultCode, data, mFacebookSDKShare.mDialogCallback);
	}

	@Override
	protected void onDestroy() {
		Util.Log.d(TAG, "onDestroy");
		super.onDestroy();
		// After the helper is destroyed, the references are dropped and a garbage collection is
		// requested.
		uiHelper.onDestroy();
		
		// clean up
        mEditText = null;
        mBackButton = null;
        mPostPhotoButton = null;
        mUriList = null;
        uiHelper = null;
        mFacebookSDKShare = null;
        System.gc();
	}

	@Override
	protected void onPause() {
		Util.Log.d(TAG, "onPause");
		super.onPause();
		uiHelper.onPause();
	}
	
	/**
	 * Holds the thumbnail loader and adapter outside the activity's view hierarchy. It is added
	 * without a view under TAG and is retained across configuration changes once onActivityCreated
	 * has run.
	 */
	public static class RetainedFragment extends Fragment
	{
		private static final String IMAGE_CACHE_DIR = "thumbs";
		private static final String TAG = "RetainedShareActivity";

        private ArrayList<Uri> mUriList = null;
    	private ImageFetcher mImageFetcher = null;
    	private ShareAdapter mAdapter = null;
    	private AdapterView<ListAdapter> mListView = null;
    	
	    /**
	     * Empty constructor as per the Fragment documentation
	     */
	    public RetainedFragment() {
	    }
	     
	    public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {
	    	// The lookup by TAG makes at most one instance per fragment manager.
	    	// commitAllowingStateLoss lets the add go through even after the activity has saved
	    	// its state.
	    	RetainedFragment retainedFragment = (RetainedFragment) fm.findFragmentByTag(TAG);
	    	if (retainedFragment == null) {
	    		retainedFragment = new RetainedFragment();
	    		fm.beginTransaction().add(retainedFragment, TAG).commitAllowingStateLoss();
	    	}
	    	
	    	return retainedFragment;
	    }
	    
	    public void setUriList(ArrayList<Uri> uriList) {
	    	mUriList = uriList;
	    }
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			Util.Log.i(TAG, "onCreate()");
			super.onCreate(savedInstanceState);
			
			// The thumbnail edge length in pixels comes from the dimension resource and is passed
			// to the ImageFetcher.
			int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
			
			// Initialize ImageCache
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of this app's available memory
						
			// Initialize ImageFetcher
			mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
			// The image cache is registered through the activity's fragment manager, using the
			// "thumbs" cache directory.
			mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
			// Lets background loads run normally; onDestroy sets this back to true.
			mImageFetcher.setExitTasksEarly(false);
			
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Util.Log.i(TAG, "onActivityCreated");
			super.onActivityCreated(savedInstanceState);
			
			// Because the instance is retained, onCreate and the fetcher run once, while this
			// method runs for every new activity and rebuilds the adapter for it.
			setRetainInstance(true);
			
			// adapter and view init
			initAdapter();
			// The list view belongs to the activity's layout, not to this fragment, which has no
			// view.
			mListView = (AdapterView<ListAdapter>) getActivity().findViewById(R.id.shareImageThumbs);
			mListView.setAdapter(mAdapter);
		}
		
		private void initAdapter() {
			mAdapter = new ShareAdapter(getActivity(), R.layout.share_listitem, mUriList);
			mAdapter.setImageFetcher(mImageFetcher);
		}
		
		@Override
		public void onResume() {
			Util.Log.i(TAG, "onResume()");
			super.onResume();
			// Image loading resumes only while the fragment is resumed.
			mImageFetcher.setPauseWork(false);
		}
		
		@Override
		public void onPause() {
			Util.Log.i(TAG, "onPause()");
			super.onPause();
			// Pausing stops loads and flushes the cache so that cached thumbnails are written out.
			mImageFetcher.setPauseWork(true);
			mImageFetcher.flushCache();
		}

		@Override
		public void onDestroy() {
			Util.Log.i(TAG, "onDestroy()");
			super.onDestroy();
			// Pending tasks are told to exit early before the cache is closed.
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.closeCache();
		}
	}
}
