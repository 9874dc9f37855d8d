/*
 * Closes at once when the main expansion file for the installed version code is already in the
 * app's obb folder. Otherwise it shows a status text, listens for the downloader's state
 * broadcasts and starts DownloadExpantionFileService. Only the unlicensed failure state changes
 * that text. The receiver flag is set only after registering, so an activity that finished early
 * does not unregister a receiver it never registered.
 */
package org.raltalix.dorian2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.telvator.boctlhmgoogfull.R;

import java.io.File;

/**
 * The expansion file download screen: starts DownloadExpantionFileService for the file that
 * GameEngineInterface.setExpantionStorageLocation names and shows the state the service reports.
 */
public class SampleDownloaderActivity extends Activity {
	private TextView mStatus;
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra reads as -1 and leaves the checking message in
			// place.
			if (intent.getIntExtra(DownloaderService.EXTRA_STATE, -1) == DownloaderService.STATE_FAILED_UNLICENSED)
				mStatus.setText(R.string.download_failed_unlicensed);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (expansionFileDelivered()) {
			finish();
			return;
		}
		mStatus = new TextView(this);
		mStatus.setText(R.string.download_checking);
		setContentView(mStatus);

		registerReceiver(mStateReceiver, new IntentFilter(DownloaderService.ACTION_DOWNLOAD_STATE),
				Context.RECEIVER_NOT_EXPORTED);
		mReceiverRegistered = true;
		startService(new Intent(this, DownloadExpantionFileService.class));
	}

	@Override
	protected void onDestroy() {
		if (mReceiverRegistered)
			unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}

	private boolean expansionFileDelivered() {
		try {
			// For version code 12 and package p the path is <external
			// storage>/Android/obb/p/main.12.p.obb; only this main file is looked for. A package
			// that cannot be found counts as not delivered.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			return new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName()
					+ "/main." + versionCode + "." + getPackageName() + ".obb").exists();
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
