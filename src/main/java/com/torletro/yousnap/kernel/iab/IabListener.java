/*
 * Handles Google Play in-app billing callbacks and records whether the premium product is owned.
 * When setup succeeds, it starts an async inventory query for the premium product. The inventory,
 * consume and purchase handlers then update the saved ownership flag through IabUtil.saveSku, but
 * only after a payload match. These three handlers return early when App.getIabHelper() is null.
 * Failures are only logged through complain and change no saved state.
 */
package com.torletro.yousnap.kernel.iab;

import android.util.Log;

import com.torletro.yousnap.App;
import com.torletro.yousnap.util.IabUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IabListener {

    private static final String TAG = "IabListener";
    private static final String IabEvent = "evt_iap";

    static void complain(String message) {
        Log.e(TAG, "**** Iab Error: " + message);
    }

    /**
     * The match is exact and case-sensitive; any other payload makes the purchase count as not
     * authentic.
     */
    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(IabConstants.payload);
    }

    public static IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "Setup finished.");

            if (!result.isSuccess()) {
                // There was a problem.
                complain("Problem setting up in-app billing: " + result);
                return;
            }

            IabHelper iabHelper = App.getIabHelper();
            if (iabHelper != null) {
                // IAB is set up. Now get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(IabConstants.SKU_PREMIUM);
                // true asks for product details too, so the inventory callback can store price and
                // currency.
                iabHelper.queryInventoryAsync(true, skuList, onIabGotInventoryListener);
            }
        }
    };

    public static IabHelper.QueryInventoryFinishedListener onIabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (App.getIabHelper() == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(IabConstants.SKU_PREMIUM);
            // Premium only when a purchase exists and its payload matches; otherwise false is
            // saved, overwriting any earlier true.
            boolean mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            IabUtil.saveSku(IabConstants.SKU_PREMIUM, mIsPremium);

            Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            // Price, currency and numeric price are stored only when the query returned details
            // for the product.
            if (inventory.hasDetails(IabConstants.SKU_PREMIUM)) {
                SkuDetails skuDetails = inventory.getSkuDetails(IabConstants.SKU_PREMIUM);
                IabUtil.setPrice(IabConstants.SKU_PREMIUM, skuDetails.getPrice());
                IabUtil.setCurrency(IabConstants.SKU_PREMIUM, skuDetails.getCurrency());
                IabUtil.setPriceDouble(IabConstants.SKU_PREMIUM, skuDetails.getDPrice());

                Log.d(TAG, skuDetails.getTitle() + ", " + skuDetails.getPrice());
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Called after a purchase is consumed. The checks run in order: helper present, result
     * successful, payload matching. Only then is ownership cleared.
     */
    public static void onIabConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // if we were disposed of in the meantime, quit.
        if (App.getIabHelper() == null) return;

        if (result.isFailure()) {
            complain("Error consuming: " + result);
            return;
        }
        if (!verifyDeveloperPayload(purchase)) {
            complain("Error consuming. Authenticity verification failed.");
            return;
        }

        Log.d(TAG, "Consume successful.");

        if (purchase.getSku().equals(IabConstants.SKU_PREMIUM)) {
            // Successfully consumed, reset.
            Log.d(TAG, "Consumption is premium upgrade.");
            // A consumed purchase is no longer owned, so the saved flag is cleared and the product
            // can be bought again.
            IabUtil.saveSku(IabConstants.SKU_PREMIUM, false);
        }

        Log.d(TAG, "End consumption flow.");
    }

    /**
     * Called when a purchase flow ends. The same helper, result and payload checks as consumption
     * must pass before premium is saved as owned.
     */
    public static void onIabPurchaseFinished(IabResult result, Purchase info) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

        // if we were disposed of in the meantime, quit.
        if (App.getIabHelper() == null) return;

        if (result.isFailure()) {
            complain("Error purchasing: " + result);
            return;
        }
        if (!verifyDeveloperPayload(info)) {
            complain("Error purchasing. Authenticity verification failed.");
            return;
        }

        Log.d(TAG, "Purchase successful.");

        if (info.getSku().equals(IabConstants.SKU_PREMIUM)) {
            // bought the premium upgrade!
            Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
            IabUtil.saveSku(IabConstants.SKU_PREMIUM, true);

            // The map is keyed by the product ID and holds the currency saved earlier by the
            // inventory callback; here it is only logged.
            Map<String, String> mapParam = new HashMap<String, String>();
            mapParam.put(IabConstants.SKU_PREMIUM, IabUtil.getCurrency(IabConstants.SKU_PREMIUM));

            Log.d(TAG, "purchase map: " + mapParam);
            Log.d(TAG, "purchasing price: " + IabUtil.getPriceDouble(IabConstants.SKU_PREMIUM));
        }
    }
}
