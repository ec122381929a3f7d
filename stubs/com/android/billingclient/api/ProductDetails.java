// Stand-in for the Google Play Billing library: no store; it answers unpaid unless a test sets it up.
package com.android.billingclient.api;

public class ProductDetails {
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String formattedPrice) {
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** The formatted price. */
        public String a() {
            return formattedPrice;
        }
    }
}
