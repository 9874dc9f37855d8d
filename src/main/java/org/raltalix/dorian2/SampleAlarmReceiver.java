package org.raltalix.dorian2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the expansion file download when the downloader service's alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The same start intent that SampleDownloaderActivity sends.
		context.startService(new Intent(context, DownloadExpantionFileService.class));
	}
}
