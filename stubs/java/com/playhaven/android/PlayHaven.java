/*
 * Stand-in for the PlayHaven SDK: PlayHaven configuration entry point. A plain replacement
 * written from its callers (bfgPlacementsInternal); it only records that it was configured.
 */
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

/** Records the SDK configuration; nothing is sent anywhere. */
public class PlayHaven {

	private static final String TAG = "PlayHaven";

	private static boolean configured = false;

	/** Configures with token and secret; throws when either is null or empty. */
	public static void configure(Context context, String token, String secret) throws PlayHavenException {
		configure(context, token, secret, null);
	}

	/** As configure(Context, String, String), with the push project number. */
	public static void configure(Context context, String token, String secret, String projectNumber)
			throws PlayHavenException {
		if (token == null || token.length() == 0) {
			throw new PlayHavenException("missing token");
		}
		if (secret == null || secret.length() == 0) {
			throw new PlayHavenException("missing secret");
		}
		configured = true;
		Log.i(TAG, "configure");
	}

	/** True once configure succeeded in this process. */
	public static boolean isConfigured() {
		return configured;
	}
}
