/*
 * Stand-in for the APK-expansion downloader library's DownloaderService. A plain replacement
 * written from its callers (DownloadExpantionFileService, the download screen): when started it
 * asks the licence server stand-in for the expansion file, which always refuses, and reports the
 * refusal by broadcast. Nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** Expansion-file download service; subclasses give the licence key, salt and alarm receiver. */
public abstract class DownloaderService extends Service {

	private static final String TAG = "Downloader";

	/** Broadcast action carrying the download state. */
	public static final String ACTION_DOWNLOAD_STATE = "com.google.android.vending.expansion.downloader.DOWNLOAD_STATE";
	/** Int extra of ACTION_DOWNLOAD_STATE: the state. */
	public static final String EXTRA_STATE = "state";
	/** State: the licence server refused the download. */
	public static final int STATE_FAILED_UNLICENSED = 15;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "start " + getPackageName());
		int answer = LicenceServer.check(getPackageName(), getPublicKey(), getSALT());
		if (answer == LicenceServer.NOT_LICENSED) {
			Log.i(TAG, "unlicensed");
			sendBroadcast(new Intent(ACTION_DOWNLOAD_STATE)
					.setPackage(getPackageName())
					.putExtra(EXTRA_STATE, STATE_FAILED_UNLICENSED));
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so no client can bind. The expansion downloader library's service returns
		// its messenger's binder here.
		return null;
	}
}
