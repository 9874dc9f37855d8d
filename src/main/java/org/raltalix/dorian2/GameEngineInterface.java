/*
 * Static bridge between the native libraries, loaded when the class initializes, and the running
 * Android activity. The native methods at the end are implemented in those libraries, while the
 * static methods above them forward requests to the activity. Work that touches the UI is sent
 * either as handler message codes or as SyncHandler runnables posted to the GL view or the UI
 * thread, and the _do methods then build the actual dialogs. appActivity and mLocale must be set
 * before most methods run, and dialog state is kept in static fields that are shared across calls.
 */
package org.raltalix.dorian2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class GameEngineInterface {
	/**
	 * Set from outside. Nearly every method dereferences it, so it must be non-null before they
	 * are called.
	 */
	public static MainActivity appActivity = null;

	private static GameEngineInterface mInstance = new GameEngineInterface();
	/**
	 * Spinner owned by doShowActivity; it is null whenever no spinner is showing.
	 */
	private static ProgressDialog mDialog = null;
	/**
	 * Restore dialog, created by _doStartRestoreProgress and cleared by _doFinishRestoreProgress.
	 */
	private static ProgressDialog dialogLoading;
	/**
	 * Language code compared with equals in the dialog methods, so it must be non-null before they
	 * run.
	 */
	public static String mLocale;
	private static Timer mDialogTimer;
	public static final String TAG = "GameEngineInterface";
	/**
	 * Holds the last IOException message from _iosSaveImgToCameraRoll, and the failure dialog
	 * shows it. It stays empty if a save failed without an exception.
	 */
	private static String mErrorMessage = "";

	public static GameEngineInterface getInstance() {
		return mInstance;
	}

	private void showActivity() {
		appActivity.show(true);
	}

	static int num_KeepScreenOn_calls = 0;

	/**
	 * Nothing is changed here directly: only message code 13482 or 13483 goes to the activity's
	 * handler, whose code decides what each one does.
	 */
	public static void setKeepScreenOn(boolean value) {

		if (value) {
			appActivity.handler.sendEmptyMessage(13482);
		} else {

			appActivity.handler.sendEmptyMessage(13483);
		}
	}

	public static boolean IsDebug() {
		return R_java.IsDebug();
	}

	/**
	 * Pushes logic event 109197, the same event CheckLog pushes when its file is found.
	 */
	public static void ActivateCE() {
		GameGLSurfaceView.mEventList.pushLogicEvent(109197);
	}

	public static void CancelActivate() {
		Log.i("billing", "CancelActivate");
		GameGLSurfaceView.mEventList.pushLogicEvent(109198);
	}

	@SuppressLint("SdCardPath")
	public static void CheckLog() {
		// The path is "/sdcard/" plus a string resource whose id comes from R_java. Only when that
		// file exists is event 109197 pushed; otherwise the method just logs.
		String path = "/sdcard/"
				+ appActivity.getResources().getString(R_java.GetStringsFileName());
		Log.i("GameData", "Path is: " + path);
		File file = new File(path);
		if (file.exists()) {
			GameGLSurfaceView.mEventList.pushLogicEvent(109197);
			Log.i("GameData", "FileExists");
		} else
			Log.i("GameData", "All ways is wrong!");
	}

	/**
	 * Open a web page in Android default browser
	 * 
	 * @param param
	 *                [url] an URL to open, e.g "http://www.google.com/"
	 */
	public static void OpenWebPage(String param) {
		Log.d("GameEngineInterface", "OpenWebPage(" + param + ") In");
		// If no installed app handles the parsed URI, startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
		appActivity.startActivity(intent);
	}

	/**
	 * Get Bool from preferences
	 * 
	 * @param key
	 *                preference key to read
	 * @param default_value
	 *                value returned when the key is missing
	 */
	public static boolean GetBooleanFromPref(String key, boolean default_value) {
		// getPreferences opens a preferences file private to this activity, so the keys here are
		// separate from other activities' preferences.
		SharedPreferences pref = appActivity.getPreferences(Activity.MODE_PRIVATE);
		return pref.getBoolean(key, default_value);
	}

	public static void SaveBooleanToPref(String key, boolean value) {
		SharedPreferences pref = appActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and blocks the caller until the write completes.
		editor.commit();
	}

	static {
		 // Both libraries load once, on first use of the class, so the native methods below can be
		 // bound; a missing library throws UnsatisfiedLinkError at this point.
		 System.loadLibrary("fmodex");
		System.loadLibrary("doriangray");
	}

	/**
	 * With no network, MessageActivity is shown instead and the downloader activity never starts.
	 */
	public static void startDownloadActivity() 
	{
		// Simple check to see if we’re connected to a network.
		if (!appActivity.isNetworkConnected()) 
		{
			Intent msg_intent = new Intent(appActivity, MessageActivity.class);
			appActivity.startActivity(msg_intent);
			return;
		}
		Intent intent = new Intent(appActivity, SampleDownloaderActivity.class);
		appActivity.startActivity(intent);
	}

	public static void setExpantionStorageLocation() 
	{
		PackageManager manager = appActivity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(appActivity
					.getPackageName(), 0);
			// Builds the main expansion path. For example, version code 12 and package p give
			// <external storage>/Android/obb/p/main.12.p.obb, which is handed to native code. If
			// the package lookup fails, only an error is logged and native code gets no path.
			String version = info.versionCode + "";
			String packageDir = Environment.getExternalStorageDirectory()
					+ "/Android/obb/" + appActivity.getPackageName() + "/";
			String expansionName = "main." + version + "."
					+ appActivity.getPackageName() + ".obb";

			Log.i("dorian", "1:" + packageDir + expansionName);
			nativeSetExpatsionLocation(packageDir + expansionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("doriangray","Error: " + e.getLocalizedMessage());
		}
	}

	public static void _startRestoreProgress() {
		// Start, update and finish each post actProgress with a stage number: 0, 1 or 2. View.post
		// runs the runnable on the UI thread, where the dialog must be built.
		appActivity.mGLView.post(new SyncHandler(
				SyncHandler.SyncHandlerActions.actProgress, 0, 0));
	}

	public static void _restoreProgress(float progress) {
		// Progress runs from 0 to 1 and is sent as a percent truncated by the int cast, so 0.375
		// becomes 37.
		appActivity.mGLView.post(new SyncHandler(
				SyncHandler.SyncHandlerActions.actProgress, 1, (int) (progress * 100)));
	}

	public static void _finishRestoreProgress() {
		// Finishing uses runOnUiThread rather than the GL view, but it also lands on the UI
		// thread.
		appActivity.runOnUiThread(new SyncHandler(
				SyncHandler.SyncHandlerActions.actProgress, 2, 0));
	}

	/**
	 * The title follows mLocale; any code outside the six listed leaves the dialog without a
	 * title. It cannot be cancelled, so only _doFinishRestoreProgress removes it.
	 */
	public static void _doStartRestoreProgress() {
		// "Восстановление"
		dialogLoading = new ProgressDialog(appActivity);
		dialogLoading.setCancelable(false);

		if (mLocale.equals("en")) {
			dialogLoading.setTitle("Please wait");
		} else if (mLocale.equals("de")) {
			dialogLoading.setTitle("Even geduld aub...");
		} else if (mLocale.equals("es")) {
			dialogLoading.setTitle("Por favor espere");
		} else if (mLocale.equals("fr")) {
			dialogLoading.setTitle("S'il vous plaît attendre");
		} else if (mLocale.equals("jp")) {
			dialogLoading.setTitle("しばらくお待ちください");
		}

		if (mLocale.equals("ru")) {
			dialogLoading.setTitle("Пожалуйста, подождите.");
		}

		dialogLoading.setIcon(android.R.drawable.ic_dialog_info);
		dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogLoading.show();
	}

	public static void _doRestoreProgress(int progress) {
		// The null check makes updates that arrive before start or after finish do nothing.
		if (dialogLoading != null) {
			dialogLoading.setProgress(progress);
		}
	}

	public static void _doFinishRestoreProgress() {
		// "Восстановление завершилось"
		dialogLoading.hide();
		dialogLoading = null;
	}

	/**
	 * Sends message code 13486 to show or 13487 to hide; the handler carries out the request on
	 * its own thread.
	 */
	public static void _iosShowActivity(boolean isShow) {
		Log.i("doShowActivity", "_iosShowActivity " + isShow);
		if (isShow) {
			appActivity.handler.sendEmptyMessage(13486);
		} else {
			appActivity.handler.sendEmptyMessage(13487);
		}
	}

	public static void doShowActivity(boolean isShow) {
		Log.i("doShowActivity", "doShowActivity " + isShow);
		// The spinner is created only when none exists and hidden only when one exists, so
		// repeated show or hide calls do not stack dialogs.
		if (mDialog == null && isShow) {
			mDialog = new ProgressDialog(appActivity);
			mDialog = ProgressDialog.show(appActivity, "Please, wait", "");
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Moves the dialog window 50 pixels further down by raising the y of its layout
			// attributes.
			mDialog.getWindow().getAttributes().y = mDialog.getWindow()
					.getAttributes().y + 50;
			mDialog.show();
		} else if (mDialog != null && !isShow) {
			mDialog.hide();
			mDialog = null;
			mDialogTimer.cancel();
		}

		if (isShow) {
			// A new timer is created on every show; a timer from an earlier show is cancelled first.
			if (mDialogTimer != null) mDialogTimer.cancel();
			mDialogTimer = new Timer();

			// After 100 ms, this runs on the Timer's thread and sets progress to 50 if the spinner
			// still exists.
			TimerTask progressTask = new TimerTask() {
				public void run() {
					if (mDialog != null) {
						Log.i("doShowActivity", "mDialog.setProgress(50)");
						mDialog.setProgress(50);
					}
				}
			};
			mDialogTimer.schedule(progressTask, 100);
		}
		// On a hide, the timer is cancelled and dropped.
		if (mDialogTimer != null && (mDialog == null || !isShow)) {
			mDialogTimer.cancel();
			mDialogTimer = null;
			mDialog = null;
		}
	}

	/**
	 * Returns versionName, or "" when the package lookup fails.
	 */
	public static String _iosGetAppVer() {
		String ver = "";
		try {
			PackageInfo version = GameEngineInterface.appActivity
					.getPackageManager().getPackageInfo(
							GameEngineInterface.appActivity.getPackageName(), 0);
			ver = version.versionName;
		} catch (PackageManager.NameNotFoundException err) {
			Log.e(GameEngineInterface.appActivity.getPackageName(),
					GameEngineInterface.TAG + " _iosGetAppVer() error!");
			err.printStackTrace();
		}
		return ver;
	}

	/**
	 * Get Asset Manager
	 */
	public static Object getAssetManager() {
		// The AssetManager is returned as a plain Object.
		return appActivity.getAssets();
	}

	@SuppressLint("SdCardPath")
	public static boolean _iosSaveImgToCameraRoll(String path) {
		Log.i(TAG, "_iosSaveImgToCameraRoll(" + path + ")");
		// A file that exists on disk is inserted into the gallery directly, and no message is
		// posted. Otherwise, native code copies it from the archive to s; that copy is inserted, a
		// success message is posted, and the temporary copy is deleted. If the copy fails, a
		// failure message is posted and false is returned.
		try {
			File photo = new File(path);
			String s = "/sdcard/" + Environment.DIRECTORY_PICTURES
					+ photo.getName();
			Log.i(TAG, "filename:" + photo.getName());
			if (photo.exists()) {
				MediaStore.Images.Media.insertImage(
						appActivity.getContentResolver(), photo
								.getAbsolutePath(), photo.getName(), null);
			} else if (nativeCreateCopyFileFromArch(path, s)) {
				MediaStore.Images.Media.insertImage(
						appActivity.getContentResolver(), s, photo.getName(),
						null);
				File f = new File(s);
				appActivity.mGLView.post(new SyncHandler(
						SyncHandler.SyncHandlerActions.actShowMessageSavePicOk, 1, 0));
				f.delete();
			} else {
				appActivity.mGLView.post(new SyncHandler(
						SyncHandler.SyncHandlerActions.actShowMessageSavePicOk, 0, 0));
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			mErrorMessage = e.getMessage();
			appActivity.mGLView.post(new SyncHandler(
					SyncHandler.SyncHandlerActions.actShowMessageSavePicOk, 0, 0));
			return false;
		}
		return true;
	}

	/**
	 * On success, the text follows mLocale, and any other code, including "en", gets English. On
	 * failure, the system alert title and mErrorMessage are shown.
	 */
	public static void doShowMessageSavePicOk(boolean isComplete) {

		AlertDialog.Builder message = new AlertDialog.Builder(appActivity);

		String title = "";
		String text = "";
		if (isComplete)
		{
			message.setIcon(android.R.drawable.ic_dialog_info);
			if (mLocale.equals("de")) {
				title = "";
				text = "Abgeschlossen Bild in der Bildergalerie gespeichert";
			} else if (mLocale.equals("es")) {
				title = "Guardado completo.";
				text = "Imagen en carrete.";
			} else if (mLocale.equals("fr")) {
				title = "";
				text = "Image sauvegardée dans les archives.";
			} else if (mLocale.equals("jp")) {
				title = "";
				text = "保存完了カメラロールにイメージが保存されました";
			} else if (mLocale.equals("ru")) {
				title = "";
				text = "Изображение сохранено в галерее";
			} else {
				title = "Save Complete.";
				text = "Image saved to Camera Roll.";
			}
		} else {
			title = appActivity.getString(android.R.string.dialog_alert_title);
			message.setIcon(android.R.drawable.ic_dialog_alert);
			text = mErrorMessage;
		}

		message.setTitle(title);
		message.setMessage(text);
		message.setPositiveButton(android.R.string.ok, null);
		message.show();
	}

	public static void showVirtualKeyboard(boolean isShow) {
		InputMethodManager imm = (InputMethodManager) appActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The native name is always cleared and the keyboard hidden first. A show then toggles the
		// keyboard back on and hides the spinner through _iosShowActivity(false).
		GameEngineInterface.nativeClearFullUserName();
		imm.hideSoftInputFromWindow(appActivity.mGLView.getWindowToken(), 0);
		if (isShow) {
			imm.toggleSoftInput(0, 0);
			_iosShowActivity(false);
		}

	}

	public static boolean IsAmazonFireTV() {
		String model = android.os.Build.MODEL;
		String manuf = android.os.Build.MANUFACTURER;
		boolean ret = false;

		Log.i("fool", "MODEL= " + android.os.Build.MODEL + "; MANUFACTURER= "
				+ android.os.Build.MANUFACTURER);

		// ro.product.model
		// ro.product.manufacturer

		if (model.startsWith("AFT") && manuf.equals("Amazon")) {
			ret = true;
			Log.i("fool", "IsAmazonFireTV return true");
			LogInFile("IsAmazonFireTV return true");
		} else {
			Log.i("fool", "IsAmazonFireTV return false");
			LogInFile("IsAmazonFireTV return false");
		}
		return ret;
	}
	
	public static void LogInFile(String str)
	{
	}

	/**
	 * These are implemented in the libraries loaded by the static block; a symbol missing there
	 * throws UnsatisfiedLinkError on its first call.
	 */
	public static native void nativeRender();
	public static native void nativeClearFullUserName();
	public static native boolean nativeCreateCopyFileFromArch(String strFromFile, String strToFile);

	public static native void nativeInitActivity(Object obj, String configPack, String locale);

	public static native void nativeInsertEvent(int nEventId);

	public static native boolean nativeInit();

	public static native void nativeRemoveLastChar();
	public static native boolean nativeWhispersyncUsed();
	public static native void nativeNeedInitialize();
	public static native boolean nativeStartDownloadIfNeed();
	/**
	 * Receives the full .obb path built by setExpantionStorageLocation.
	 */
	public static native void nativeSetExpatsionLocation(String path);

	public static native void nativeBackupFullName();

	public static native void nativeSetTempUserName(String obj);

	public static native void nativeSetFullUserName(String obj);

	public static native boolean nativeOnKeyUp(int key);

	public static native void nativeOnKeyDown(int key);

	public static native void nativeOnCloseApp();

	public static native void nativeAppActivate(boolean activate);

	public static native void nativeOnTouchDown(float fX, float fY);

	public static native void nativeOnTouchMove(float fX, float fY);

	public static native void nativeOnTouchUp(float fX, float fY);

	public static native void nativeMouseMove(int nX, int nY);

	public static native int nativeGetMousePosX();

	public static native int nativeGetMousePosY();

	public static native void nativeResize(int nWidth, int nHeight);

	public static native void nativeNeedResume();

	public static native boolean nativeIsInitialized();

	public static native void nativeDoPause();

	public static native void nativeDoResume();

	public static native int nativeGetScreenWidth();

	public static native int nativeGetScreenHeight();

	/**
	 * The multi-touch calls pass pointer ids and point values as parallel int arrays.
	 */
	public static native void nativeOnMTouchDown(int[] ids, int[] mpoints);

	public static native void nativeOnMTouchMove(int[] ids, int[] mpoints);

	public static native void nativeOnMTouchUp(int[] ids, int[] mpoints);
}
