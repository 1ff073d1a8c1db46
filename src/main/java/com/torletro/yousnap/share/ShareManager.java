/*
 * Abstract contract for a share service. It covers login state, login and logout, and starting,
 * checking and cancelling an upload of URIs with a description.
 */
package com.torletro.yousnap.share;

import android.net.Uri;

import java.util.ArrayList;

public abstract class ShareManager {

    public abstract void isLogin();

    public abstract void login();
	
	public abstract void logout();
	
	public abstract void startUpload(ArrayList<Uri> uriList, String description);

    public abstract void isUploading();

	public abstract void cancelUpload();

    public abstract void uploadCallback();
	
}
