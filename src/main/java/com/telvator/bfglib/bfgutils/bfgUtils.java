package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Static helpers: resources by name, the app's name, date windows, the BFGUDID and the standard
 * device fields sent with reports.
 */
public class bfgUtils {
	private static final String TAG = "bfgUtils";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Id of the named resource in the app package, 0 when there is none.
	 */
	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier gives 0 for a missing name, and 0 is never a valid resource id, so callers
		// test for 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Returns the named string of the app package, or null (with an error logged) when there is no
	 * such resource.
	 */
	public static String getStringFromRes(String name) {
		Context context = bfgManager.getBaseContext();
		int id = getResourceId(context, "string", name);
		if (id == 0) {
			Log.e(TAG, "No string resource " + name);
			return null;
		}
		return context.getString(id);
	}

	/**
	 * Returns the named color, or 0 with an error logged when it is missing; 0 is also transparent
	 * black, so callers cannot tell the two apart.
	 */
	public static int getColorFromRes(String name) {
		Context context = bfgManager.getBaseContext();
		int id = getResourceId(context, "color", name);
		if (id == 0) {
			Log.e(TAG, "No color resource " + name);
			return 0;
		}
		return context.getResources().getColor(id, null);
	}

	/**
	 * loadLabel falls back to the package name when the application has no label.
	 */
	public static String getAppDisplayName() {
		Context context = bfgManager.getBaseContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * True when now is at or after start and, if end is given, at or before end. A missing or
	 * unreadable date gives false.
	 */
	public static boolean isDateEnabled(String start, String end) {
		if (start == null) {
			return false;
		}
		// A new format on each call, because SimpleDateFormat is not thread-safe. Locale.US keeps
		// digit parsing the same on every device, and times are read in the device's default time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			Date now = new Date();
			Date startDate = format.parse(start);
			// before and after are strict, so a start or end equal to now still counts as inside
			// the window.
			if (now.before(startDate)) {
				return false;
			}
			// A null end leaves the window open after start. An unreadable end gives false even
			// when start is valid.
			if (end != null) {
				Date endDate = format.parse(end);
				if (now.after(endDate)) {
					return false;
				}
			}
			return true;
		} catch (ParseException e) {
			Log.e(TAG, "Bad date in " + start + " / " + end);
			return false;
		}
	}

	/**
	 * The BFGUDID setting, null until bfgManager has made it.
	 */
	public static String bfgUDID() {
		// Missing key gives the null default.
		return bfgSettings.getString("BFGUDID", null);
	}

	/**
	 * The device's standard fields (app version, OS version, model, language, udid) plus extra.
	 */
	public static Hashtable<String, Object> standardizePostPayload(boolean includeDevice, Hashtable<String, Object> extra) {
		// Hashtable rejects null values, so each field below is put only when it is non-null.
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		Context context = bfgManager.getBaseContext();
		String appVersion = null;
		if (context != null) {
			try {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "No package info", e);
			}
		}
		if (appVersion != null) {
			payload.put("app_version", appVersion);
		}
		if (Build.VERSION.RELEASE != null) {
			payload.put("os_version", Build.VERSION.RELEASE);
		}
		if (Build.MODEL != null) {
			payload.put("model", Build.MODEL);
		}
		// The language code is never null, so it goes in without a check.
		payload.put("language", Locale.getDefault().getLanguage());
		String udid = bfgUDID();
		if (udid != null) {
			payload.put("udid", udid);
		}
		// putAll runs last, so an extra entry with the same key (for example "udid") replaces the
		// standard value.
		if (extra != null) {
			payload.putAll(extra);
		}
		return payload;
	}
}
