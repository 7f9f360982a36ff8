/*
 * Records the outcome of billing setup on BillingManager, then requests any sku list that arrived
 * before billing was available.
 */
package com.b.billing;

import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;

/**
 * Marks billing initialized and available on success; a sku list that requestBillingInfo kept
 * while billing was unavailable is requested now.
 */
class SetupListener implements IabHelper.OnIabSetupFinishedListener {
	final BillingManager manager;
	SetupListener(BillingManager manager) {
		this.manager = manager;
	}
	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.Info("onIabSetupFinished " + result);
		// Setup has finished even when it failed; only available carries the outcome.
		manager.initialized = true;
		manager.available = result.isSuccess();
		if (manager.available && manager.pendingSkus != null) {
			String[] keys = manager.pendingSkus;
			// Cleared before the request, so the kept list is sent once and is not kept again.
			manager.pendingSkus = null;
			manager.requestBillingInfo(keys);
		}
	}
}
