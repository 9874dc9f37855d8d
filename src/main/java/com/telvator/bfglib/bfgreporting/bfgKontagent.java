/*
 * Reports custom events and purchase revenue to one com.kontagent session per configured API key,
 * within the configured date range. sharedInstance subscribes to startup-settings,
 * purchase-verification and pause notifications. A settings update runs setup, which builds the
 * sessions once and starts any that are not running, tagged with the current BFGUDID and device
 * info. Pause stops the sessions, and a verified purchase looks up the product's price and logs it
 * as revenue in cents. logCustomEvent validates its arguments and maps them to short parameter
 * keys for every session, and destroy stops the sessions and drops the singleton.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Vector;

public class bfgKontagent {

    private final static String KT_SETTING_API_KEY1 = "api_key1";
    private final static String KT_SETTING_API_KEY2 = "api_key2";
    private final static String KT_SETTING_APP = "app_version";
    /**
     * setup tries the keys in this order and creates a session only for keys that are set.
     */
    private final static String KT_API_KEY_LIST[] = {KT_SETTING_API_KEY1, KT_SETTING_API_KEY2};

    private static final String TAG = "bfgKontagent";

    /**
     * Together with the max this is an inclusive level range; a level outside it is sent as this
     * minimum.
     */
    private final static int KT_MIN_LEVEL_VALUE = 0;
    private final static int KT_MAX_LEVEL_VALUE = 255;
    private final static int KT_MAX_STRING = 32; // maximum length of each detail string
    /**
     * Upper bound on the JSON length of the data table; a longer payload makes verifyEventParams
     * reject the event.
     */
    private final static int KT_MAX_DATA_JSON = 2000;

    private static bfgKontagent z_sharedInstance = null;

    /**
     * Null until setup runs while enabled with a BFGUDID; built once, then reused.
     */
    private Vector<ISession> mKTSessions;
    /**
     * BFGUDID captured by setup; custom events are rejected until it is set.
     */
    private String currBFGUDID;

    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);

            if (z_sharedInstance.mKTSessions != null) {
                for (ISession session: z_sharedInstance.mKTSessions) {
                    session.stop();
                }
                // Clearing the list lets a later setup build fresh sessions.
                z_sharedInstance.mKTSessions = null;
            }

            z_sharedInstance = null;
        }
    }

    public static Object getKTSetting(String key, Object defaultValues) {
        // Reads the "kontagent" table from settings; a missing table or key yields defaultValues.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("kontagent");
        if(settings != null && settings.get(key) != null) {
            return settings.get(key);
        }

        return defaultValues;
    }

    public static void initialize() {
        sharedInstance();
    }

    public static void logCustomEvent(String name, Integer val, Integer level, String detail1, String detail2, String detail3, Hashtable<String, Object> data) {
        // Nothing is logged before sharedInstance has created the singleton.
        if (z_sharedInstance != null)
            z_sharedInstance._logCustomEvent(name, val, level, detail1, detail2, detail3, data);
    }

    private void _logCustomEvent(String name, Integer val, Integer level, String detail1, String detail2, String detail3, Hashtable<String, Object> data) {
        if (isEnabled()) {
            // The id is put into the caller's own table, so the caller sees the extra key; it is
            // added before encoding, so it counts toward the JSON size limit.
            if (data != null && currBFGUDID != null) data.put("bfgudid", currBFGUDID);
            String jsonData = (data == null ? null : bfgSettings.writeToJSON(data));

            if (verifyEventParams(name, val, level, detail1, detail2, detail3, jsonData)) {
                // Earlier details are filled with empty strings so later ones keep their slot:
                // with only detail3 set, st1 and st2 are sent as "" alongside st3.
                if ((detail3 != null) && (detail2 == null)) detail2 = "";

                if ((detail2 != null) && (detail1 == null)) detail1 = "";

                Hashtable<String, String> params = new Hashtable<String, String>();

                if (val != null) params.put("v", Integer.toString(val.intValue()));

                // Clamps the level: level 300 sends l=0, while level 12 sends l=12.
                if (level != null) params.put("l", (level.intValue() < bfgKontagent.KT_MIN_LEVEL_VALUE || level.intValue() > bfgKontagent.KT_MAX_LEVEL_VALUE) ? Integer.toString(bfgKontagent.KT_MIN_LEVEL_VALUE) : Integer.toString(level.intValue()));

                // A 40-character detail is cut to its first 32 characters; shorter ones pass
                // unchanged.
                if (detail1 != null) params.put("st1", detail1.substring(0, Math.min(detail1.length(), bfgKontagent.KT_MAX_STRING)));

                if (detail2 != null) params.put("st2", detail2.substring(0, Math.min(detail2.length(), bfgKontagent.KT_MAX_STRING)));

                if (detail3 != null) params.put("st3", detail3.substring(0, Math.min(detail3.length(), bfgKontagent.KT_MAX_STRING)));

                if (jsonData != null) params.put("data", jsonData);

                // The same name and parameters go to every session.
                for (ISession session : mKTSessions) {
                    session.customEvent(name, params);
                }
            }
        }
        return;
    }

    private void logRevenueEvent(int amount) {
        // amount is in cents, as computed by notification_verification_succeeded.
        if (isEnabled() && mKTSessions != null) {
            for (ISession session : mKTSessions) {
                session.revenueTracking(amount, null);
            }
        }
    }

    private void setup() {
        // Without a BFGUDID setup does nothing; it runs again on the next settings update.
        if (isEnabled() && bfgUtils.bfgUDID() != null) {
            currBFGUDID = bfgUtils.bfgUDID();

            Hashtable<String, Object> deviceInfo = new Hashtable<String, Object>();
            deviceInfo.put("data", bfgUtils.standardizePostPayload(true, null));
            // v_maj falls back to "Default" when app_version is unset.
            deviceInfo.put("v_maj", (String) getKTSetting(KT_SETTING_APP, "Default"));

            // Sessions are created only on the first successful setup; later calls reuse the same
            // list.
            if (mKTSessions == null) {
                mKTSessions = new Vector<ISession>();

                for (String key : KT_API_KEY_LIST) {
                    String apiKey = (String) getKTSetting(key, null);

                    if (apiKey != null) {
                        ISession ktSession = Kontagent.createSession(bfgManager.getParentViewController(), apiKey, null, "production", "TRUE");
                        mKTSessions.add(ktSession);
                    }
                }
            }

            for (ISession session : mKTSessions) {
                // Only sessions not running are tagged, started and sent device info, so a setup
                // after a pause restarts stopped sessions without resending to running ones.
                if (!session.isStarted()) {
                    session.setCustomId(currBFGUDID);
                    session.start();
                    session.sendDeviceInformation(deviceInfo);
                }
            }
        }
    }

    public static bfgKontagent sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKontagent();
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_pause_app", "bfg_app_pause", null);
        }

        return z_sharedInstance;
    }

    private boolean verifyEventParams(String name, Integer val, Integer level, String detail1, String detail2, String detail3, String jsonData) {
        // Missing name, missing id and oversized JSON reject the event; level and detail-length
        // problems only log, because _logCustomEvent clamps and truncates them.
        boolean result = false;

        if (name == null) {
            Log.e(bfgKontagent.TAG, "Kontagent custom event: Not sent -  No name specified.");
        } else if (currBFGUDID == null) {
            Log.e(bfgKontagent.TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
        } else if (jsonData != null && jsonData.length() > bfgKontagent.KT_MAX_DATA_JSON) {
            Log.e(bfgKontagent.TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + bfgKontagent.KT_MAX_DATA_JSON + " characters.");
        } else {
            if (level != null && (level.intValue() < bfgKontagent.KT_MIN_LEVEL_VALUE || level.intValue() > bfgKontagent.KT_MAX_LEVEL_VALUE)) {
                Log.e(bfgKontagent.TAG, "Kontagent custom event: The specified level isn't between " + bfgKontagent.KT_MIN_LEVEL_VALUE + " and " + bfgKontagent.KT_MAX_LEVEL_VALUE + ". Defaulting level to " + bfgKontagent.KT_MIN_LEVEL_VALUE + ".");
            }

            if ((detail1 != null && detail1.length() > bfgKontagent.KT_MAX_STRING) || (detail2 != null && detail2.length() > bfgKontagent.KT_MAX_STRING) || (detail3 != null && detail3.length() > bfgKontagent.KT_MAX_STRING)) {
                Log.w(bfgKontagent.TAG, "details length > " + "KT_MAX_STRING" + ". Details string will be truncated.");
            }

            result = true;
        }

        return result;
    }

    public boolean isEnabled() {
        String startDate = (String) getKTSetting("start_datetime", null);
        String endDate = (String) getKTSetting("end_datetime", null);
        String apiKey1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);

        // enabled within the configured dates when at least one API key is set
        return bfgUtils.isDateEnabled(startDate, endDate) && (apiKey1 != null || apiKey2 != null);
    }

    public void notification_pause_app(NSNotification aNotification) {
        stopSessions();
    }

    public void notification_startup_settings_updated(NSNotification aNotification) {
        setup();
    }

    public void notification_verification_succeeded(NSNotification aNotification) {
        // The notification's object is taken as the purchased product's id.
        String productID = (String) aNotification.getObject();

        Hashtable<String, Object> productInfo = bfgPurchase.sharedInstance().productInformation(productID);

        String price = null;
        // price and priceMicros are read as strings, and either may be absent.
        if (productInfo != null) price = (String) productInfo.get("price");

        String priceMicros = null;
        if (productInfo != null) priceMicros = (String) productInfo.get("priceMicros");

        // Price source priority is the override, then priceMicros, then price. Each is converted
        // to cents, rounded (4.35 * 100 is 434.99... in double). For example, priceMicros 1990000
        // gives 1990000 / 1000000 * 100 = 199.
        String priceOverride = bfgSettings.getString("reporting_price_override", null);
        if (priceOverride != null) {
            logRevenueEvent((int) Math.round(Double.parseDouble(priceOverride) * 100));
        } else if (priceMicros != null) {
            logRevenueEvent((int) Math.round(Double.parseDouble(priceMicros) / 1000000 * 100));
        } else if (price != null) {
            logRevenueEvent((int) Math.round(Double.parseDouble(price) * 100));
        }
    }

    public void stopSessions() {
        // Does nothing before setup has built sessions; stopped sessions stay in the list for
        // setup to restart.
        if (mKTSessions != null) {
            for (ISession session : mKTSessions) {
                session.stop();
            }
        }
    }
}
