/*
 * Shows a black screen with the app's label centred in white text, then closes itself two seconds
 * after onCreate through a delayed main-looper callback.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The branding splash: a plain placeholder with the app's name that closes itself after a short
 * delay.
 */
public class bfgBrandingViewController extends Activity {
	private static final long DISPLAY_MS = 2000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText(getApplicationInfo().loadLabel(getPackageManager()));
		setContentView(view);
		handler.postDelayed(finisher, DISPLAY_MS);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending finisher so it does not call finish() on an activity that was already
		// destroyed, such as when the user leaves before DISPLAY_MS passes.
		handler.removeCallbacks(finisher);
		super.onDestroy();
	}
}
