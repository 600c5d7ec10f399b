/*
 * Declares the steps of a Play Billing session as signatures only: creating and connecting the
 * client, running a request, querying products and past purchases, launching a purchase, handling,
 * acknowledging or consuming it, and closing the connection. Nothing here fixes their order.
 */
package com.belrorio.alwaysondisplay;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Shared billing flow; each activity that talks to Google Play Billing implements these steps.
 */
public interface BillingDynamics {
    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable request);

    void getBillingProducts();

    void querySkuDetailsAsync(String itemType, List<String> skuList);

    void queryPurchases(String itemType);

    void initiatePurchaseFlow(String sku);

    void handlePurchase(Purchase purchase);

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    void consumePurchase(String purchaseToken);

    void endBillingConnection();
}
