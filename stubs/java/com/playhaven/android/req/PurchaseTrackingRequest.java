/*
 * Stand-in for the PlayHaven SDK: req.PurchaseTrackingRequest. A plain replacement written from
 * its callers (bfgPlacementsInternal); it only logs what it would send.
 */
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.data.Purchase;

/** Purchase tracking request. */
public class PurchaseTrackingRequest {

	private static final String TAG = "PlayHaven";

	private final Purchase purchase;

	public PurchaseTrackingRequest(Purchase purchase) {
		this.purchase = purchase;
	}

	public void send(Context context) {
		Log.i(TAG, "purchase sku=" + purchase.getSKU()
				+ " price=" + purchase.getPrice()
				+ " currency=" + purchase.getCurrency()
				+ " store=" + purchase.getStore()
				+ " quantity=" + purchase.getQuantity()
				+ " result=" + purchase.getResult());
	}
}
