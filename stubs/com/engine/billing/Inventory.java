package com.engine.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing client's inventory (billing service, not rebuilt): owned purchases and
 * the details of the skus asked for.
 */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
