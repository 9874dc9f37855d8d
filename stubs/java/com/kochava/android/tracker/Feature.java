/*
 * Stand-in for the Kochava tracker SDK (com.kochava.android.tracker.Feature): a plain replacement
 * written from its caller, bfgKochava. It sends nothing; it logs each call under tag "Kochava".
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Feature {
    private static final String TAG = "Kochava";

    private final String appId;

    public Feature(Context context, String appId) {
        this.appId = appId;
        Log.i(TAG, "init " + appId);
    }

    public void event(String name, String value) {
        Log.i(TAG, "event " + name + " " + value);
    }

    public void linkIdentity(Map<String, String> identities) {
        Log.i(TAG, "linkIdentity " + identities);
    }
}
