/*
 * Stand-in for the PlayHaven SDK: Placement. A plain replacement written from its callers
 * (bfgPlacementsInternal, bfgPlacementActivity); preload answers from the configuration state.
 */
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

/** A content placement identified by its tag. */
public class Placement {

	private static final String TAG = "PlayHaven";

	private final String placementTag;
	private PlacementListener listener;

	public Placement(String placementTag) {
		this.placementTag = placementTag;
	}

	public String getPlacementTag() {
		return placementTag;
	}

	public void setListener(PlacementListener listener) {
		this.listener = listener;
	}

	public PlacementListener getListener() {
		return listener;
	}

	/** Loaded when PlayHaven is configured, failed otherwise; the listener is told either way. */
	public void preload(Context context) {
		if (PlayHaven.isConfigured()) {
			Log.i(TAG, "preload " + placementTag);
			if (listener != null) {
				listener.contentLoaded(this);
			}
		} else {
			Log.i(TAG, "preload " + placementTag + " failed: not configured");
			if (listener != null) {
				listener.contentFailed(this, new PlayHavenException("not configured"));
			}
		}
	}
}
