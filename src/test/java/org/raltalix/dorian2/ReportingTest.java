/*
 * Checks the Kontagent and Kochava reporting layers by reading the lines each logs under its tag.
 * go() saves a settings object built from the JSON fragments below and starts the game; post()
 * delivers a notification at once; on() builds a Hashtable from alternating keys and values.
 * Kontagent runs one session per api key, so every event shows up twice, k1 then k2. Kochava's
 * install and retention events depend on state that outlasts newProcess(), such as the hist.st
 * first-start time.
 */
package org.raltalix.dorian2;

import com.android.vending.billing.StoreBilling;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.*;

public class ReportingTest extends GameTestBase {
	/**
	 * W starts a window in 2000 with no end; F starts one in 2999, so the service stays off.
	 */
	static final String W = "\"start_datetime\":\"2000-01-01 00:00:00\"", F = "\"start_datetime\":\"2999-01-01 00:00:00\"";
	/**
	 * Left open: callers append a window fragment and the closing brace.
	 */
	static final String KT = "\"kontagent\":{\"api_key1\":\"k1\",\"api_key2\":\"k2\",", KO = "\"kochava\":{\"app_id\":\"a\",";

	private void go(String json) throws Exception {
		savedSettings("{" + json + "}");
		start();
	}

	private static void post(String name, Object o) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, o), 0);
	}

	private static Hashtable<String, Object> on(String... kv) {
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
		return t;
	}

	/** Each _bfgRep_* call reaches both Kontagent sessions as its named event with its values; unconfigured, nothing. */
	@Test
	public void gameEventsReachKontagent() throws Exception {
		go(KT + W + "}");
		ShadowLog.clear();
		BFGInterface._bfgRep_MainMenuShown();
		BFGInterface._bfgRep_LevelStart("L1");
		BFGInterface._bfgRep_LevelFinished("L2");
		BFGInterface._bfgRep_PurchasePayWallShown("pw");
		BFGInterface._bfgRep_PurchasePayWallClose("pw");
		BFGInterface._bfgRep_GameCompleted();
		BFGInterface._bfgRep_AchievementEarned("a1");
		BFGInterface._bfgRep_MiniGameStart("m1");
		BFGInterface._bfgRep_MiniGameSkipped("m2");
		BFGInterface._bfgRep_MiniGameFinished("m3");
		BFGInterface._bfgRep_GameHintRequested();
		BFGInterface._bfgRep_OptionsShown();
		BFGInterface._bfgRep_PurchaseMainMenuShown();
		BFGInterface._bfgRep_RateMainMenuCanceled();
		BFGInterface._bfgRep_CustomEvent("c1");
		BFGInterface._bfgRep_CustomEvent("c2", "x", 5);
		List<String> l = logs("Kontagent");
		String[] ev = { "mainMenuShown {}", "levelStart|levelId\":\"L1", "levelFinished|levelId\":\"L2",
				"purchasePayWallShown|placement\":\"pw", "purchasePayWallClosed {}", "gameCompleted {}",
				"achievementEarned|achievementId\":\"a1", "miniGameStart|miniGameId\":\"m1",
				"miniGameSkipped|miniGameId\":\"m2", "miniGameFinished|miniGameId\":\"m3",
				"gameHintRequested {}", "optionsShown {}", "purchaseMainMenuShown {}", "rateMainMenuCanceled {}",
				"c1 {|v=0|l=0", "c2 {|v=5|l=0|st1=x|st2=x|st3=x" };
		assertEquals(l.toString(), 32, l.size());
		for (int i = 0; i < 32; i++) {
			String[] f = ev[i / 2].split("\\|");
			assertTrue(l.get(i), l.get(i).startsWith("customEvent k" + (i % 2 + 1) + " " + f[0]));
			for (String x : f) assertTrue(l.get(i), l.get(i).contains(x));
		}
		newProcess();
		// With no kontagent block, the same calls log nothing.
		go("");
		BFGInterface._bfgRep_MainMenuShown();
		BFGInterface._bfgRep_CustomEvent("c1");
		assertTrue(logs("Kontagent").isEmpty());
	}

	/** Sessions start per key with the BFGUDID once it exists, and revenue before that sends nothing; level, detail and data rules; going to the background stops, coming back restarts. */
	@Test
	public void kontagentRules() throws Exception {
		// F keeps Kontagent off at start; replacing its setting below opens the window.
		go(KT + F + "}");
		bfgSettings.set("kontagent", on("api_key1", "k1", "api_key2", "k2", "start_datetime", "2000-01-01 00:00:00"));
		// Before a session exists, neither this event nor the revenue below is sent, even with an
		// override.
		bfgKontagent.logCustomEvent("e", 1, 1, null, null, null, null);
		bfgSettings.set("reporting_price_override", "1");
		bfgKontagent.sharedInstance().notification_verification_succeeded(NSNotification.notificationWithName("", "s"));
		assertTrue(logs("Kontagent").isEmpty());
		// Re-reading settings, now inside the window, starts both sessions.
		post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		String u = bfgUtils.bfgUDID();
		List<String> l = logs("Kontagent");
		// Order: both createSession lines, then customId, start and deviceInfo per key; k = 2
		// reads indexes 5 to 7.
		assertEquals(l.toString(), 8, l.size());
		for (int k = 1; k < 3; k++) {
			assertEquals("createSession k" + k + " production TRUE", l.get(k - 1));
			assertEquals(Arrays.asList("customId k" + k + " " + u, "start k" + k), l.subList(3 * k - 1, 3 * k + 1));
			assertTrue(l.get(3 * k + 1).startsWith("deviceInfo k" + k + " {") && l.get(3 * k + 1).contains(u));
		}
		ShadowLog.clear();
		// Level 300 is sent as l=0, and the third string is cut to its first 32 characters.
		bfgKontagent.logCustomEvent("e", 1, 300, null, null, "abcdefghijklmnopqrstuvwxyz0123456789", null);
		// The 2000-character data value and the null name below send nothing: the two lines come
		// from the first call, one per key.
		bfgKontagent.logCustomEvent("e", 1, -1, null, null, null, on("d", new String(new char[2000]).replace('\0', 'x')));
		bfgKontagent.logCustomEvent(null, 1, 1, null, null, null, null);
		l = logs("Kontagent");
		assertEquals(l.toString(), 2, l.size());
		for (String x : new String[] { "l=0", "st1=,", "st2=,", "st3=abcdefghijklmnopqrstuvwxyz012345," })
			assertTrue(l.get(0), l.get(0).replace('}', ',').contains(x));
		ShadowLog.clear();
		// Pausing alone stops nothing; stop ends both sessions.
		controller.pause();
		assertTrue(logs("Kontagent").isEmpty());
		controller.stop();
		assertEquals(Arrays.asList("stop k1", "stop k2"), logs("Kontagent"));
		// Returning repeats the eight-line startup, with start k2 again at index 6.
		controller.restart().resume();
		assertEquals(8, logs("Kontagent").size());
		assertEquals("start k2", logs("Kontagent").get(6));
	}

	/** A verified purchase sends revenue in cents from the price override, else priceMicros, else price. */
	@Test
	public void revenueInCents() throws Exception {
		go(KT + W + "}");
		// 1150000 micros is 1.15, sent as 115 cents; p has no micros, so 4.35 gives 435; the
		// override 0.29 gives 29 ahead of micros.
		StoreBilling.setProduct("m", "4.35", "1150000", "USD");
		StoreBilling.setProduct("p", "4.35", null, "USD");
		bfgPurchase.sharedInstance().acquireProductInformation("m");
		bfgPurchase.sharedInstance().acquireProductInformation("p");
		ShadowLog.clear();
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "m");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "p");
		bfgSettings.set("reporting_price_override", "0.29");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "m");
		assertEquals(Arrays.asList("revenue k1 115", "revenue k2 115", "revenue k1 435", "revenue k2 435", "revenue k1 29",
				"revenue k2 29"), logs("Kontagent"));
	}

	/** Install once ever, open per return, revenue, queued events in order (also after a destroy), identity unless zeros; nothing outside the window. */
	@Test
	public void kochava() throws Exception {
		savedSettings("{" + KO + W + "}}");
		// Gives bfgManager a context before start(), since sendEvent below runs first.
		setStatic("com.telvator.bfglib.bfgManager", "baseContext", RuntimeEnvironment.getApplication());
		// Drops any earlier instance so init and the queued event come from this test.
		bfgKochava.destroy();
		// Sent before start, it is logged right after init and ahead of install.
		bfgKochava.sharedInstance().sendEvent("early", "1");
		start();
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "s");
		controller.pause().stop().restart().resume();
		assertEquals(Arrays.asList("init a", "event early 1", "event bfginstall bfginstall", "linkIdentity {BFGUDID="
				+ bfgUtils.bfgUDID() + "}", "event open open", "event revenue revenue", "event open open"), logs("Kochava"));
		controller.pause();
		newProcess();
		// A later process repeats neither install nor identity, only open.
		start();
		bfgSettings.set("BFGUDID", "0000000000000000000000000000000000000000");
		post("BFUDID_NOTIFICATION_UPDATED", null);
		assertEquals(Arrays.asList("init a", "event open open"), logs("Kochava"));
		newProcess();
		// Out of window at start, only init is logged; neither the revenue nor the later in-window
		// settings update sends anything.
		go(KO + F + "}");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "s");
		bfgSettings.set("kochava", on("app_id", "a", "start_datetime", "2000-01-01 00:00:00"));
		post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		assertEquals(Arrays.asList("init a"), logs("Kochava"));
	}

	private void retention(long hours, String sent) throws Exception {
		// E.g. hours 30 puts st 108000000 ms in the past.
		long st = System.currentTimeMillis() - hours * 3600000;
		go(KO + W + "},\"hist\":{\"st\":" + st + "}");
		// The day event appears once, between the open at start and the open on return.
		controller.pause().stop().restart().resume().pause();
		assertEquals(Arrays.asList("init a", "event bfginstall bfginstall", "linkIdentity {BFGUDID=" + bfgUtils.bfgUDID()
				+ "}", "event open open", "event " + sent + " " + sent, "event open open"), logs("Kochava"));
		newProcess();
		start();
		controller.pause();
		// A later process sends only open, no day event.
		assertEquals(Arrays.asList("init a", "event open open"), logs("Kochava"));
		// The stored first start is not overwritten by later starts.
		assertEquals(st, ((Hashtable<?, ?>) bfgSettings.get("hist")).get("st"));
		newProcess();
	}

	/** D1 once between 24 and 48 hours after the first start, D3 once between 72 and 96; the first start is kept. */
	@Test
	public void retention() throws Exception {
		retention(30, "D1");
		retention(80, "D3");
	}
}
