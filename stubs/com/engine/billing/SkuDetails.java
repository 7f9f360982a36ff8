/*
 * Keeps a product's sku, price text, currency code and numeric price as given.
 */
package com.engine.billing;

/**
 * Stand-in for the billing client's product details (billing service, not rebuilt).
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currencyCode;
    private final float realPrice;

    public SkuDetails(String sku, String price, String currencyCode, float realPrice) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
        this.realPrice = realPrice;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public float getRealPrice() {
        return realPrice;
    }
}
