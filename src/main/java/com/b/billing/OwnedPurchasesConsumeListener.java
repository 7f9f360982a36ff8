/*
 * Consumes the items the player owns, then starts the price lookup with its first batch.
 */
package com.b.billing;

import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Purchase;

import java.util.List;

/**
 * Once the owned items are consumed, the price lookup starts with its first batch.
 */
class OwnedPurchasesConsumeListener implements IabHelper.OnConsumeMultiFinishedListener {
	final BillingManager manager;
	OwnedPurchasesConsumeListener(BillingManager manager) {
		this.manager = manager;
	}
	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		// Each result is only logged; the lookup below runs whether or not any consume succeeded.
		Log.Info("onConsumeMultiFinished " + results);
		// Asks BillingManager for the first batch: start index 0, count 15.
		manager.queryInventoryRange(0, 15);
	}
}
