// Stands in for Play Billing's BillingClient (4.x): connects at once and answers from a small
// catalogue of its own (the app's four products). Nothing is paid: every purchase flow ends as
// cancelled by the user, unless a test has called setNextPurchasePaid(); that purchase is then
// reported and kept until it is consumed. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    // product id, title, price in micros
    private static final Object[][] CATALOGUE = {
            {"remove_ads", "Remove ads", 1990000L},
            {"coins_pack_small", "Small coin pack", 990000L},
            {"coins_pack_medium", "Medium coin pack", 2990000L},
            {"coins_pack_big", "Big coin pack", 6990000L},
    };
    private static boolean nextPurchasePaid;
    static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow is paid. */
    public static void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // Setup always succeeds here, and onBillingServiceDisconnected is never called, so
                // once isReady() turns true it stays true; Play Billing connects to the Play Store
                // service and can report a failed setup or a later disconnection.
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (Object[] product : CATALOGUE) {
            if (SkuType.INAPP.equals(params.type) && params.skus.contains(product[0])) {
                list.add(new SkuDetails((String) product[0], (String) product[1], (Long) product[2]));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (Purchase p : queryPurchases(SkuType.INAPP).getPurchasesList()) {
                    if (p.getSkus().contains(sku)) {
                        listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
                        return;
                    }
                }
                if (!paid) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                    return;
                }
                Purchase purchase;
                try {
                    long now = System.currentTimeMillis();
                    purchase = new Purchase(new JSONObject().put("orderId", "GPA.stand-in-" + now).put("packageName", activity.getPackageName())
                            .put("productId", sku).put("purchaseTime", now).put("purchaseState", 0)
                            .put("purchaseToken", "token-" + sku + "-" + now).put("acknowledged", false).toString(), "");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                owned.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), new ArrayList<>(Collections.singletonList(purchase)));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        owned.remove(find(params.purchaseToken));
        post(new Runnable() {
            @Override
            public void run() {
                // Always answers OK, even when no kept purchase has this token; Play Billing's
                // answer comes from the Play Store.
                consumeListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Only the purchases this stub has granted, held in memory in this process, while Play
        // Billing 4.x reads them from the Play Store's cache; asking for SUBS always gives an
        // empty list.
        return new Purchase.PurchasesResult(SkuType.INAPP.equals(skuType) ? new ArrayList<>(owned) : new ArrayList<Purchase>());
    }

    /** Marks a kept purchase acknowledged (the acknowledgePurchase extension). */
    BillingResult acknowledge(AcknowledgePurchaseParams params) {
        Purchase p = find(params.purchaseToken);
        try {
            owned.set(owned.indexOf(p), new Purchase(new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString(), p.getSignature()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase find(String token) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(token)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set or enablePendingPurchases() was not called, whereas
         * Play Billing 4.x's build() throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only three of Play Billing's response codes are declared; their values match the library's.
     */
    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
    }
}
