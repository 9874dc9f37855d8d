/*
 * Stand-in for the store's billing service (Google Play in-app billing), which cannot be had here.
 * A plain replacement written from its caller, bfgPurchase. It answers unpaid: a purchase is not
 * paid and nothing is owned, unless a test's own call (setPaid, setOwned, setProduct, ...) says so.
 */
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class StoreBilling {
    private static final String TAG = "StoreBilling";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;

    private static boolean available = true;
    private static boolean paid = false;
    private static boolean error = false;
    private static final Set<String> owned = new HashSet<String>();
    private static final Hashtable<String, String[]> products = new Hashtable<String, String[]>();

    /** Restores the defaults: available, unpaid, no error, nothing owned, no product priced. */
    public static void reset() {
        Log.i(TAG, "reset");
        available = true; paid = false; error = false;
        owned.clear(); products.clear();
    }

    public static void setAvailable(boolean value) { Log.i(TAG, "setAvailable " + value); available = value; }
    public static void setPaid(boolean value) { Log.i(TAG, "setPaid " + value); paid = value; }
    public static void setError(boolean value) { Log.i(TAG, "setError " + value); error = value; }

    public static void setOwned(String sku, boolean value) {
        Log.i(TAG, "setOwned " + sku + " " + value);
        if (value) owned.add(sku); else owned.remove(sku);
    }

    public static void setProduct(String sku, String price, String priceMicros, String currency) {
        Log.i(TAG, "setProduct " + sku + " " + price + " " + priceMicros + " " + currency);
        products.put(sku, new String[] {price, priceMicros, currency});
    }

    /** Whether the service can be set up. */
    public static boolean connect(Context context) {
        Log.i(TAG, "connect " + available);
        return available;
    }

    /** A table with "productId" and, only when a product was set, "price", "priceMicros", "currency". */
    public static Hashtable<String, Object> getProductDetails(String sku) {
        Log.i(TAG, "getProductDetails " + sku);
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        if (sku == null) return table;
        table.put("productId", sku);
        String[] p = products.get(sku);
        if (p != null) {
            if (p[0] != null) table.put("price", p[0]);
            if (p[1] != null) table.put("priceMicros", p[1]);
            if (p[2] != null) table.put("currency", p[2]);
        }
        return table;
    }

    /** RESULT_ERROR on a store error, RESULT_OK when paid (the sku becomes owned), else RESULT_USER_CANCELED. */
    public static int purchase(String sku) {
        int result = error ? RESULT_ERROR : (paid ? RESULT_OK : RESULT_USER_CANCELED);
        if (result == RESULT_OK && sku != null) owned.add(sku);
        Log.i(TAG, "purchase " + sku + " " + result);
        return result;
    }

    public static boolean isOwned(String sku) {
        boolean result = sku != null && owned.contains(sku);
        Log.i(TAG, "isOwned " + sku + " " + result);
        return result;
    }
}
