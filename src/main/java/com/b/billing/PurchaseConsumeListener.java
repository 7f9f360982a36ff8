/*
 * After a paid purchase is consumed, clears BillingManager's pending flag so the next purchase can
 * start.
 */
package com.b.billing;

import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Purchase;

/**
 * Once a paid purchase is consumed, a new purchase may start.
 */
class PurchaseConsumeListener implements IabHelper.OnConsumeFinishedListener {
	final PurchaseListener listener;
	PurchaseConsumeListener(PurchaseListener listener) {
		this.listener = listener;
	}
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// Reads purchase.getSku(), so a null purchase would throw here.
		Log.Info("onConsumeFinished " + result + " Item: " + purchase.getSku());
		// Cleared on failure too, so a failed consume never blocks later purchases.
		listener.manager.purchasePending = false;
	}
}
