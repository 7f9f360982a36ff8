/*
 * Holds a purchase's sku, JSON and signature exactly as given, parsing nothing.
 */
package com.engine.billing;

/**
 * Stand-in for the billing client's purchase (billing service, not rebuilt).
 */
public class Purchase {
    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
