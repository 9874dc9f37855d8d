/*
 * Checks the PlayHaven placement flow, purchase tracking, the ad banner and the newsletter sign-up
 * by reading the lines each part logs under its tag. go() saves a playhaven settings block and
 * subscribes got to placement content loaded and error before start(), so results posted during
 * startup land in seen. Exact log lists are compared, so ShadowLog.clear() separates phases, and
 * newProcess() precedes any second go() so that it begins from a new start.
 */
package org.raltalix.dorian2;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.vending.billing.StoreBilling;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgPlacementActivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlacementsTest extends GameTestBase {
	/**
	 * W opens a window from 2000 with no end; TS supplies token and secret. Both are fragments
	 * joined inside the playhaven object.
	 */
	static final String W = "\"start_datetime\":\"2000-01-01 00:00:00\"", TS = "\"token\":\"t\",\"secret\":\"s\",";
	final List<String> seen = new ArrayList<String>();

	public void got(NSNotification n) {
		// Each entry is the name followed by the object's text, e.g.
		// BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED{contentName=game_launched}.
		seen.add(n.getName() + n.getObject());
	}

	private void go(String ph) throws Exception {
		savedSettings("{\"playhaven\":{" + ph + "}}");
		for (String n : new String[] { "LOADED", "ERROR" })
			NSNotificationCenter.defaultCenter().addObserver(this, "got", "BFG_NOTIFICATION_PLACEMENT_CONTENT_" + n, null);
		start();
	}

	private static void post(String name, Object o) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, o), 0);
	}

	/** Startup settings configure once, open and preload game_launched, shown in bfgPlacementActivity; closing it leads back to the game; game_resumed after the background; failures post an error. */
	@Test
	public void launchPlacement() throws Exception {
		// With projectNumber set, register is logged; purchaseTracking leaves it out and sees no
		// register.
		go(TS + "\"projectNumber\":\"1\"," + W);
		assertEquals(Arrays.asList("configure", "register", "open", "preload game_launched"), logs("PlayHaven"));
		assertEquals(Arrays.asList("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED{contentName=game_launched}"), seen);
		ShadowLog.clear();
		// Pausing the game brings up the preloaded placement, with a branding intent and a
		// bfgPlacementActivity intent; the second is used to build that activity.
		controller.pause();
		assertEquals(bfgBrandingViewController.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ActivityController<bfgPlacementActivity> placement = Robolectric.buildActivity(bfgPlacementActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		controller.stop();
		((ViewGroup) placement.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(placement.get().isFinishing());
		placement.pause();
		// Coming back after it closes logs show and dismiss once each and starts nothing new.
		controller.restart().resume();
		placement.stop().destroy();
		assertEquals(Arrays.asList("show game_launched", "dismiss game_launched"), logs("PlayHaven"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLog.clear();
		// A full background round trip reopens and preloads game_resumed, whose placement starts
		// directly, without branding.
		controller.pause().stop().restart().resume();
		assertEquals(Arrays.asList("open", "preload game_resumed"), logs("PlayHaven"));
		assertEquals(bfgPlacementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
		newProcess();
		seen.clear();
		// An empty token makes the placement post an error instead of content.
		go("\"token\":\"\",\"secret\":\"s\"," + W);
		assertEquals(Arrays.asList("BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR{contentName=game_resumed}"), seen);
	}

	/**
	 * Registers a store product and has bfgPurchase fetch it, so later notifications naming the
	 * sku can find a price.
	 */
	private static void product(String sku, String price, String micros) {
		StoreBilling.setProduct(sku, price, micros, "USD");
		bfgPurchase.sharedInstance().acquireProductInformation(sku);
	}

	/** Cancelled, failed, restored and verified purchases are tracked with the override, else micros, else price; none: nothing. */
	@Test
	public void purchaseTracking() throws Exception {
		go(TS + W);
		assertFalse(logs("PlayHaven").contains("register"));
		// 1990000 micros is 1.99, which is tracked instead of the 4.35 price.
		product("m", "4.35", "1990000");
		product("p", "4.35", null);
		product("n", null, null);
		ShadowLog.clear();
		post("NOTIFICATION_PURCHASE_CANCELLED", "m");
		post("NOTIFICATION_PURCHASE_FAILED", "p");
		// n has no price, so this first restore is not tracked; after the override both of its
		// events report 0.5.
		post("NOTIFICATION_RESTORE_SUCCEEDED", "n");
		bfgSettings.set("reporting_price_override", "0.5");
		post("NOTIFICATION_RESTORE_SUCCEEDED", "n");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "n");
		// Cancelled maps to result=Cancelled, failed to Error, restored to Owned and verified to
		// Bought.
		String s = " currency=USD store=google quantity=1 result=";
		assertEquals(Arrays.asList("purchase sku=m price=1.99" + s + "Cancelled", "purchase sku=p price=4.35" + s + "Error",
				"purchase sku=n price=0.5" + s + "Owned", "purchase sku=n price=0.5" + s + "Bought"), logs("PlayHaven"));
	}

	/** Without token or secret, or outside the start/end window, nothing is configured, preloaded or tracked. */
	@Test
	public void offWithoutKeysOrOutsideWindow() throws Exception {
		// Token only, secret only, a window starting in 2999, and one that ended in 2001.
		for (String ph : new String[] { "\"token\":\"t\"," + W, "\"secret\":\"s\"," + W, TS + "\"start_datetime\":\"2999-01-01 00:00:00\"",
				TS + W + ",\"end_datetime\":\"2001-01-01 00:00:00\"" }) {
			newProcess();
			go(ph);
			product("m", "1", null);
			post("NOTIFICATION_VERIFICATION_SUCCEEDED", "m");
			post("NOTIFICATION_PURCHASE_CANCELLED", "m");
			post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
			assertTrue(ph, logs("PlayHaven").isEmpty());
		}
	}

	/** _dgTurnBannerBFG shows and hides the one banner, made with the activity's orientation. */
	@Test
	public void banner() {
		start();
		activity.setRequestedOrientation(6);
		for (boolean on : new boolean[] { true, false, true }) {
			BFGInterface._dgTurnBannerBFG(on);
			// Idling lets work posted by the call run before the view is checked.
			idle();
			assertEquals(on ? View.VISIBLE : View.GONE, activity.getWindow().getDecorView().findViewWithTag("bfgAdsBanner").getVisibility());
		}
		// init appears once for three calls, so one banner is reused.
		assertEquals(Arrays.asList("init orientation=6", "showBanner", "hideBanner", "showBanner"), logs("bfgAds"));
	}

	/**
	 * Depth-first search for the first EditText, or null; a view that is not a group ends the loop
	 * at once.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** The sign-up, called from the engine's thread, queues 109200, refuses empty or malformed addresses, and a good one marks it sent, kept across starts. */
	@Test
	public void newsletter() throws Exception {
		start();
		GameGLSurfaceView.mEventList.clear();
		// Runs on a separate thread like the engine; join, then idle, lets the UI work it posts
		// finish.
		Thread engine = new Thread(BFGInterface::_bfgDisplayNewsletter);
		engine.start();
		engine.join();
		idle();
		assertEquals(109200, ((GameInputEventList._LogicEvent) GameGLSurfaceView.mEventList.popEvent()).mEventID);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (String a : new String[] { "", "a@", "a@b.com" }) {
			assertFalse(BFGInterface._bfgIsNewsletterSent());
			assertTrue(d.isShowing());
			edit(d.getWindow().getDecorView()).setText(a);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertFalse(d.isShowing());
		newProcess();
		start();
		assertTrue(BFGInterface._bfgIsNewsletterSent());
	}
}
