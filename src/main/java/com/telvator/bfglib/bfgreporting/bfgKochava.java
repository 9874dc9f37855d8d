/*
 * Forwards install, open, purchase and retention events to a com.kochava Feature tracker while the
 * configured start and end dates allow it. sharedInstance creates the singleton and subscribes it
 * to user-id, startup-settings, purchase-verification and resume notifications. sendEvent holds
 * events in a static queue until setup has built the tracker from the app_id setting. setup and
 * every later direct send flush the queue first, so events leave in arrival order. initialize also
 * sends the install event once, guarded by a persisted flag.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class bfgKochava {

    public static final String KOCHAVA_FIRST_LAUNCH_KEY = "bfginstall";
    public static final String KOCHAVA_OPEN_KEY = "open";
    public static final String KOCHAVA_PURCHASE_KEY = "revenue";

    public static final String KOCHAVA_DAY_ONE_RETENTION = "D1";
    public static final String KOCHAVA_DAY_THREE_RETENTION = "D3";

    private static final String TAG = "bfgKochava";

    private static bfgKochava z_sharedInstance = null;

    private String kochavaAppID;
    /**
     * Static, so events waiting for a tracker outlive any one instance until destroy clears them.
     */
    private static LinkedBlockingQueue<KeyValuePair> eventQueue = new LinkedBlockingQueue<KeyValuePair>();

    /**
     * Null until setup runs while enabled; sendEvent uses it to choose between queuing and
     * sending.
     */
    private Feature kTracker = null;

    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }

        eventQueue.clear();
    }

    public static void initialize() {
        sharedInstance();

        // The flag is stored before sending, so later calls never resend; if reporting is disabled
        // at that moment, sendEvent drops the event rather than queuing it.
        if (!bfgSettings.getBoolean(KOCHAVA_FIRST_LAUNCH_KEY, false)) {
            bfgSettings.set(KOCHAVA_FIRST_LAUNCH_KEY, true);
            sharedInstance().sendEvent(KOCHAVA_FIRST_LAUNCH_KEY, KOCHAVA_FIRST_LAUNCH_KEY);
        }
    }

    // Sends events that were queued before the tracker existed.
    private void runEventQueue() {
        // Each pair is sent and then removed; the queue's iterator tolerates removal during the
        // loop.
        for (KeyValuePair kv : eventQueue) {
            kTracker.event(kv.key, kv.value);
            eventQueue.remove(kv);
        }

        return;
    }

    private void setup() {
        if (isEnabled()) {
            String appID = (String) getKochavaSetting("app_id", null);

            // A tracker is built on the first enabled setup, or again when app_id changes to a
            // different non-null value; a null app_id keeps any existing tracker.
            if ((kTracker == null) || (appID != null && !appID.equals(kochavaAppID))) {
                kochavaAppID = appID;
                kTracker = new Feature(bfgManager.getBaseContext(), kochavaAppID);
            }

            // Flushes events that were queued while the tracker was missing.
            runEventQueue();
        }
        return;
    }

    public Object getKochavaSetting(String key, Object defaultValues) {
        // Reads the "kochava" table from settings; a missing table or key yields defaultValues.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("kochava");
        if(settings != null && settings.get(key) != null) {
            return settings.get(key);
        }

        return defaultValues;
    }

    public boolean isEnabled() {
        String startDate = (String) getKochavaSetting("start_datetime", null);
        String endDate = (String) getKochavaSetting("end_datetime", null);
        // Either bound may be null; how that is treated is decided by bfgUtils.isDateEnabled.
        return bfgUtils.isDateEnabled(startDate, endDate);
    }

    public void notification_bfgudid_updated(NSNotification aNotification) {
        // setup runs first so that a tracker can exist before the identity is linked.
        setup();

        if (isEnabled()) {
            String bfgudid = (String) bfgSettings.get("BFGUDID");

            if (kTracker != null ) {
                // Links the id only when it is non-null and differs from the fixed string compared
                // here.
                if ((bfgudid != null) && !bfgudid.equals("0000000000000000000000000000000000000000")) {
                    Map<String, String> identities = new HashMap<String, String>();
                    identities.put("BFGUDID", bfgudid);
                    kTracker.linkIdentity(identities);
                }
            }
        }
    }

    public void notification_on_resume(NSNotification aNotification) {
        sendEvent(bfgKochava.KOCHAVA_OPEN_KEY, bfgKochava.KOCHAVA_OPEN_KEY);
    }

    public void notification_startup_settings_updated(NSNotification aNotification) {
        setup();
    }

    public void notification_verification_succeeded(NSNotification aNotification) {
        sendEvent(KOCHAVA_PURCHASE_KEY, KOCHAVA_PURCHASE_KEY);
    }

    public static bfgKochava sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKochava();

            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
        }

        return z_sharedInstance;
    }

    public void sendEvent(String event, String string) {
        if (isEnabled()) {
            if (kTracker == null) {
                // With no tracker yet, the event waits in the queue for setup or a later send.
                eventQueue.add(new KeyValuePair(event, string));
            } else {
                // Older queued events go out before this one to keep their order.
                runEventQueue();
                kTracker.event(event, string);
            }
        }
    }

    /**
     * Event name and value held together while waiting in the queue.
     */
    public static class KeyValuePair {
        public String key = null;
        public String value = null;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
