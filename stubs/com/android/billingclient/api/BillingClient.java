// Stand-in for the Google Play Billing library: no store; it answers unpaid unless a test sets it up.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Listeners are answered on the calling thread. By default the store lists no product and a
 * purchase fails unpaid; only the static test hooks below change that.
 */
public class BillingClient {
    private static final int UNPAID = 6;

    private static String testProductId;
    private static String testFormattedPrice;
    private static int testPurchaseResponseCode = UNPAID;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the store lists productId at formattedPrice. */
    public static void setTestProduct(String productId, String formattedPrice) {
        testProductId = productId;
        testFormattedPrice = formattedPrice;
    }

    /**
     * Test hook: the response code a purchase gets. 0 answers one purchase with a token, 1 is
     * cancelled, 7 already owned; any other code is a failure.
     */
    public static void setTestPurchaseResponse(int responseCode) {
        testPurchaseResponseCode = responseCode;
    }

    /** Test hook: back to the default, no product listed and purchases unpaid. */
    public static void resetTestStore() {
        testProductId = null;
        testFormattedPrice = null;
        testPurchaseResponseCode = UNPAID;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(0, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (product.productId.equals(testProductId)) {
                found.add(new ProductDetails(testFormattedPrice));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(0, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = testPurchaseResponseCode;
        List<Purchase> purchases = null;
        String message;
        if (code == 0) {
            purchases = Collections.singletonList(new Purchase(UUID.randomUUID().toString()));
            message = "";
        } else if (code == 1) {
            message = "User canceled";
        } else if (code == 7) {
            message = "Item already owned";
        } else {
            message = "Purchase not paid";
        }
        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code, message), purchases);
        return new BillingResult(0, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(0, ""));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in has no pending purchases, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
