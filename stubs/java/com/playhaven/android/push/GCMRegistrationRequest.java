/*
 * Stand-in for the PlayHaven SDK: push.GCMRegistrationRequest. A plain replacement written from
 * its callers (bfgPlacementsInternal); it only logs the registration it would make.
 */
package com.playhaven.android.push;

import android.content.Context;
import android.util.Log;

/** Push registration request. */
public class GCMRegistrationRequest {

	private static final String TAG = "PlayHaven";

	public void register(Context context) {
		Log.i(TAG, "register");
	}
}
