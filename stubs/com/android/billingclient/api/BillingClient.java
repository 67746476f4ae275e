/*
 * Stand-in for the Play billing service's client (com.android.billingclient.api, 1.x API, the
 * members that LiveCameraFragment calls). Nothing is sold here: setup answers OK, the user owns
 * no purchase, the store offers no SKU, and a billing flow ends unpaid (USER_CANCELED). Only a
 * test's own call to addTestPurchase or addTestSku changes what it answers.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<SkuDetails> storeSkus = new ArrayList<>();
    private static final List<String> launchedSkus = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the user owns this purchase from now on. */
    public static void addTestPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: the store offers this SKU from now on. */
    public static void addTestSku(SkuDetails sku) {
        storeSkus.add(sku);
    }

    /** For tests only: the SKUs whose billing flow was launched, in order. */
    public static List<String> getLaunchedSkus() {
        return launchedSkus;
    }

    /** For tests only: back to no purchase, no SKU, no flow. */
    public static void resetTestState() {
        purchases.clear();
        storeSkus.clear();
        launchedSkus.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> offered = new ArrayList<>();
        for (SkuDetails sku : storeSkus) {
            if (params.getSkusList().contains(sku.getSku())) offered.add(sku);
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, offered);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedSkus.add(params.getSkuDetails().getSku());
        if (listener != null) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
