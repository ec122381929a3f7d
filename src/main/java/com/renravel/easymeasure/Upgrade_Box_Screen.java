/*
 * Runs a one-time upgrade purchase through the Play Billing client. onCreate builds the client
 * around a purchase listener, lays out the buttons, then connects. A successful connection queries
 * the product to cache its details and put offer text in the title. The upgrade and restore
 * buttons both launch the purchase flow, first querying the details if none are cached. Results
 * come back through the listener and end in a success, cancel or failure path. The success path
 * records the upgrade in two preference files and closes the screen.
 */
package com.renravel.easymeasure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Upgrade_Box_Screen extends BaseActivity {
    Button restoreButton;
    Button upgradeButton;
    Button cancelButton;
    TextView titleView;
    Context context;
    SharedPreferences prefs;
    /**
     * Id of the one-time ("inapp") product used in every details query.
     */
    String productId = "com.renravel.easymeasure.upgrade";
    /**
     * Cached from the first non-empty details query; launchPurchaseFlow needs it set.
     */
    ProductDetails productDetails = null;
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;
    /**
     * Logs the callback whatever its result. The preference flags are written without waiting for
     * it.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.v("TAG_INAPP", "Purchase acknowledged");
        }
    };

    /**
     * Opens the billing screen for the cached product. The returned result is only logged, since
     * the purchase outcome arrives later through purchaseListener.
     */
    private void launchPurchaseFlow() {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
        productParams.setProductDetails(productDetails);
        ImmutableList<BillingFlowParams.ProductDetailsParams> params = ImmutableList.of(productParams.build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(params);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        Log.v("responseCode", "value = " + billingResult.getResponseCode());
    }

    private void onPurchaseCanceled() {
        Log.e("error", "EasyMeasure purchase canceled");
        showMessage("Purchase canceled");
    }

    /**
     * Response code 7 goes to the success path with no purchase, so the flags are set but nothing
     * is acknowledged. Any other code shows the debug message and sets the "restore" flag to 0.
     */
    private void onPurchaseFailed(BillingResult billingResult) {
        Log.e("error", "EasyMeasure purchase failed");
        String message = billingResult.getDebugMessage();
        if (billingResult.getResponseCode() == 7) {
            onPurchaseSucceeded(null);
        } else {
            showMessage("Failed to purchase EasyMeasure (" + message + ")");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("restore", 0);
            editor.commit();
        }
    }

    private void onPurchaseSucceeded(Purchase purchase) {
        Log.e("success", "EasyMeasure purchased");
        showMessage("EasyMeasure purchased");
        // The purchase is null when reached from onPurchaseFailed; only a real purchase has a
        // token to acknowledge.
        if (purchase != null) {
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = acknowledgePurchaseParamsBuilder.build();
            billingClient.acknowledgePurchase(params, acknowledgeListener);
        }
        // This local prefs, named "MyPrefs", shadows the field. The upgrade flag goes here, while
        // restore and showbox go to the field's file through this.prefs.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("upgrade", true);
        prefsEditor.commit();
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("restore", 1);
        editor.putInt("showbox", 1);
        editor.commit();
        // Closes the screen after both preference files are committed.
        finish();
    }

    /**
     * Inflates the layout and binds the buttons. It also sets the prefs field that the purchase
     * callbacks write to, so it must run before any purchase can complete.
     */
    private void setUpViews() {
        setContentView(R.layout.box_screen);
        prefs = getSharedPreferences("easymeasure", 0);
        restoreButton = findViewById(R.id.restoreButtonBox);
        upgradeButton = findViewById(R.id.upgradeButtonBox);
        cancelButton = findViewById(R.id.cancelButtonBox);
        titleView = findViewById(R.id.topTitle);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no cached details, this queries first and launches the flow from the
                // callback. An empty result shows the error dialog, whose Ok button closes the
                // screen.
                if (productDetails == null) {
                    QueryProductDetailsParams.Product.Builder productParams = QueryProductDetailsParams.Product.newBuilder();
                    productParams.setProductId(productId);
                    productParams.setProductType("inapp");
                    ImmutableList<QueryProductDetailsParams.Product> params = ImmutableList.of(productParams.build());
                    QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
                    queryProductDetailsParamsBuilder.setProductList(params);
                    QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult queryProductDetailsResult, List<ProductDetails> list) {
                            if (list == null || list.isEmpty()) {
                                showErrorDialog("Ups, an error occurred. Please try again later. If the error persists, please contact us as info@mail.example.");
                                return;
                            }
                            // Only the first returned product is used, since a single product id
                            // was queried.
                            productDetails = list.get(0);
                            launchPurchaseFlow();
                        }
                    });
                } else {
                    launchPurchaseFlow();
                }
            }
        });
        // Does the same as the restore button: it queries the details when none are cached,
        // otherwise it launches at once.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (productDetails == null) {
                    QueryProductDetailsParams.Product.Builder productParams = QueryProductDetailsParams.Product.newBuilder();
                    productParams.setProductId(productId);
                    productParams.setProductType("inapp");
                    ImmutableList<QueryProductDetailsParams.Product> params = ImmutableList.of(productParams.build());
                    QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
                    queryProductDetailsParamsBuilder.setProductList(params);
                    QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult queryProductDetailsResult, List<ProductDetails> list) {
                            if (list == null || list.isEmpty()) {
                                showErrorDialog("Ups, an error occurred. Please try again later. If the error persists, please contact us as info@mail.example.");
                                return;
                            }
                            productDetails = list.get(0);
                            launchPurchaseFlow();
                        }
                    });
                } else {
                    launchPurchaseFlow();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private Toast createToast(String message, int duration) {
        return Toast.makeText(this, message, duration);
    }

    /**
     * Called after billing setup succeeds. A null or empty result returns silently and leaves
     * productDetails null, so the buttons will query again.
     */
    private void loadProductTitle() {
        QueryProductDetailsParams.Product.Builder productParams = QueryProductDetailsParams.Product.newBuilder();
        productParams.setProductId(productId);
        productParams.setProductType("inapp");
        ImmutableList<QueryProductDetailsParams.Product> params = ImmutableList.of(productParams.build());
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder.setProductList(params);
        QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult queryProductDetailsResult, List<ProductDetails> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                productDetails = list.get(0);
                // The title change is posted to the UI thread because views must be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText("EasyMeasure Upgrade - " + productDetails.getOneTimePurchaseOfferDetails().a());
                    }
                });
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose only button closes the screen. Nothing is shown once the
     * activity is finishing, and the show call is posted to the UI thread.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(message);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        final AlertDialog alert11 = builder1.create();
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert11.show();
                }
            });
        }
    }

    public void showMessage(String s) {
        createToast(s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Dispatches billing results. Code 0 with a list sends each purchase to the success path
        // and code 1 goes to cancel. Everything else, including code 0 with a null list, goes to
        // onPurchaseFailed.
        purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : purchases) {
                        onPurchaseSucceeded(purchase);
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    onPurchaseCanceled();
                } else {
                    onPurchaseFailed(billingResult);
                }
            }
        };
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);
        billingClientBuilder.setListener(purchaseListener);
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();
        // Views and prefs are set up before connecting, so loadProductTitle and the purchase
        // callbacks find titleView and prefs ready.
        setUpViews();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Other setup codes are ignored and productDetails stays null.
                if (result.getResponseCode() == 0) {
                    Log.v("TAG_INAPP", "Setup Billing Done");
                    loadProductTitle();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.v("TAG_INAPP", "Billing client Disconnected");
                // A lost connection shows the error dialog, whose Ok button closes the screen.
                showErrorDialog("Failed to connect to Billing Service. Please try again later. If the error persists, please contact us as info@mail.example.");
            }
        });
    }
}
