package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.StoreBilling;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.util.Hashtable;

/**
 * The publisher library's client of the store's billing service. Every notification it posts has
 * the sku as its object.
 */
public class bfgPurchase {
    private static final String TAG = "bfgPurchase";

    private static bfgPurchase z_sharedInstance = null;

    /**
     * setUp: store connected; inUse: setUp while the service is in use; purchaseInProgress: sku
     * between beginPurchase and completePurchase.
     */
    private boolean setUp = false;
    private boolean inUse = false;
    private String purchaseInProgress = null;
    /**
     * Product tables by sku, filled by acquireProductInformation and emptied by cleanupService.
     */
    private final Hashtable<String, Hashtable<String, Object>> products = new Hashtable<String, Hashtable<String, Object>>();

    public static bfgPurchase sharedInstance() {
        if (z_sharedInstance == null) z_sharedInstance = new bfgPurchase();
        return z_sharedInstance;
    }

    /**
     * Delay 0: observers run on the calling thread before post returns.
     */
    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }

    /** Connects to the store; posts NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED or _FAILED. */
    public void setupService(Activity activity) {
        setUp = StoreBilling.connect(activity);
        Log.i(TAG, "setupService " + setUp);
        // Posted on failure too, always with a null object.
        post(setUp ? "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED" : "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
    }

    /** True only once the service is set up. */
    public boolean startUsingService() {
        // False before setupService succeeds or after cleanupService.
        inUse = setUp;
        Log.i(TAG, "startUsingService " + inUse);
        return inUse;
    }

    public void stopUsingService() {
        Log.i(TAG, "stopUsingService");
        inUse = false;
    }

    public void resumeUsingService() {
        Log.i(TAG, "resumeUsingService");
        inUse = setUp;
    }

    /** Forgets the set-up, the kept products and any purchase in progress. */
    public void cleanupService() {
        Log.i(TAG, "cleanupService");
        setUp = false;
        inUse = false;
        purchaseInProgress = null;
        products.clear();
    }

    /** Asks the store for the product; posts NOTIFICATION_PURCHASE_PRODUCTINFORMATION or _FAILED. */
    public void acquireProductInformation(String sku) {
        // Not set up or a null sku: the store is not asked and _FAILED is posted.
        Hashtable<String, Object> info = (setUp && sku != null) ? StoreBilling.getProductDetails(sku) : null;
        Log.i(TAG, "acquireProductInformation " + sku + " " + info);
        if (info != null) {
            // A later successful lookup replaces the kept table.
            products.put(sku, info);
            post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", sku);
        } else {
            post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", sku);
        }
    }

    /** The store's table for the sku ("price", "priceMicros", "currency" as given), or null. */
    public Hashtable<String, Object> productInformation(String sku) {
        return sku == null ? null : products.get(sku);
    }

    /** Set up and no purchase in progress. */
    public boolean canStartPurchase(String sku) {
        boolean result = setUp && purchaseInProgress == null;
        Log.i(TAG, "canStartPurchase " + sku + " " + result);
        return result;
    }

    /**
     * Always true and unconditional; a second call replaces the sku in progress, so
     * canStartPurchase is the only guard.
     */
    public boolean beginPurchase(String sku) {
        Log.i(TAG, "beginPurchase " + sku);
        purchaseInProgress = sku;
        post("NOTIFICATION_PURCHASE_STARTED", sku);
        return true;
    }

    /** Paid: SUCCEEDED then VERIFICATION_SUCCEEDED; store error: FAILED; otherwise CANCELLED. */
    public void completePurchase(String sku) {
        int result = StoreBilling.purchase(sku);
        Log.i(TAG, "completePurchase " + sku + " " + result);
        // Cleared before posting, so a handler may start the next purchase.
        purchaseInProgress = null;
        if (result == StoreBilling.RESULT_OK) {
            post("NOTIFICATION_PURCHASE_SUCCEEDED", sku);
            // VERIFICATION_SUCCEEDED always follows PURCHASE_SUCCEEDED in the same call.
            post("NOTIFICATION_VERIFICATION_SUCCEEDED", sku);
        } else if (result == StoreBilling.RESULT_ERROR) {
            post("NOTIFICATION_PURCHASE_FAILED", sku);
        } else {
            // Any store result other than OK or ERROR reports CANCELLED.
            post("NOTIFICATION_PURCHASE_CANCELLED", sku);
        }
    }

    /** Owned: RESTORE_SUCCEEDED, else RESTORE_FAILED; then RESTORE_COMPLETED. */
    public void restorePurchase(String sku) {
        boolean owned = StoreBilling.isOwned(sku);
        Log.i(TAG, "restorePurchase " + sku + " " + owned);
        post(owned ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", sku);
        // Posted after either outcome, so a restore flow can end on it alone.
        post("NOTIFICATION_RESTORE_COMPLETED", sku);
    }

    /** This build's store. */
    public String getAppstoreName() {
        return "google";
    }
}
