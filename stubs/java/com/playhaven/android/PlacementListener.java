/*
 * Stand-in for the PlayHaven SDK: PlacementListener. A plain replacement written from its
 * callers (bfgPlacementsInternal, bfgPlacementActivity).
 */
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

/** Callbacks of a placement's content. */
public interface PlacementListener {

	void contentLoaded(Placement placement);

	void contentFailed(Placement placement, PlayHavenException e);

	void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data);
}
