/*
 * Stand-in for the PlayHaven SDK: view.PlayHavenView. A plain replacement written from its
 * callers (bfgPlacementActivity): a placeholder showing the placement tag; a click dismisses it.
 */
package com.playhaven.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;

/** Placeholder content view of a placement. */
public class PlayHavenView extends FrameLayout {

	private static final String TAG = "PlayHaven";

	/** Why the content was dismissed. */
	public enum DismissType { NormalDismiss, Emergency, NoThanks, Launch, Purchase, Reward }

	private final Placement placement;
	private Runnable onDismiss;
	private boolean dismissed = false;

	public PlayHavenView(Context context, Placement placement) {
		super(context);
		this.placement = placement;
		setBackgroundColor(Color.DKGRAY);
		TextView text = new TextView(context);
		text.setText(placement.getPlacementTag());
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		addView(text, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Log.i(TAG, "show " + placement.getPlacementTag());
	}

	/** Runs once when the view is dismissed (after the placement's listener is told). */
	public void setOnDismissListener(Runnable onDismiss) {
		this.onDismiss = onDismiss;
	}

	private void dismiss() {
		if (dismissed) {
			return;
		}
		dismissed = true;
		Log.i(TAG, "dismiss " + placement.getPlacementTag());
		PlacementListener listener = placement.getListener();
		if (listener != null) {
			listener.contentDismissed(placement, DismissType.NormalDismiss, null);
		}
		if (onDismiss != null) {
			onDismiss.run();
		}
	}
}
