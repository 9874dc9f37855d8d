package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Base of the placement (PlayHaven) support: holds the shared instance, wires it to the
 * notifications it handles and reads the "playhaven" settings table.
 */
public abstract class bfgPlacements {

	/**
	 * Always a bfgPlacementsInternal once sharedInstance has run.
	 */
	protected static bfgPlacements z_sharedInstance;

	/**
	 * Makes the shared bfgPlacementsInternal on first use and registers its notification_*
	 * methods with the default notification center.
	 */
	public static bfgPlacements sharedInstance() {
		// Registration happens only when the instance is made, so each handler is registered once.
		if (z_sharedInstance == null) {
			bfgPlacements inst = new bfgPlacementsInternal();
			z_sharedInstance = inst;
			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			// A null object makes these fire for any sender; each named method must be public and
			// take one NSNotification.
			center.addObserver(inst, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);
			center.addObserver(inst, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
			center.addObserver(inst, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
			center.addObserver(inst, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
			center.addObserver(inst, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
		}
		return z_sharedInstance;
	}

	/** Value of key in the settings table "playhaven", or defaultValue when missing. */
	@SuppressWarnings("unchecked")
	public Object getPHSetting(String key, Object defaultValue) {
		// The settings loader stores nested JSON objects as Hashtables, which this cast expects.
		Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("playhaven");
		// A missing key and a null value both give defaultValue.
		if (settings != null && settings.get(key) != null) {
			return settings.get(key);
		}
		return defaultValue;
	}

	public abstract boolean isEnabled();

	public abstract void logPlacement(String placementTag);
}
