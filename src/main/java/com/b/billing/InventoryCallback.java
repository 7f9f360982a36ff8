package com.b.billing;

import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Inventory;

class InventoryCallback implements IabHelper.QueryInventoryFinishedListener {
	final BillingManager manager;
	InventoryCallback(BillingManager manager) {
		this.manager = manager;
	}
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		Log.Info("onQueryInventoryFinished " + result);

		// Only a successful query goes on to consume owned items and look up prices; a failure
		// reports nothing and ends the lookup, so a later request can run.
		if (result.isSuccess()) {
			manager.consumeOwnedPurchases(inv);
		} else {
			manager.clearSkuState();
		}
		
	  }
}
