/*
 * Each implementation keeps state in static fields, and the Resetter, which Robolectric runs
 * between tests, returns it to zeroes, empty names and no expansion location. Nothing is drawn,
 * played or loaded: render, pause, resume, close and key calls only log. nativeOnKeyUp always
 * returns false, and nativeWhispersyncUsed and nativeStartDownloadIfNeed always return false.
 */
package org.raltalix.standin;

import android.util.Log;

import org.raltalix.dorian2.GameEngineInterface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the native engine (libdoriangray, libfmodex), which cannot run here: a Robolectric
 * shadow answering GameEngineInterface's native methods. It keeps what the engine would keep
 * (cursor, screen size, initialised, the user name being typed, the expansion location) and logs
 * each call it gets under the tag "Engine", so a run can read what reached the engine.
 */
@Implements(GameEngineInterface.class)
public class ShadowGameEngineInterface {
	public static final String TAG = "Engine";

	private static int mouseX, mouseY, screenWidth, screenHeight;
	private static boolean initialized;
	private static String tempName = "", fullName = "", backupName = "", expansionLocation;

	@Resetter
	public static void reset() {
		mouseX = mouseY = screenWidth = screenHeight = 0;
		initialized = false;
		tempName = fullName = backupName = "";
		expansionLocation = null;
	}

	private static void log(String call) {
		Log.i(TAG, call);
	}

	public static String getUserName() {
		return fullName + tempName;
	}

	public static String getExpansionLocation() {
		return expansionLocation;
	}

	private static void moveCursor(float x, float y) {
		mouseX = (int) x;
		mouseY = (int) y;
	}

	@Implementation protected static void nativeRender() { log("nativeRender"); }

	@Implementation protected static void nativeClearFullUserName() {
		tempName = fullName = "";
		log("nativeClearFullUserName");
	}

	/**
	 * Reads from the test application's assets rather than from an expansion archive; any
	 * IOException, such as a missing asset, gives false.
	 */
	@Implementation protected static boolean nativeCreateCopyFileFromArch(String strFromFile, String strToFile) {
		boolean copied;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(strFromFile);
				OutputStream out = new FileOutputStream(new File(strToFile))) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			copied = true;
		} catch (IOException e) {
			copied = false;
		}
		log("nativeCreateCopyFileFromArch " + strFromFile + " " + strToFile + " " + copied);
		return copied;
	}

	@Implementation protected static void nativeInitActivity(Object obj, String configPack, String locale) {
		log("nativeInitActivity " + configPack + " " + locale);
	}

	@Implementation protected static void nativeInsertEvent(int nEventId) { log("nativeInsertEvent " + nEventId); }

	/** True on the first call only: the engine initialises itself then. */
	@Implementation protected static boolean nativeInit() {
		boolean first = !initialized;
		initialized = true;
		log("nativeInit " + first);
		return first;
	}

	@Implementation protected static void nativeRemoveLastChar() {
		if (tempName.length() > 0)
			tempName = tempName.substring(0, tempName.length() - 1);
		else if (fullName.length() > 0)
			fullName = fullName.substring(0, fullName.length() - 1);
		log("nativeRemoveLastChar");
	}

	@Implementation protected static boolean nativeWhispersyncUsed() { log("nativeWhispersyncUsed"); return false; }
	@Implementation protected static void nativeNeedInitialize() { initialized = false; log("nativeNeedInitialize"); }
	@Implementation protected static boolean nativeStartDownloadIfNeed() { log("nativeStartDownloadIfNeed"); return false; }

	@Implementation protected static void nativeSetExpatsionLocation(String path) {
		expansionLocation = path;
		log("nativeSetExpatsionLocation " + path);
	}

	@Implementation protected static void nativeBackupFullName() {
		backupName = fullName;
		log("nativeBackupFullName");
	}

	@Implementation protected static void nativeSetTempUserName(String obj) {
		tempName = obj;
		log("nativeSetTempUserName " + obj);
	}

	@Implementation protected static void nativeSetFullUserName(String obj) {
		fullName = fullName + obj;
		tempName = "";
		log("nativeSetFullUserName " + obj);
	}

	/** The stand-in takes no key itself, so the activity's default handling runs. */
	@Implementation protected static boolean nativeOnKeyUp(int key) { log("nativeOnKeyUp " + key); return false; }
	@Implementation protected static void nativeOnKeyDown(int key) { log("nativeOnKeyDown " + key); }
	@Implementation protected static void nativeOnCloseApp() { log("nativeOnCloseApp"); }
	@Implementation protected static void nativeAppActivate(boolean activate) { log("nativeAppActivate " + activate); }

	@Implementation protected static void nativeOnTouchDown(float fX, float fY) { moveCursor(fX, fY); log("nativeOnTouchDown " + fX + " " + fY); }
	@Implementation protected static void nativeOnTouchMove(float fX, float fY) { moveCursor(fX, fY); log("nativeOnTouchMove " + fX + " " + fY); }
	@Implementation protected static void nativeOnTouchUp(float fX, float fY) { moveCursor(fX, fY); log("nativeOnTouchUp " + fX + " " + fY); }

	@Implementation protected static void nativeMouseMove(int nX, int nY) {
		mouseX = nX;
		mouseY = nY;
		log("nativeMouseMove " + nX + " " + nY);
	}

	@Implementation protected static int nativeGetMousePosX() { return mouseX; }
	@Implementation protected static int nativeGetMousePosY() { return mouseY; }

	@Implementation protected static void nativeResize(int nWidth, int nHeight) {
		screenWidth = nWidth;
		screenHeight = nHeight;
		log("nativeResize " + nWidth + " " + nHeight);
	}

	@Implementation protected static void nativeNeedResume() { log("nativeNeedResume"); }
	@Implementation protected static boolean nativeIsInitialized() { return initialized; }
	@Implementation protected static void nativeDoPause() { log("nativeDoPause"); }
	@Implementation protected static void nativeDoResume() { log("nativeDoResume"); }
	@Implementation protected static int nativeGetScreenWidth() { return screenWidth; }
	@Implementation protected static int nativeGetScreenHeight() { return screenHeight; }

	@Implementation protected static void nativeOnMTouchDown(int[] ids, int[] mpoints) { log("nativeOnMTouchDown " + Arrays.toString(ids) + " " + Arrays.toString(mpoints)); }
	@Implementation protected static void nativeOnMTouchMove(int[] ids, int[] mpoints) { log("nativeOnMTouchMove " + Arrays.toString(ids) + " " + Arrays.toString(mpoints)); }
	@Implementation protected static void nativeOnMTouchUp(int[] ids, int[] mpoints) { log("nativeOnMTouchUp " + Arrays.toString(ids) + " " + Arrays.toString(mpoints)); }
}
