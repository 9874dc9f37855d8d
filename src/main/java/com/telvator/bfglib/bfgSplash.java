package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

/**
 * The newsletter sign-up dialog.
 */
public class bfgSplash {

	/**
	 * Asks for an e-mail address; an empty or malformed one is refused and the dialog stays open,
	 * a good one is saved and marks the newsletter sent.
	 */
	public static void displayNewsletter(final Activity activity) {
		if (activity == null) {
			return;
		}
		// The engine calls from its own thread; the dialog needs the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Re-enters this method on the UI thread and returns at once, before any dialog
			// exists.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayNewsletter(activity);
				}
			});
			return;
		}
		final EditText edit = new EditText(activity);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edit.setHint("E-mail address");

		// Null button listeners here; the positive one is set after show().
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Newsletter")
				.setMessage("Sign up for news of our games.")
				.setView(edit)
				.setPositiveButton("Sign up", null)
				.setNegativeButton("Cancel", null)
				.create();
		dialog.show();

		// Set after show(), since getButton returns null before; it replaces the default dismiss
		// so a bad address keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so surrounding spaces are ignored and spaces alone count as
				// empty.
				String address = edit.getText().toString().trim();
				if (address.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
					edit.setError("Please enter a valid e-mail address.");
					return;
				}
				bfgSettings.set("newsletter_email", address);
				bfgSettings.set("newsletter_sent", true);
				// Written at once so the sign-up survives a restart.
				bfgSettings.write();
				dialog.dismiss();
			}
		});
	}

	public static boolean getNewsletterSent() {
		return bfgSettings.getBoolean("newsletter_sent", false);
	}
}
