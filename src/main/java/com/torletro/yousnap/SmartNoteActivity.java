/*
 * Hosts the smart-note fragment and forwards back presses, activity results and finish to it. It
 * starts and stops the Flurry and UMA sessions with the visible lifecycle. When an ad closes, it
 * offers an upgrade dialog whose purchase flow runs through the shared IabHelper. A finished
 * purchase is passed to IabListener, and the fragment is then asked to rerun its ad logic. finish
 * returns the fragment's album ID as the result extra.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.torletro.uma.UMA;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.AppContextProvider;
import com.torletro.yousnap.util.FlurryUtil;
import com.torletro.yousnap.util.Util;

/**
 * 
 *	The assemble activity that is responsible for providing the base of screen area
 */
public class SmartNoteActivity extends FragmentActivity implements AdUtil.OnCloseAdListener{
	private static final String TAG = "SmartNoteActivity";
	/**
	 * Reports the purchase result to IabListener first and only then lets the fragment rerun its
	 * ad handling. The null check covers a fragment that is not attached.
	 */
	private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			IabListener.onIabPurchaseFinished(result, purchase);
			final SmartNoteFragment snf = (SmartNoteFragment)getSupportFragmentManager().findFragmentById(R.id.smartNoteFragment);
			if(snf != null)
				snf.autoAd(SmartNoteActivity.this);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Set up the ContentView
		setContentView(R.layout.smart_note_activity);

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtil.onStartSession(this);
		UMA.onStart();
	}
	
	@Override
	protected void onStop() {
		// Sessions end in the reverse order of onStart, and both end before the superclass stops.
		UMA.onStop();
		FlurryUtil.onEndSession(this);
		super.onStop();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // make sure the IabHelper is available again
        AppContextProvider.touchIabHelper();
    }
	
	@Override
	public void finish() {
		// Assumes the layout's fragment is present. Its album ID is returned under the MediaStore
		// _ID key with RESULT_OK.
		final SmartNoteFragment snf = (SmartNoteFragment)getSupportFragmentManager().findFragmentById(R.id.smartNoteFragment);
		
		Intent data = new Intent();
		data.putExtra(MediaStore.MediaColumns._ID, snf.getAlbumID());
		setResult(Activity.RESULT_OK, data);
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		final SmartNoteFragment snf = (SmartNoteFragment)getSupportFragmentManager().findFragmentById(R.id.smartNoteFragment);
		// The back press is delegated entirely and the superclass is not called, so the activity
		// closes only if the fragment closes it.
		snf.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int request_code, int result_code, Intent data) {
		final IabHelper iabHelper = AppContextProvider.getIabHelper();
		final SmartNoteFragment snf = (SmartNoteFragment)getSupportFragmentManager().findFragmentById(R.id.smartNoteFragment);
		// Billing gets the first chance to claim a result, then the fragment; only unclaimed
		// results reach the superclass.
		if (iabHelper.handleActivityResult(request_code, result_code, data)) {
			Util.Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		else if(snf.handleActivityResult(request_code, result_code, data)) {
			Util.Log.d(TAG, "onActivityResult handled by SmartNoteFragment.");
		}
		else {
			super.onActivityResult(request_code, result_code, data);
		}
	}
	
	@Override
	public void onCloseAd() {
		Util.Log.i(TAG, "onCloseAd()");
		
		Util.showUpgradeDialog(R.layout.upgrade_dialog,
				this,
				// Upgrade-Click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final IabHelper iabHelper = AppContextProvider.getIabHelper();
						try {								
							// Request code 10101 is how the result is routed back through
							// onActivityResult, where iabHelper.handleActivityResult claims it.
							// The last argument is passed as the developer payload.
							iabHelper.launchPurchaseFlow(
									SmartNoteActivity.this,
									"pdf_output",
									10101,
									onIabPurchaseFinishedListener, 
									"HoWcOmeThIsPrOdUcTiSsObEaUtIfUl");
						} catch (Exception e) {
							// Any exception while launching shows the billing-unavailable message,
							// with the app name substituted into it.
							Util.showInfoDialog(
									SmartNoteActivity.this,
									R.string.error,
									String.format(
											getResources().getString(R.string.billing_unavailable), 
											getResources().getString(R.string.app_name)),
									null);
						} 
						// Dismisses the dialog whether or not the launch succeeded, which also
						// triggers the dismiss listener below.
						dialog.dismiss();
					}
				}, 
				// Cancel-Click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				},
				// Dismiss
				new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dia) {
						final SmartNoteFragment snf = (SmartNoteFragment)getSupportFragmentManager().findFragmentById(R.id.smartNoteFragment);
						if(snf!=null)
							snf.closeAd(SmartNoteActivity.this);
					}
				});
	}
}
