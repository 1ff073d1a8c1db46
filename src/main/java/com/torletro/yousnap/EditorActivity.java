/*
 * Hosts the editor screen and passes most of its work to the EditorFragment in its layout.
 * Activity results go first to the shared in-app billing helper, then to the fragment, and only
 * then to the base class. When an ad is closed it offers an upgrade purchase in a dialog. However
 * that dialog ends, the fragment is told to close the ad. A finished purchase is passed to
 * IabListener before the fragment re-evaluates its ads.
 */
package com.torletro.yousnap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.DialogManager;

public class EditorActivity extends BaseFragmentActivity
    implements AdUtil.OnCloseAdListener, AdUtil.OnInterstitialAdListener {

    private static final String TAG = "EditorActivity";

    /**
     * Finds the fragment declared in the layout set in onCreate, so callers must run after
     * setContentView.
     */
    private EditorFragment getEditorFragment() {
        return (EditorFragment) findFragmentById_Support(R.id.editorFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper iabHelper = App.getIabHelper();
        // The billing helper gets the first chance because purchase flows started below report
        // back through this callback, with request code 10101.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Handled by the in-app billing helper
        } else if (getEditorFragment().handleActivityResult(requestCode, resultCode, data)) {
            // Handled by EditorFragment
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the fragment alone; the activity's default back behaviour is never
        // invoked here.
        getEditorFragment().onBackPressed();
    }

    @Override
    public void onCloseAd() {
        // Ask user whether to buy upgrade or not.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                IabHelper iabHelper = App.getIabHelper();
                String developerPayload = "HoWcOmeThIsPrOdUcTiSsObEaUtIfUl";
                try {
                    // Starts the purchase of the "pdf_output" product; any exception, such as
                    // billing not being set up, is shown as a billing-unavailable message naming
                    // the app.
                    iabHelper.launchPurchaseFlow(EditorActivity.this, "pdf_output", 10101, onIabPurchaseFinishedListener, developerPayload);
                } catch (Exception e) {
                    DialogManager.showInfoDialog(EditorActivity.this, R.string.error, String.format(getResources().getString(R.string.billing_unavailable),
                            getResources().getString(R.string.app_name)), null);
                }
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        };

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                EditorFragment editorFragment = getEditorFragment();
                if (editorFragment != null) {
                    editorFragment.closeAd(EditorActivity.this);
                }
            }
        };

        DialogManager.showUpgradeDialog(R.layout.upgrade_dialog, EditorActivity.this, positiveListener, negativeListener, onDismissListener);
    }

    /**
     * Runs once the billing flow started in onCloseAd finishes, whatever its outcome; IabListener
     * handles the result before autoAd refreshes the ads.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Pass the purchase result on to IabListener
            IabListener.onIabPurchaseFinished(result, info);

            // Then let EditorFragment update its ads
            EditorFragment editorFragment = getEditorFragment();
            if (editorFragment != null) {
                editorFragment.autoAd(EditorActivity.this);
            }
        }
    };

    @Override
    public void onCloseInterstitialAd() {
        getEditorFragment().onCloseInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
    }

    @Override
    public void onLoadedInterstitialAd() {
        getEditorFragment().onLoadedInterstitialAd();
    }

    @Override
    public void onLoadingInterstitialAd() {
        getEditorFragment().onLoadingInterstitialAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, before the user can reach the upgrade dialog again.
        App.initIabHelper();
    }
}
