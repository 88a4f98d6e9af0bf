// Stands in for Play Billing's SkuDetails: a product of the stand-in's catalogue (BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final long priceAmountMicros;

    SkuDetails(String sku, String title, long priceAmountMicros) {
        this.sku = sku;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return BillingClient.SkuType.INAPP;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return "EUR";
    }

    /**
     * Currency and formatted price are fixed here: euros with two decimals, so 1990000 micros
     * gives €1.99. Play gives the store's own currency and formatting.
     */
    public String getPrice() {
        return String.format(java.util.Locale.US, "€%.2f", priceAmountMicros / 1e6);
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + title + " " + getPrice();
    }
}
