package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports whether a network is connected.
 */
public class bfgReachability {

	private bfgReachability() {
	}

	public static bfgReachability reachabilityForInternetConnection() {
		return new bfgReachability();
	}

	/**
	 * 0 when no network is connected, otherwise the connected network's type + 1.
	 */
	public int currentReachabilityStatus() {
		// 0 before bfgManager has started.
		Context context = bfgManager.getBaseContext();
		if (context == null) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return 0;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Network types start at 0 (TYPE_MOBILE), so +1 keeps 0 for "not connected": TYPE_WIFI, 1,
		// reports 2.
		return info.getType() + 1;
	}
}
