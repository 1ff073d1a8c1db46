/*
 * Opens this app's store page, building both addresses from the package name.
 */
package com.torletro.yousnap.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppRating {
	private static final String marketUri = "market://details?id=";
	private static final String storeUri = "http://play.google.com/store/apps/details?id=";
	
	private AppRating() {}
	
	private static Uri getMarketUri(Context context) {
		return Uri.parse(marketUri + context.getPackageName());
	}
	
	public static Uri getStoreUri(Context context) {
		return Uri.parse(storeUri + context.getPackageName());
	}
	
	/**
	 * The market: link is tried first; if no activity handles it, the web address is opened
	 * instead, and a failure there is not caught.
	 */
	public static void rateNow(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, getMarketUri(context)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, getStoreUri(context)));
		}
	}
}
