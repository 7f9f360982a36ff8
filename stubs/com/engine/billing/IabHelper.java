package com.engine.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.engine.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing client (billing service, not rebuilt). Setup succeeds, nothing
 * is owned, no sku has details and a purchase flow fails (unpaid). Only a test's own calls to the
 * static store methods add owned purchases, sku details or a paid purchase, or make queries fail.
 * Listeners are answered asynchronously on the main looper. A helper whose setup has not finished
 * refuses lookups and purchases, as the real client does.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private static final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    private static final Map<String, Purchase> paid = new HashMap<String, Purchase>();
    private static boolean queriesFail = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test store: the sku is owned until consumed. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    /** Test store: the sku has details. */
    public static synchronized void addSkuDetails(SkuDetails skuDetails) {
        details.put(skuDetails.getSku(), skuDetails);
    }

    /** Test store: the next purchase flow of the sku is paid with this purchase. */
    public static synchronized void payNextPurchase(Purchase purchase) {
        paid.put(purchase.getSku(), purchase);
    }

    /** Test store: inventory queries fail while set. */
    public static synchronized void failQueries(boolean fail) {
        queriesFail = fail;
    }

    /** Test store: back to nothing owned, no details, unpaid. */
    public static synchronized void clearStore() {
        owned.clear();
        details.clear();
        paid.clear();
        queriesFail = false;
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Log.Info("IabHelper.queryInventoryAsync " + (moreSkus == null ? 0 : moreSkus.size()) + " skus");
        handler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                synchronized (IabHelper.class) {
                    result = new IabResult(queriesFail ? IabResult.ERROR : IabResult.OK, queriesFail ? "Query failed." : "Inventory refreshed.");
                    inventory.purchases.putAll(owned);
                    if (querySkuDetails && moreSkus != null) {
                        for (String sku : moreSkus) {
                            if (details.containsKey(sku)) {
                                inventory.skuDetails.put(sku, details.get(sku));
                            }
                        }
                    }
                }
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * A real billing client opens the store's purchase screen from the activity and reports
     * through handleActivityResult; here activity, requestCode and extraData are ignored and the
     * listener is answered from the looper.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        handler.post(new Runnable() {
            public void run() {
                Purchase purchase;
                synchronized (IabHelper.class) {
                    purchase = paid.remove(sku);
                    if (purchase != null) {
                        owned.put(sku, purchase);
                    }
                }
                listener.onIabPurchaseFinished(purchase != null ? new IabResult(IabResult.OK, "Success")
                        : new IabResult(IabResult.ERROR, "Purchase not paid."), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, consume(purchase));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up: can't " + operation);
        }
    }

    private static synchronized IabResult consume(Purchase purchase) {
        Log.Info("IabHelper.consume " + purchase.getSku());
        return owned.remove(purchase.getSku()) != null ? new IabResult(IabResult.OK, "Consumed.")
                : new IabResult(IabResult.ERROR, "Item not owned.");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, whereas a real client handles the result of its own purchase request.
        return false;
    }

    public void dispose() {
        // Only pending callbacks are dropped; setupDone stays true, so calls are still taken,
        // unlike a disposed real client.
        handler.removeCallbacksAndMessages(null);
    }
}
