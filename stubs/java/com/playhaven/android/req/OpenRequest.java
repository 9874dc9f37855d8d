/*
 * Stand-in for the PlayHaven SDK: req.OpenRequest. A plain replacement written from its callers
 * (bfgPlacementsInternal); it only logs the request it would send.
 */
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

/** Session open request. */
public class OpenRequest {

	private static final String TAG = "PlayHaven";

	public void send(Context context) {
		Log.i(TAG, "open");
	}
}
