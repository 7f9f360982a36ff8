/*
 * Wraps an IabHelper to look up prices for a list of SKUs and to run purchases, with listener
 * classes carrying the results on. Calls must go createHelper, then initBilling. After that,
 * requestBillingInfo stores the SKUs and queries the inventory. Any owned purchases are consumed,
 * and prices are read in batches of 15 through queryInventoryRange. A non-null skus marks a lookup
 * in progress and blocks new lookups and purchases until clearSkuState runs, while purchasePending
 * blocks a second purchase.
 */
package com.b.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager
{
	float[] realPrices;
	
	private final Activity activity;
	private final String publicKey;
	
	public BillingManager(Activity act, String public_key)
	{
		activity = act;
		publicKey = public_key;
	}
	
	final void queryInventoryRange(int offset, int batchSize) {
		// Clamps the batch end to the list size: with 40 SKUs, offset 30 and batch 15, limit is 40
		// and indexes 30 to 39 are queried. The offset must not exceed skus.length.
		int limit = Math.min(skus.length, offset + batchSize);
		helper.queryInventoryAsync(true, Arrays.asList(Arrays.copyOfRange(skus, offset, limit)), new RangeInventoryListener(this, offset, limit, batchSize));
	}
	
	void consumeOwnedPurchases(final Inventory inv)
	 {
	     List<com.engine.billing.Purchase> owned_items = new ArrayList<com.engine.billing.Purchase>();
	     for (String sku : skus) 
	     {
	         com.engine.billing.Purchase item = inv.getPurchase(sku);
	         if (item != null) 
	        	 {
	        	 	Log.Info("owned item " + sku);
	        	 	owned_items.add(item);
	        	 }
	     }
	     
	     // Prices are read only when nothing is owned; otherwise the consume listener continues
	     // the flow.
	     if (owned_items.isEmpty())
	    	 queryInventoryRange(0, 15);
	     else
	    	 helper.consumeAsync(owned_items, new OwnedPurchasesConsumeListener(this));
	 }

	//product listing
	String[] skus;
	String[] prices;
	String[] pendingSkus;
	
	IabHelper helper;
	
	boolean initialized = false;
	boolean available = false;
	
	/**
	 * Returns the name of the first account whose type matches com.google ignoring case, or an
	 * empty string when there is none.
	 */
	public String getGoogleAccountName()
    {
        AccountManager manager = (AccountManager) activity.getSystemService("account");
        Account[] list = manager.getAccounts();
        String gmail_account = "";
        for(Account account: list)
        {
            if(account.type.equalsIgnoreCase("com.google"))
            {
                gmail_account = account.name;
                break;
            }
        }
        return gmail_account;
    }
	
	boolean purchasePending = false;
	public void purchaseItem(final String itemSku)
	{
		if (!available)
		{
			Log.Error("sendBillingRequest failed: billing is not available now");
		}
		else if (skus != null)
		{
			//not possible to purchase if updating inventory. repeat your request after complete
			Log.Error("sendBillingRequest failed: requestBillingInfo already in progress");
		}
		else if (purchasePending)
		{
			Log.Error("sendBillingRequest failed: another sendBillingRequest in progress");
		}
		else
		{
			purchasePending = true;
			helper.launchPurchaseFlow(activity, itemSku, 0, new PurchaseListener(this, itemSku), "");
		}
	}
	
	public void requestBillingInfo(String[] keys)
	{
		if (!available)
		{
			Log.Error("requestBillingInfo pending: billing is not available now");
			// Keys asked for before billing is available are stored in pendingSkus instead of
			// being queried.
			pendingSkus = keys;
		}
		else if (skus != null)
		{
			Log.Error("requestBillingInfo already in progress");
		}
		else
		{
			setSkuList(keys);
			helper.queryInventoryAsync(new InventoryCallback(this));
		}
	}
	
	public boolean onActivityResult(int requestCode,int resultCode,Intent data) 
	{
	   return helper.handleActivityResult(requestCode,resultCode,data);
	}
	
	public void createHelper()
	{
		helper = new IabHelper(activity, publicKey);
		helper.enableDebugLogging(Log.isEnabled(), Log.getTag());
	}
	
	void setSkuList(String[] keys)
	{
		skus = keys;
		// The three arrays run parallel to skus, so index i of each belongs to skus[i]; a null
		// keys array throws here.
		prices = new String[skus.length];
		currencyCodes = new String[skus.length];
		realPrices = new float[skus.length];
	}
	
	public void dispose()
	{
		helper.dispose();
		// Once helper is null, createHelper must run again before initBilling.
		helper = null;
		initialized = false;
		available = false;
	}

	public void initBilling()
	{
		if (initialized)
		{
			Log.Error("initBilling failed: billing is already inited");
		}
		else
		{
			{
				helper.startSetup(new SetupListener(this));
			}			
		}
	}
	
	public boolean isBillingAvailable()
	{
		return available;
	}
	void clearSkuState() {
		skus = null;
		prices = null;
		currencyCodes = null;
		realPrices = null;
	}

	String[] currencyCodes;
}
