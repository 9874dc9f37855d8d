/*
 * Stand-in for the licence server (Google Play licensing) that the APK-expansion downloader asks
 * for the expansion file. A plain replacement written from its caller (DownloaderService): it
 * ALWAYS REFUSES. There is no key, no test hook and no bypass; the licence check stays in force.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

/** Licence server stand-in: logs each request and refuses it. */
public final class LicenceServer {

	private static final String TAG = "Licence";

	/** Answer the licence server gives: the request is not licensed. */
	public static final int NOT_LICENSED = 0x0231;

	private LicenceServer() {
	}

	/** Asks for the package's expansion file; always answers NOT_LICENSED. */
	public static int check(String packageName, String publicKey, byte[] salt) {
		Log.i(TAG, "check package=" + packageName + " key=" + (publicKey != null ? "given" : "none")
				+ " salt=" + (salt != null ? salt.length + " bytes" : "none") + " -> refused");
		return NOT_LICENSED;
	}
}
