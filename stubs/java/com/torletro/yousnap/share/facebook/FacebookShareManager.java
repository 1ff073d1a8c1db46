package com.torletro.yousnap.share.facebook;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.torletro.yousnap.R;
import com.torletro.yousnap.share.ShareManager;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook photo upload behind ShareActivity. Facebook is a sign-in and share
 * service that is not rebuilt here: this class logs in to nothing and posts nothing; startUpload
 * only tells the user so.
 */
public class FacebookShareManager extends ShareManager {
    private final Activity mActivity;

    public final Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, Exception exception) {
        }
    };

    public final FacebookDialog.Callback mDialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onComplete(boolean posted) {
        }
    };

    private FacebookShareManager(Activity activity) {
        mActivity = activity;
    }

    public static FacebookShareManager newInstance(Activity activity) {
        return new FacebookShareManager(activity);
    }

    @Override
    public void isLogin() {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void startUpload(ArrayList<Uri> uriList, String description) {
        Toast.makeText(mActivity, R.string.facebook_not_available, Toast.LENGTH_LONG).show();
    }

    @Override
    public void isUploading() {
    }

    @Override
    public void cancelUpload() {
    }

    @Override
    public void uploadCallback() {
    }
}
