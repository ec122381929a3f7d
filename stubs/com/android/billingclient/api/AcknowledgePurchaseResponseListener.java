// Stand-in for the Google Play Billing library: no store; it answers unpaid unless a test sets it up.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
