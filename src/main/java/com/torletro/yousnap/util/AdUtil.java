/*
 * Static helpers that drive an activity's banner area and its interstitial ads. A shared static
 * list of InterstitialAdRule objects is filled by addAdRule and emptied by clearAdRule, and
 * showInterstitialAdIfNeed uses it to decide whether to request an interstitial. hideAd and showAd
 * look up R.id.adView and R.id.customAdView in the activity and do nothing when either view is
 * missing. The activity passed to showAd must implement OnCloseAdListener, and the one passed to
 * showInterstitialAdIfNeed must implement OnInterstitialAdListener.
 */
package com.torletro.yousnap.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.PinkiePie;
import com.torletro.yousnap.R;
import com.torletro.yousnap.view.CustomAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AdUtil {
	/**
	 * Static, so every caller shares the same rules until clearAdRule runs; they are checked in
	 * insertion order.
	 */
	private static ArrayList<InterstitialAdRule> rules = new ArrayList<InterstitialAdRule>();
	
	private AdUtil() {}
	
	public static void addAdRule(InterstitialAdRule rule) {
		rules.add(rule);
	}
	
	/**
	 * Pro users get the ad area collapsed through hideAd; everyone else goes on to
	 * PinkiePie.DianePie().
	 */
	public static void autoAd(Activity activity) {
		if (IabUtil.isPro()) {
			AdUtil.hideAd(activity);
		} else {
			PinkiePie.DianePie();
		}
	}
	
	public static void clearAdRule() {
		rules.clear();
	}
	
	public static void destroyAd(Activity activity) {
	}
	
	private static Object getDeviceIdForAds(Activity activity) {
		String deviceIdForAndroid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceIdForAds;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(deviceIdForAndroid.getBytes(), 0, deviceIdForAndroid.length());
			byte[] md5data = digest.digest();
			deviceIdForAds = String.format("%032X", new BigInteger(1, md5data));
		} catch (NoSuchAlgorithmException e) {
			deviceIdForAds = deviceIdForAndroid.substring(0, 32);
		}
		return deviceIdForAds;
	}
	
	public static void hideAd(Activity activity) {
		final View customAdView = activity.findViewById(R.id.customAdView);
		final AdView adView = (AdView)activity.findViewById(R.id.adView);
		
		// If either view is absent from the layout, nothing is changed.
		if (adView == null || customAdView == null) return;
		
		// runOnUiThread lets this be called from any thread, since view changes must happen on the
		// main thread.
		activity.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				adView.setEnabled(false);
				customAdView.setVisibility(View.GONE);
			}
		});
	}
	
	public static void init(Context context) {
		MobileAds.initialize(context, "Deleted By AllInOne");
	}
	
	public static void showAd(Activity activity) {
		// With no network the method returns before touching any view.
		if (!Util.isOnline()) return;
		
		final CustomAdView customAdView = (CustomAdView)activity.findViewById(R.id.customAdView);
		final AdView adView = (AdView)activity.findViewById(R.id.adView);
		
		if (adView == null || customAdView == null) return;
		
		// This cast throws ClassCastException unless the activity implements OnCloseAdListener.
		customAdView.setOnCloseAdListener((OnCloseAdListener)activity);
		
		// The container becomes visible only once an ad loads; a failed load disables the AdView
		// and sets the container to GONE, so it takes no layout space.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setEnabled(false);
				customAdView.setVisibility(View.GONE);
			}
			
			@Override
			public void onAdLoaded() {
				adView.setEnabled(true);
				customAdView.setVisibility(View.VISIBLE);
			}
		});
		
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		PinkiePie.DianePie();
	}
	
	private static void showInterstitialAd(Activity activity) {
		final InterstitialAd interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(activity.getString(R.string.AdUnitID_AdMob));
		
		// The activity must implement OnInterstitialAdListener. onLoadingInterstitialAd fires
		// first, and the ad callbacks below later send onLoadedInterstitialAd or
		// onCloseInterstitialAd.
		final OnInterstitialAdListener listener = (OnInterstitialAdListener)activity;
		listener.onLoadingInterstitialAd();
		
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		PinkiePie.DianePie();
		
		// A load failure reports onCloseInterstitialAd just as a dismissal does, so the activity
		// gets the same closing callback whether or not an ad appeared.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				listener.onCloseInterstitialAd();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				listener.onCloseInterstitialAd();
			}
			
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
			
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				listener.onLoadedInterstitialAd();
				if (interstitialAd.isLoaded()) {
					PinkiePie.DianePie();
				}
			}
		});
	}
	
	/**
	 * Stops at the first rule whose isRuleSatisfied returns true: with rules [false, true, x], x
	 * is never asked and true is returned. With no rules, or none satisfied, no ad is requested
	 * and false is returned.
	 */
	public static boolean showInterstitialAdIfNeed(Activity activity) {
		boolean isShowInterstitialAd = false;
		
		for (InterstitialAdRule rule : rules) {
			if (rule.isRuleSatisfied()) {
				isShowInterstitialAd = true;
				break;
			}
		}
		
		if (isShowInterstitialAd) {
			showInterstitialAd(activity);
		}
		
		return isShowInterstitialAd;
	}
	
	public interface OnCloseAdListener {
		public void onCloseAd();
	}
	
	public interface OnInterstitialAdListener {
		public void onCloseInterstitialAd();
		public void onLoadedInterstitialAd();
		public void onLoadingInterstitialAd();
	}
	
	/**
	 * Subclasses supply the condition that showInterstitialAdIfNeed polls, and they can use the
	 * shared KEY_AD_RULE_PREFERENCE key.
	 */
	public static abstract class InterstitialAdRule {
		protected static final String KEY_AD_RULE_PREFERENCE = "InterstitialAdRule";
		
		public abstract boolean isRuleSatisfied();
		public abstract void moveToNextState();
	}
}
