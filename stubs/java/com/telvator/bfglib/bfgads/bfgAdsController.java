/*
 * Stand-in for the ad network's banner controller (bfgAdsController). A plain replacement
 * written from its callers (BFGInterface, SyncHandler): a placeholder banner on the activity.
 */
package com.telvator.bfglib.bfgads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Shows and hides a placeholder banner at the bottom of the activity. */
public class bfgAdsController {

	private static final String TAG = "bfgAds";

	/** Tag of the banner view, for finding it in the activity's views. */
	public static final String BANNER_TAG = "bfgAdsBanner";

	private Activity activity;
	private TextView banner;

	/** Keeps the activity the banner goes on. */
	public void initWithActivity(Activity activity, int orientation, int position) {
		this.activity = activity;
		Log.i(TAG, "init orientation=" + orientation);
	}

	/** Adds the banner on first use and makes it visible. */
	public void showBanner() {
		Log.i(TAG, "showBanner");
		if (activity == null) {
			return;
		}
		if (banner == null) {
			banner = new TextView(activity);
			banner.setText("Ad");
			banner.setTag(BANNER_TAG);
			banner.setTextColor(Color.WHITE);
			banner.setBackgroundColor(Color.DKGRAY);
			banner.setGravity(Gravity.CENTER);
			banner.setPadding(0, 8, 0, 8);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);
			activity.addContentView(banner, params);
		}
		banner.setVisibility(View.VISIBLE);
	}

	/** Hides the banner if it was shown. */
	public void hideBanner() {
		Log.i(TAG, "hideBanner");
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}
	}
}
