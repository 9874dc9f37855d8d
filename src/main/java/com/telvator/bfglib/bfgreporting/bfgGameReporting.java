/*
 * Maps each game event method onto a fixed event name passed to bfgReporting.logEvent, which
 * forwards it to bfgKontagent as a custom event. Events that carry an id use the three-argument
 * log helper and the rest use the one-argument helper; logCustomEvent skips bfgReporting and calls
 * bfgKontagent directly.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * The game's named events: each is logged through bfgReporting, with its id as a parameter where
 * it has one (a null id is left out).
 */
public class bfgGameReporting {
    private static bfgGameReporting z_sharedInstance = null;

    public static bfgGameReporting sharedInstance() {
        if (z_sharedInstance == null) z_sharedInstance = new bfgGameReporting();
        return z_sharedInstance;
    }

    private static void log(String name) {
        // Passes no parameter table at all, unlike the three-argument form.
        bfgReporting.sharedInstance().logEvent(name, null);
    }

    private static void log(String name, String key, String value) {
        // Always builds a table, left empty when value is null, so an id event with a null id
        // still sends an empty table instead of null.
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (value != null) params.put(key, value);
        bfgReporting.sharedInstance().logEvent(name, params);
    }

    public void logMainMenuShown() { log("mainMenuShown"); }
    public void logLevelStart(String levelId) { log("levelStart", "levelId", levelId); }
    public void logLevelFinished(String levelId) { log("levelFinished", "levelId", levelId); }
    public void logPurchasePayWallShown(String placement) { log("purchasePayWallShown", "placement", placement); }
    public void logPurchasePayWallClosed() { log("purchasePayWallClosed"); }
    public void logGameCompleted() { log("gameCompleted"); }
    public void logAchievementEarned(String achievementId) { log("achievementEarned", "achievementId", achievementId); }
    public void logMiniGameStart(String miniGameId) { log("miniGameStart", "miniGameId", miniGameId); }
    public void logMiniGameSkipped(String miniGameId) { log("miniGameSkipped", "miniGameId", miniGameId); }
    public void logMiniGameFinished(String miniGameId) { log("miniGameFinished", "miniGameId", miniGameId); }
    public void logGameHintRequested() { log("gameHintRequested"); }
    public void logOptionsShown() { log("optionsShown"); }
    public void logPurchaseMainMenuShown() { log("purchaseMainMenuShown"); }
    public void logRateMainMenuCanceled() { log("rateMainMenuCanceled"); }

    /** Goes straight to bfgKontagent; data, when given, is sent as {"data": data}. */
    public void logCustomEvent(String name, int value, int level, String detail1, String detail2, String detail3, String data) {
        // With data null, table stays null and bfgKontagent receives no table; value, level and
        // the details pass through unchanged.
        Hashtable<String, Object> table = null;
        if (data != null) {
            table = new Hashtable<String, Object>();
            table.put("data", data);
        }
        bfgKontagent.logCustomEvent(name, value, level, detail1, detail2, detail3, table);
    }
}
