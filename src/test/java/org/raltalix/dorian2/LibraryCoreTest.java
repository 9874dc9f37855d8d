/*
 * Exercises the bfglib core under Robolectric: cold-start branding, the settings-driven web pages,
 * settings persistence, the device id, startup fan-out to the services, connectivity, date windows
 * and the notification center. Tests that count notifications create a Rec before start() so that
 * posts made during startup are caught. They advance the main looper by set durations to release
 * delayed posts and timers. next() consumes one started intent per call, so the order of calls
 * decides what each assertion sees.
 */
package org.raltalix.dorian2;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.*;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LibraryCoreTest extends GameTestBase {
	/**
	 * Collects delivered notification names in arrival order; the center is given the method name
	 * "on" as a string, so renaming the method breaks delivery without a compile error.
	 */
	public static class Rec {
		public List<String> got = new ArrayList<String>();
		public void on(NSNotification n) { got.add(n.getName()); }
		Rec(String... names) { for (String n : names) NSNotificationCenter.defaultCenter().addObserver(this, "on", n, null); }
	}

	/**
	 * The delay is in milliseconds of looper time: notificationCenter shows a 50 ms post still
	 * pending after 40 ms and delivered by 60 ms.
	 */
	private static void post(String name, int delay) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), delay);
	}

	private Intent next() { return shadowOf(activity).getNextStartedActivity(); }

	/**
	 * Local time now plus offsetMs, in the layout that isDateEnabled is given; Locale.US keeps the
	 * digits ASCII.
	 */
	private static String at(long offsetMs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offsetMs));
	}

	/** Cold start: the continue notification reaches _handleColdStart, which shows branding that closes itself. */
	@Test
	public void coldStartShowsBranding() {
		Rec r = new Rec("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertEquals(1, r.got.size());
		assertEquals(bfgBrandingViewController.class.getName(), next().getComponent().getClassName());
		assertNull(next());
		// Robolectric only records the intent, so the branding screen is built here to watch its
		// timer.
		bfgBrandingViewController b = Robolectric.buildActivity(bfgBrandingViewController.class).setup().get();
		assertFalse(b.isFinishing());
		// 2.1 s is enough for it to finish itself, yet it was not finishing right after setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(b.isFinishing());
	}

	/** Pages open their settings URLs; more games is recorded and _bfgIsMoreGamesShowed answers it. */
	@Test
	public void pagesOpenUrls() throws Exception {
		savedSettings("{\"support_url\":\"https://s.test/\"}");
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		while (next() != null) ;
		assertFalse(BFGInterface._bfgIsMoreGamesShowed());
		BFGInterface._bfgShowSupport();
		BFGInterface._bfgShowPrivacy();
		BFGInterface._bfgShowTerms();
		BFGInterface._bfgShowMoreGames();
		// Listed opposite to the call order, since next() returns the most recently started intent
		// first.
		for (String u : new String[] { "https://www.example.com/moregames", "https://www.example.com/terms", "https://www.example.com/privacy", "https://s.test/" }) {
			Intent i = next();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(u, i.getDataString());
		}
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("IS_MORE_GAMES_SHOWED", false));
		assertTrue(BFGInterface._bfgIsMoreGamesShowed());
	}

	/** Settings written come back after a reload, nested as Hashtable and big numbers as Long; defaults hold. */
	@Test
	public void settingsLast() throws Exception {
		start();
		assertEquals(1, bfgSettings.getInteger("ratings_prompt", 0));
		assertEquals("https://www.example.com/review", bfgSettings.getString("review_url", null));
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		// 5000000000 exceeds Integer.MAX_VALUE, so it must come back as a Long while 7 stays an
		// Integer.
		t.put("n", 5000000000L);
		t.put("i", 7);
		bfgSettings.set("t", t);
		bfgSettings.set("b", true);
		bfgSettings.write();
		// Clearing the cached table makes the next read load what write stored.
		setStatic("com.telvator.bfglib.bfgSettings", "settings", null);
		Hashtable<?, ?> back = (Hashtable<?, ?>) bfgSettings.get("t");
		assertEquals(5000000000L, back.get("n"));
		assertEquals(7, back.get("i"));
		assertTrue(bfgSettings.getBoolean("b", false));
		assertEquals(1, bfgSettings.getInteger("ratings_prompt", 0));
	}

	/** The first start makes and announces one 40-hex-digit BFGUDID; a later start keeps it silently. */
	@Test
	public void deviceIdKept() throws Exception {
		// Created before start() because the first id is announced during startup.
		Rec r = new Rec("BFUDID_NOTIFICATION_UPDATED");
		start();
		String id = bfgUtils.bfgUDID();
		assertTrue(id, id.matches("[0-9a-f]{40}"));
		assertEquals(1, r.got.size());
		// A relaunch with a fresh recorder, so this start is counted alone.
		newProcess();
		r = new Rec("BFUDID_NOTIFICATION_UPDATED");
		start();
		assertEquals(id, bfgUtils.bfgUDID());
		assertEquals(0, r.got.size());
	}

	/** Startup initialises the parts, whose observers get the startup settings notification. */
	@Test
	public void startupReachesParts() throws Exception {
		// A start in 2000 with no end keeps both services inside their window.
		String on = "{\"start_datetime\":\"2000-01-01 00:00:00\",";
		savedSettings("{\"kontagent\":" + on + "\"api_key1\":\"k1\"},\"playhaven\":" + on + "\"token\":\"t\",\"secret\":\"s\"}}");
		Rec r = new Rec("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
		start();
		assertEquals(1, r.got.size());
		assertTrue(logs("Kontagent").toString(), logs("Kontagent").contains("start k1"));
		assertTrue(logs("PlayHaven").contains("configure"));
	}

	/** Connectivity: internet with Wi-Fi or mobile, Wi-Fi only with Wi-Fi, reachability 0 without a network. */
	@Test
	public void connectivity() {
		start();
		// One instance is read after each change, so its status follows the network rather than
		// being fixed at creation.
		bfgReachability reach = bfgReachability.reachabilityForInternetConnection();
		// Arguments are (Wi-Fi, mobile), as the assertions below show.
		network(false, false);
		assertFalse(BFGInterface.hasInternetConnection());
		assertFalse(BFGInterface._bfgHasWiFi());
		assertEquals(0, reach.currentReachabilityStatus());
		network(true, false);
		assertTrue(BFGInterface.hasInternetConnection());
		assertTrue(BFGInterface._bfgHasWiFi());
		assertNotEquals(0, reach.currentReachabilityStatus());
		network(false, true);
		assertTrue(BFGInterface.hasInternetConnection());
		assertFalse(BFGInterface._bfgHasWiFi());
	}

	/** Date windows: inside [start, end] only; no start is off, no end is open. */
	@Test
	public void dateWindows() {
		long h = 3600000;
		assertTrue(bfgUtils.isDateEnabled(at(-h), at(h)));
		assertTrue(bfgUtils.isDateEnabled(at(-h), null));
		assertFalse(bfgUtils.isDateEnabled(at(h), at(2 * h)));
		assertFalse(bfgUtils.isDateEnabled(at(-2 * h), at(-h)));
		// A null start disables the window even while now is before the end.
		assertFalse(bfgUtils.isDateEnabled(null, at(h)));
	}

	/** Observers get only their names, removed ones nothing, delayed posts only after the delay. */
	@Test
	public void notificationCenter() {
		// b asks for both names and is then removed from all, so neither reaches it.
		Rec a = new Rec("x"), b = new Rec("x", "y");
		NSNotificationCenter.defaultCenter().removeObserver(b);
		Rec c = new Rec("y");
		post("x", 0);
		post("y", 50);
		// Delay 0 delivers at once: this holds before the looper is advanced.
		assertEquals(Arrays.asList("x"), a.got);
		assertTrue(c.got.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertTrue(c.got.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(Arrays.asList("y"), c.got);
		assertEquals(Arrays.asList("x"), a.got);
		assertTrue(b.got.isEmpty());
	}
}
