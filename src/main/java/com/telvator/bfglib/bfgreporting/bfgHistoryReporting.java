/*
 * Records when the app was first seen and sends day-one and day-three retention events through
 * bfgKochava, each at most once. sharedInstance loads the persisted history table, which on first
 * run is created holding the current time under the epoch key. It caches that start time in static
 * state and registers for app pause and resume notifications, and both of those call didVisitOnDay
 * with the current time. The history table also records which retention events were sent and is
 * written back to settings after each send, so sends are not repeated after a restart.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

public class bfgHistoryReporting {

    public static final String HISTORY_KEY = "hist";
    public static final String HISTORY_EPOCH_KEY = "st";

    /**
     * Marker stored against a retention key; only the key's presence is ever checked.
     */
    private final long RETENTION_SENT = 1;

    /**
     * First-launch time in milliseconds, set by getHistory; until then it holds Long.MIN_VALUE.
     */
    private static long startDate = Long.MIN_VALUE;
    /**
     * 86,400,000 milliseconds per day; the int product fits before it is widened to long.
     */
    private static final long dayInEpochTime = 1000 * 60 * 60 * 24;
    private static final long FIRST_DAY = 1 * dayInEpochTime;
    private static final long SECOND_DAY = 2 * dayInEpochTime;
    private static final long THIRD_DAY = 3 * dayInEpochTime;
    private static final long FOURTH_DAY = 4 * dayInEpochTime;

    private static bfgHistoryReporting z_sharedInstance = null;

    /**
     * Shared static table holding the epoch key plus one key per retention event already sent.
     */
    private static Hashtable<String, Long> history = null;

    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }

    public static void initialize() {
        sharedInstance();
    }

    public static bfgHistoryReporting sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgHistoryReporting();
            // Loading history also sets startDate, so didVisitOnDay depends on sharedInstance
            // having run first.
            history = z_sharedInstance.getHistory();
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_pause", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
        }
        return z_sharedInstance;
    }

    // Sends each retention event at most once, when the visit falls within its window after the first launch.
    public void didVisitOnDay(long time) {
        // Both window bounds are inclusive: with start 0, a visit at 1.5 days falls in [1, 2] days
        // and sends D1, while a visit at 2.5 days matches neither window. The else means at most
        // one event per call.
        if (!history.containsKey(bfgKochava.KOCHAVA_DAY_ONE_RETENTION) && (startDate + FIRST_DAY <= time) && (startDate + SECOND_DAY >= time)) {
            bfgKochava.sharedInstance().sendEvent(bfgKochava.KOCHAVA_DAY_ONE_RETENTION, bfgKochava.KOCHAVA_DAY_ONE_RETENTION);
            history.put(bfgKochava.KOCHAVA_DAY_ONE_RETENTION, RETENTION_SENT);
            // Saving the whole table right after the send keeps a later launch from sending the
            // event again.
            bfgSettings.set(HISTORY_KEY, history);
        } else if (!history.containsKey(bfgKochava.KOCHAVA_DAY_THREE_RETENTION) && (startDate + THIRD_DAY <= time) && (startDate + FOURTH_DAY >= time)) {
            bfgKochava.sharedInstance().sendEvent(bfgKochava.KOCHAVA_DAY_THREE_RETENTION, bfgKochava.KOCHAVA_DAY_THREE_RETENTION);
            history.put(bfgKochava.KOCHAVA_DAY_THREE_RETENTION, RETENTION_SENT);
            bfgSettings.set(HISTORY_KEY, history);
        }
    }

    public void notification_on_pause(NSNotification aNotification) {
        didVisitOnDay(System.currentTimeMillis());
        return;
    }

    public void notification_on_resume(NSNotification aNotification) {
        didVisitOnDay(System.currentTimeMillis());
        return;
    }

    public Hashtable<String, Long> getHistory() {
        // Reads the table that settings stored under the history key; null means this is the first
        // run.
        Hashtable<String, Long> historyTable = (Hashtable<String, Long>) bfgSettings.get(HISTORY_KEY);

        if (historyTable == null) {
            historyTable = new Hashtable<String, Long>();
            historyTable.put(HISTORY_EPOCH_KEY, System.currentTimeMillis());
            bfgSettings.set(HISTORY_KEY, historyTable);
        }

        // Caches the first-launch time that the retention windows in didVisitOnDay are measured
        // from.
        startDate = historyTable.get(HISTORY_EPOCH_KEY);
        return historyTable;
    }
}
