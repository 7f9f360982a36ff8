/*
 * Fills the manager's price, currency and real-price arrays for one batch of SKUs. It then either
 * queries the next batch through queryInventoryRange or, after the last batch, sends all arrays to
 * native code and clears the SKU state.
 */
package com.b.billing;

import com.engine.JniWrapper;
import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Inventory;
import com.engine.billing.SkuDetails;

//fills SKU details for one batch [start, end) and then requests the next batch
class RangeInventoryListener implements IabHelper.QueryInventoryFinishedListener {
	final BillingManager manager;
	final int start;
	final int end;
	final int step;
	RangeInventoryListener(BillingManager manager, int start, int end, int step) {
		this.manager = manager;
		this.start = start;
		this.end = end;
		this.step = step;
	}
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		Log.Info("onQueryInventoryFinished " + result + "range ("+ start + ","+ end + ")");
		
		// A failure in any batch reports false with the arrays only partly filled and ends the
		// lookup.
		if (result.isFailure()) {
	    	JniWrapper.nativeBillingInfo(false, manager.skus, manager.prices, manager.currencyCodes, manager.realPrices);
	    	manager.clearSkuState();
	    	return;
	    }

	    for (int i = start; i < end; ++i)
	    {
	    	String sku = manager.skus[i];
	    	SkuDetails tmp = inv.getSkuDetails(sku);
		    // A SKU with no details gets an empty price and currency and a real price of 0.
		    String price = (tmp != null ? tmp.getPrice() : "");
		    manager.prices[i] = price;
		    
		    String currencyCode = (tmp != null ? tmp.getCurrencyCode() : "");
		    manager.currencyCodes[i] = currencyCode;
		    
		    float real_price = (tmp != null ? tmp.getRealPrice() : 0);
		    manager.realPrices[i] = real_price;
		    
		    Log.Info("getSkuDetails " + sku + " price: " + price + " real_price: " + real_price + " currency: " + manager.currencyCodes[i]);
	    }
	    
	    // With 40 SKUs and step 15, the batches are 0 to 15, 15 to 30 and 30 to 40; after the last
	    // one, 40 is not below 40, so the results are reported.
	    if (end < manager.skus.length)
	    {
	    	manager.queryInventoryRange(start + step, step);
	    }
	    else
	    {
	    	JniWrapper.nativeBillingInfo(true, manager.skus, manager.prices, manager.currencyCodes, manager.realPrices);
	    	manager.clearSkuState();
	    }
	}
}
