package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.view.PlayHavenView;

/**
 * Shows the placement handed in by initWithPlacement and closes when its view is dismissed.
 */
public class bfgPlacementActivity extends Activity {

	/**
	 * Static hand-off set before the activity starts; it is never cleared, so a recreated activity
	 * shows the same placement.
	 */
	private static Placement placement;

	/** Keeps the placement the next start of this activity shows. */
	public static void initWithPlacement(Placement p) {
		placement = p;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started without a placement: close at once.
		if (placement == null) {
			finish();
			return;
		}
		PlayHavenView view = new PlayHavenView(this, placement);
		// The view tells the placement's listener (contentDismissed) itself; here we only close.
		view.setOnDismissListener(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		setContentView(view);
	}
}
