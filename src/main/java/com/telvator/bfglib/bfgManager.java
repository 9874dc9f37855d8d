/*
 * Keeps static state for the game's activities. startWithActivity records the activity and its
 * application context, registers lifecycle callbacks, initialises the rating, reporting and
 * placement parts, saves a new device id when none exists and posts startup notifications. The
 * callbacks keep topMostActivity on the resumed activity and count started activities to post
 * bfg_app_pause and bfg_app_resume. URLs and views open from the parent activity, and URLs fall
 * back to the application context when no parent is set.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgHistoryReporting;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Starts the library with the game's activity, tracks the activity in front and opens the
 * publisher's pages.
 */
public class bfgManager {
	private static final String TAG = "bfgManager";

	/** Settings keys of the page URLs. */
	public static final String SETTING_MORE_GAMES_URL = "more_games_url";
	public static final String SETTING_SUPPORT_URL = "support_url";
	public static final String SETTING_PRIVACY_URL = "privacy_url";
	public static final String SETTING_TERMS_URL = "terms_url";

	private static bfgManager z_sharedInstance = null;

	private static Activity parentActivity = null;
	private static Context baseContext = null;
	private static Activity topMostActivity = null;
	/**
	 * Kept so that a second startWithActivity unregisters the earlier set first; two registered
	 * sets would double every count change and notification.
	 */
	private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;
	/** The app's activities between onStart and onStop; 0 means the app is in the background. */
	private static int startedActivities = 0;
	/**
	 * Set when the started count falls to 0 and cleared by startWithActivity, so the first start
	 * posts only bfg_app_resume while a later return from the background also re-posts the
	 * startup-settings notification.
	 */
	private static boolean inBackground = false;

	public static synchronized bfgManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgManager();
		}
		return z_sharedInstance;
	}

	public static Activity getParentViewController() {
		return parentActivity;
	}

	public static Context getBaseContext() {
		return baseContext;
	}

	/**
	 * The resumed activity, null when none is in front.
	 */
	public Activity getTopMostViewController() {
		return topMostActivity;
	}

	public void startWithActivity(Activity activity) {
		parentActivity = activity;
		baseContext = activity.getApplicationContext();
		topMostActivity = activity;
		inBackground = false;
		registerLifecycleCallbacks(activity.getApplication());

		bfgRating.initialize();
		bfgKochava.initialize();
		bfgKontagent.initialize();
		bfgHistoryReporting.initialize();
		bfgPlacementsInternal.initialize();

		// After the parts are set up, since bfgKochava observes the update.
		if (bfgUtils.bfgUDID() == null) {
			bfgSettings.set("BFGUDID", makeUDID());
			// Saved with write() so the new id is stored in the files-directory settings, not only
			// in memory.
			bfgSettings.write();
			post("BFUDID_NOTIFICATION_UPDATED", 0);
		}

		post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", 0);
		// Delayed so it lands after the activity's onCreate has registered for it (cold start).
		post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", 1);
	}

	/**
	 * The notification carries a null object, so only observers registered with a null object
	 * receive it; one registered for a specific object is skipped.
	 */
	private static void post(String name, int delayMs) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), delayMs);
	}

	private static void registerLifecycleCallbacks(Application application) {
		if (application == null) {
			return;
		}
		if (lifecycleCallbacks != null) {
			application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
		lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity a) {
				topMostActivity = a;
			}

			@Override
			public void onActivityPaused(Activity a) {
				// Clears only when the paused activity is still the recorded one, so an activity
				// already recorded as resumed is kept.
				if (topMostActivity == a) {
					topMostActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
				// Post-increment compares the old count: the first activity started (0 to 1) posts
				// bfg_app_resume, while a second one started on top (1 to 2) posts nothing.
				if (startedActivities++ == 0) {
					post("bfg_app_resume", 0);
					// Back from the background: the parts stopped on bfg_app_pause set up again.
					if (inBackground) {
						inBackground = false;
						post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", 0);
					}
				}
			}

			@Override
			public void onActivityStopped(Activity a) {
				// Pre-decrement compares the new count: only the last started activity stopping (1
				// to 0) posts bfg_app_pause.
				if (--startedActivities == 0) {
					inBackground = true;
					post("bfg_app_pause", 0);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				if (topMostActivity == a) {
					topMostActivity = null;
				}
			}
		};
		application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * 40 hex digits: the SHA-1 of a random UUID.
	 */
	private static String makeUDID() {
		String seed = UUID.randomUUID().toString();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255 so each byte prints as exactly two digits, e.g. byte -1
				// becomes "ff"; the 20 SHA-1 bytes give 40 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void startBranding() {
		if (parentActivity != null) {
			parentActivity.startActivity(new Intent(parentActivity, bfgBrandingViewController.class));
		}
	}

	public void showMoreGames() {
		showPage(SETTING_MORE_GAMES_URL);
	}

	public void showSupport() {
		showPage(SETTING_SUPPORT_URL);
	}

	public void showPrivacy() {
		showPage(SETTING_PRIVACY_URL);
	}

	public void showTerms() {
		showPage(SETTING_TERMS_URL);
	}

	private void showPage(String key) {
		String url = bfgSettings.getString(key, null);
		if (url != null) {
			navigateToURL(url);
		} else {
			Log.w(TAG, "No URL in settings for " + key);
		}
	}

	public void navigateToURL(String url) {
		if (url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			if (parentActivity != null) {
				parentActivity.startActivity(intent);
			} else if (baseContext != null) {
				// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				baseContext.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Nothing can open " + url, e);
		}
	}

	public void setSessionEndEvent(String event) {
		// Changes only the in-memory table; the value reaches disk with the next
		// bfgSettings.write(), and a null event removes the key.
		bfgSettings.set("session_end_event", event);
	}

	public void showView(Class<?> activityClass) {
		if (parentActivity != null) {
			parentActivity.startActivity(new Intent(parentActivity, activityClass));
		}
	}
}
