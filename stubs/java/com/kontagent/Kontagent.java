/*
 * Stand-in for the Kontagent SDK (com.kontagent.Kontagent.createSession): a plain replacement
 * written from its caller, bfgKontagent. Its sessions keep started/stopped and their custom id,
 * send nothing, and log each call under tag "Kontagent".
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import com.kontagent.session.ISession;

import java.util.Map;

/**
 * Only keeps its own started flag and custom id and logs; nothing leaves the process, unlike the
 * real SDK, which reports sessions and events to its service. senderId and revenueTracking's
 * params are ignored.
 */
public class Kontagent {
    private static final String TAG = "Kontagent";

    public static ISession createSession(Context context, String apiKey, String senderId, String mode, String testMode) {
        Log.i(TAG, "createSession " + apiKey + " " + mode + " " + testMode);
        return new Session(apiKey);
    }

    private static class Session implements ISession {
        private final String apiKey;
        private boolean started = false;
        private String customId = null;

        Session(String apiKey) {
            this.apiKey = apiKey;
        }

        public boolean start() {
            started = true;
            Log.i(TAG, "start " + apiKey);
            return true;
        }

        public void stop() {
            started = false;
            Log.i(TAG, "stop " + apiKey);
        }

        public boolean isStarted() {
            return started;
        }

        public void setCustomId(String id) {
            customId = id;
            Log.i(TAG, "customId " + apiKey + " " + id);
        }

        public void customEvent(String name, Map<String, String> params) {
            Log.i(TAG, "customEvent " + apiKey + " " + name + " " + params);
        }

        public void revenueTracking(int amount, Map<String, String> params) {
            Log.i(TAG, "revenue " + apiKey + " " + amount);
        }

        public void sendDeviceInformation(Map<String, Object> info) {
            Log.i(TAG, "deviceInfo " + apiKey + " " + info);
        }
    }
}
