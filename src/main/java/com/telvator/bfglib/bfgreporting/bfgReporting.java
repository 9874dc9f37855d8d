package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

/**
 * Event and data reporting: events go on to bfgKontagent as custom events (parameters as their
 * data); data entries are kept in the settings table "reporting_data".
 */
public class bfgReporting {
    private static final String TAG = "bfgReporting";
    /**
     * Settings key of the data table; it is saved only when bfgSettings.write() runs.
     */
    private static final String DATA_KEY = "reporting_data";

    private static bfgReporting z_sharedInstance = null;

    public static bfgReporting sharedInstance() {
        if (z_sharedInstance == null) z_sharedInstance = new bfgReporting();
        return z_sharedInstance;
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void logEvent(String name, Hashtable<String, String> params) {
        Log.i(TAG, "logEvent " + name + " " + params);
        // The parameters are copied into a new Object-valued table; the caller's table is not
        // passed on.
        bfgKontagent.logCustomEvent(name, null, null, null, null, null,
                params == null ? null : new Hashtable<String, Object>(params));
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> dataTable() {
        Object o = bfgSettings.get(DATA_KEY);
        // Anything else stored under the key is replaced by an empty table on the next logData or
        // logDataIncrement.
        return (o instanceof Hashtable) ? (Hashtable<String, Object>) o : new Hashtable<String, Object>();
    }

    /** Keeps value under the id in the settings table "reporting_data". */
    public void logData(int id, String value) {
        Log.i(TAG, "logData " + id + " " + value);
        Hashtable<String, Object> data = dataTable();
        // Ids are string keys: 7 is kept under "7"; a null value removes the entry.
        if (value == null) data.remove(String.valueOf(id));
        else data.put(String.valueOf(id), value);
        // Changes memory only; bfgSettings.write() keeps it.
        bfgSettings.set(DATA_KEY, data);
    }

    /** Adds one to the number kept under the id (missing counts as 0). */
    public void logDataIncrement(int id) {
        Hashtable<String, Object> data = dataTable();
        Object old = data.get(String.valueOf(id));
        // A missing or non-number entry counts as 0, so the first call stores 1; a saved 2.0
        // becomes 3.
        int count = (old instanceof Number ? ((Number) old).intValue() : 0) + 1;
        data.put(String.valueOf(id), count);
        Log.i(TAG, "logDataIncrement " + id + " " + count);
        bfgSettings.set(DATA_KEY, data);
    }

    /** Sends the rating survey's answers as one event, "ratePrompt_survey". */
    public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Booleans are sent as the text "true" or "false".
        params.put("confused", String.valueOf(confused));
        params.put("no_reward", String.valueOf(noReward));
        params.put("tech_issue", String.valueOf(techIssue));
        if (comments != null) params.put("comments", comments);
        logEvent("ratePrompt_survey", params);
    }
}
