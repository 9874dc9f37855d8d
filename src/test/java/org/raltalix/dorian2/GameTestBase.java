/*
 * Base for the Robolectric tests. Before each test it sets the static singletons and flags of the
 * shell and the library back to null, zero or false by reflection. Tests then launch MainActivity
 * with start(), run posted work with idle(), and read what a tag logged with logs(). They set up
 * the network, saved settings and GL frames that the code under test reads.
 */
package org.raltalix.dorian2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.StoreBilling;
import com.telvator.bfglib.bfgManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.raltalix.standin.ShadowGameEngineInterface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the app does, with every singleton of the shell and the library as on a
 * new process (Robolectric keeps static state between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void newProcess() throws Exception {
		ShadowGameEngineInterface.reset();
		StoreBilling.reset();
		// Each row names a class, then the static fields of that class to set to null.
		String[][] singletons = {
				{ "org.raltalix.dorian2.BFGInterface", "mInstance", "adController" },
				{ "org.raltalix.dorian2.GameEngineInterface", "appActivity", "mDialog", "dialogLoading", "mDialogTimer" },
				{ "org.raltalix.dorian2.GameGLSurfaceView$KeyboardKeysPressed", "instance" },
				{ "com.telvator.bfglib.NSNotificationCenter", "z_defaultCenter" },
				{ "com.telvator.bfglib.bfgSettings", "settings" },
				{ "com.telvator.bfglib.bfgManager", "z_sharedInstance", "parentActivity", "baseContext", "topMostActivity" },
				{ "com.telvator.bfglib.bfgRating", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgPlacements", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgPlacementActivity", "placement" },
				{ "com.telvator.bfglib.bfgpurchase.bfgPurchase", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgreporting.bfgReporting", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgreporting.bfgGameReporting", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgreporting.bfgKontagent", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgreporting.bfgKochava", "z_sharedInstance" },
				{ "com.telvator.bfglib.bfgreporting.bfgHistoryReporting", "z_sharedInstance", "history" } };
		// The index starts at 1 because s[0] is the class name.
		for (String[] s : singletons)
			for (int i = 1; i < s.length; i++)
				setStatic(s[0], s[i], null);
		// Primitive statics get explicit starting values, since Field.set cannot write null into a
		// primitive field.
		setStatic("com.telvator.bfglib.bfgManager", "startedActivities", 0);
		setStatic("com.telvator.bfglib.bfgManager", "inBackground", false);
		setStatic("com.telvator.bfglib.bfgRating", "RATINGS_PROMPT_OPEN", false);
		setStatic("com.telvator.bfglib.bfgRating", "BFG_RATING_ENABLED", false);
		// A new empty queue instead of null, so events queued in an earlier test are gone.
		setStatic("com.telvator.bfglib.bfgreporting.bfgKochava", "eventQueue", new LinkedBlockingQueue<Object>());
		setStatic("com.playhaven.android.PlayHaven", "configured", false);
		setStatic("org.raltalix.dorian2.GameInputConnection", "deletedChar", false);
		GameGLSurfaceView.mEventList = new GameInputEventList();
		GameGLSurfaceView.m_state = GLGameState.Initialized;
		// Clearing the log last leaves only the test's own output for logs() to read.
		ShadowLog.clear();
	}

	protected static void setStatic(String className, String field, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that class itself, and setAccessible lets
		// private statics be written; a missing class or field throws and fails the test.
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches MainActivity (create, start, resume) and lets the main looper run. */
	protected MainActivity start() {
		// setup() takes MainActivity through create, start, post-create, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Work MainActivity posts to the main looper during launch has run before the test goes
		// on.
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs the main looper's tasks that are due now, without moving its clock forward.
		ShadowLooper.idleMainLooper();
	}

	/** What the named tag logged, in order; "Engine" is what reached the engine stand-in. */
	protected static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			out.add(item.msg);
		return out;
	}

	/** Settings as an earlier run saved them (the overlay bfgSettings reads at its first use). */
	protected static void savedSettings(String json) throws IOException {
		// Writes to the app's files directory, so it must run before bfgSettings is first read in
		// the test.
		try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfgsettings.json"))) {
			w.write(json);
		}
	}

	/** Connects Wi-Fi and/or mobile data, or leaves the device with no network. */
	protected static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = networkInfo(cm, ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile);
		NetworkInfo wifiInfo = networkInfo(cm, ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
		// Wi-Fi wins when both are connected; with neither, the active network is null, which
		// MainActivity.isNetworkConnected reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
	}

	private static NetworkInfo networkInfo(ConnectivityManager cm, int type, String name, boolean connected) {
		// The factory takes no type name, so mTypeName is set by reflection.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf(cm).setNetworkInfo(type, info);
		return info;
	}

	/** Plays the GL thread's part: a landscape surface and one frame. */
	protected void frame() {
		// Draws one frame on the test thread with a null GL10, which passes the queued input to
		// the engine.
		activity.mGLView.mRenderer.onDrawFrame(null);
	}

	protected static bfgManager manager() {
		return bfgManager.sharedInstance();
	}
}
