/*
 * Reports one finished purchase flow to native code, with the signed JSON and signature, or empty
 * strings on failure. On failure it clears the manager's purchasePending so that another purchase
 * can start. On success it consumes the purchase through a PurchaseConsumeListener.
 */
package com.b.billing;

import com.engine.JniWrapper;
import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Purchase;

class PurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {
	final private String itemSku;
	final BillingManager manager;
	PurchaseListener(BillingManager manager, String itemSku) {
		this.manager = manager;
		this.itemSku = itemSku;
	}
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	{
		Log.Info("onIabPurchaseFinished " + result + " Item: " + itemSku);
		
	    // The purchase object is read only when the result succeeded.
	    String signedData = result.isSuccess() ? purchase.getOriginalJson() : "";
	    String signature = result.isSuccess() ? purchase.getSignature() : "";
	    
	    Log.Info("onIabPurchaseFinished signedData: " + signedData + " signature: " + signature);
	    
	    JniWrapper.nativeBilling( result.isSuccess(), itemSku, signedData, signature);
	    
	    if (result.isFailure()) {
	    	manager.purchasePending = false;
	        return;
	    }
	    else
	    {
	    	manager.helper.consumeAsync(purchase, new PurchaseConsumeListener(this));
	    }
	}
}
