package org.raltalix.dorian2;

import android.content.Intent;

import com.android.vending.billing.StoreBilling;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends GameTestBase {
	static final String SKU = "com.telvator.boctlhmgoogfull.ceunlock";

	private boolean queued(int event) {
		activity.mGLView.mRenderer.onSurfaceChanged(null, 800, 480);
		frame();
		return logs("Engine").contains("nativeInsertEvent " + event);
	}

	private static boolean saved() {
		return GameEngineInterface.GetBooleanFromPref("SAVED_PURCHASE_STATUS", false);
	}

	private static void has(String tag, String... msgs) {
		assertTrue(logs(tag).toString(), logs(tag).containsAll(Arrays.asList(msgs)));
	}

	/** Unpaid purchase, after a relaunch in the same process, asks the store once for the sku and ends cancelled once: 109198, still locked. */
	@Test
	public void buyUnpaid() {
		network(true, false);
		start();
		controller.pause().stop().destroy();
		start();
		ShadowLog.clear();
		BFGInterface._bfgAppPurchase();
		idle();
		assertEquals(1, Collections.frequency(logs("StoreBilling"), "purchase " + SKU + " 1"));
		has("StoreBilling", "getProductDetails " + SKU);
		has("bfgPurchase", "beginPurchase " + SKU);
		assertTrue(queued(109198));
		assertEquals(1, Collections.frequency(logs("Engine"), "nativeInsertEvent 109198"));
		assertFalse(queued(109197) || saved());
	}

	/** Paid purchase activates, saves the status and reaches Kochava, Kontagent and PlayHaven with the sku. */
	@Test
	public void buyPaid() throws Exception {
		String on = "\"start_datetime\":\"2000-01-01 00:00:00\"";
		savedSettings("{\"kochava\":{\"app_id\":\"k\"," + on + "},\"kontagent\":{\"api_key1\":\"a\"," + on
				+ "},\"playhaven\":{\"token\":\"t\",\"secret\":\"s\"," + on + "}}");
		network(true, false);
		start();
		StoreBilling.setPaid(true);
		StoreBilling.setProduct(SKU, "1.99", null, "USD");
		BFGInterface._bfgAppPurchase();
		idle();
		assertTrue(queued(109197) && saved());
		has("Kochava", "event revenue revenue");
		has("Kontagent", "revenue a 199");
		has("PlayHaven", "purchase sku=" + SKU + " price=1.99 currency=USD store=google quantity=1 result=Bought");
	}

	/** Without a network the player is told so and the store is not asked. */
	@Test
	public void buyOffline() {
		network(false, false);
		start();
		BFGInterface._bfgAppPurchase();
		idle();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(logs("StoreBilling").toString().contains("getProductDetails"));
	}

	/** Restore: unpaid fails then completes and stays locked; owned activates, saves and answers without the store. */
	@Test
	public void restore() {
		network(true, false);
		start();
		assertFalse(BFGInterface.IsPurchased());
		idle();
		has("StoreBilling", "isOwned " + SKU + " false");
		List<String> b = logs("BFGInterface");
		assertTrue(b.toString(), b.indexOf("handleResoreFailed") >= 0 && b.indexOf("handleResoreFailed") < b.indexOf("handleResoreCompleted"));
		assertFalse(queued(109197) || saved());
		StoreBilling.setOwned(SKU, true);
		assertFalse(BFGInterface.IsPurchased());
		idle();
		has("BFGInterface", "handleResoreSucceeded", "restore notification name= NOTIFICATION_RESTORE_SUCCEEDED; restore object= " + SKU);
		assertTrue(queued(109197) && saved());
		ShadowLog.clear();
		assertTrue(BFGInterface.IsPurchased());
		idle();
		assertTrue(logs("StoreBilling").isEmpty());
	}

	/** A status saved by an earlier run unlocks the game on a new start. */
	@Test
	public void savedStatus() throws Exception {
		start();
		GameEngineInterface.SaveBooleanToPref("SAVED_PURCHASE_STATUS", true);
		controller.pause().stop().destroy();
		newProcess();
		start();
		assertTrue(BFGInterface.IsPurchased());
		idle();
		assertTrue(queued(109197));
		assertFalse(logs("StoreBilling").toString().contains("isOwned"));
	}

	/** Billing is set up and used at start, stopped, resumed and cleaned up with the activity; never when it could not start. */
	@Test
	public void lifecycle() throws Exception {
		start();
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("setupService true", "startUsingService true", "resumeUsingService", "stopUsingService",
				"resumeUsingService", "stopUsingService", "cleanupService"), logs("bfgPurchase"));
		newProcess();
		StoreBilling.setAvailable(false);
		start();
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("setupService false", "startUsingService false"), logs("bfgPurchase"));
	}
}
