/*
 * Shows one alert with the no-connection message that back and outside taps cannot dismiss, so its
 * OK button, which finishes the activity, is the only way out.
 */
package org.raltalix.dorian2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telvator.boctlhmgoogfull.R;

/**
 * Tells the player that there is no internet connection; closes on OK.
 */
public class MessageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(R.string.no_internet_connection)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
