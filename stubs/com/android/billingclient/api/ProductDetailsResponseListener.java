// Stand-in for the Google Play Billing library: no store; it answers unpaid unless a test sets it up.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
