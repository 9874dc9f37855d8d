/*
 * Robolectric tests of the calls between the game shell and the engine, checked through what
 * reaches the engine under the Engine log tag. Touch, D-pad and soft-keyboard input is queued by
 * GameGLSurfaceView and reaches the engine only when a frame is drawn, so input() draws one frame
 * and keeps just the input calls. Other tests cover the requests run on the UI thread (screen-on
 * flag, spinners, restore progress, saving pictures) and the small static helpers the engine
 * calls.
 */
package org.raltalix.dorian2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.raltalix.dorian2.GameEngineInterface.*;
import static org.robolectric.Shadows.shadowOf;

public class EngineBridgeTest extends GameTestBase {
	private void landscape(int w, int h) {
		start();
		// A surface change of w by h sets the screen size the D-pad cursor is clamped to; GL10 is
		// passed as null because no real GL runs.
		activity.mGLView.mRenderer.onSurfaceChanged(null, w, h);
	}

	/** Runs a frame and gives the input calls that reached the engine. */
	private List<String> input() {
		ShadowLog.clear();
		frame();
		List<String> l = new ArrayList<String>(logs("Engine"));
		// Init, resume and render calls come from drawing the frame, not from input, so they are
		// dropped.
		l.removeAll(asList("nativeInit true", "nativeInit false", "nativeDoResume", "nativeRender"));
		return l;
	}

	private void touch(int action, float x, float y) {
		activity.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void key(int code, boolean down) {
		KeyEvent e = new KeyEvent(down ? ACTION_DOWN : ACTION_UP, code);
		if (down) activity.mGLView.onKeyDown(code, e); else activity.mGLView.onKeyUp(code, e);
	}

	/** A tap (its release under 10 px off goes at the down point), slides over and under 10 px, two fingers moving, going down and up; one event of each kind per frame. */
	@Test
	public void touch() {
		landscape(800, 480);
		touch(ACTION_DOWN, 100, 50);
		touch(ACTION_UP, 106, 53);
		// The up at (106, 53) is 6 and 3 px off the down point, both under 10, so it is reported
		// at (100, 50) as a tap.
		assertEquals(asList("nativeOnTouchDown 100.0 50.0", "nativeOnTouchUp 100.0 50.0"), input());
		touch(ACTION_DOWN, 100, 50);
		touch(ACTION_MOVE, 106, 57);
		touch(ACTION_MOVE, 120, 50);
		touch(ACTION_MOVE, 130, 50);
		touch(ACTION_UP, 130, 50);
		// The move to (106, 57) is under 10 px off and is dropped; of the later moves to 120 and
		// 130, only the first reaches the engine in this frame, while the up is sent where it
		// happened.
		assertEquals(asList("nativeOnTouchDown 100.0 50.0", "nativeOnTouchMove 120.0 50.0", "nativeOnTouchUp 130.0 50.0"), input());
		PointerProperties[] pp = { new PointerProperties(), new PointerProperties() };
		pp[1].id = 1;
		PointerCoords[] pc = { new PointerCoords(), new PointerCoords() };
		pc[0].x = 100; pc[0].y = 50; pc[1].x = 300; pc[1].y = 60;
		// Two pointers with ids 0 and 1 sit at (100, 50) and (300, 60); the pointer-down carries
		// index 1, and each action reaches the engine with both pointers' x and y arrays.
		for (int a : new int[] { ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_POINTER_UP })
			activity.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, a, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(asList("nativeOnMTouchMove [100, 300] [50, 60]", "nativeOnMTouchDown [100, 300] [50, 60]",
				"nativeOnMTouchUp [100, 300] [50, 60]"), input());
	}

	/** Held D-pad keys move the cursor, clamped; A and centre click at the cursor; each press queues 104225. */
	@Test
	public void dpad() {
		landscape(30, 20);
		key(KEYCODE_DPAD_LEFT, true);
		key(KEYCODE_DPAD_LEFT, false);
		// On a 30 x 20 surface a left press leaves the cursor clamped at 0, 0; each press also
		// queues engine event 104225.
		assertEquals(asList("nativeMouseMove 0 0", "nativeInsertEvent 104225"), input());
		key(KEYCODE_DPAD_DOWN, true);
		key(KEYCODE_DPAD_RIGHT, true);
		assertEquals(asList("nativeMouseMove 18 18", "nativeInsertEvent 104225", "nativeMouseMove 30 20", "nativeInsertEvent 104225"), input());
		key(KEYCODE_DPAD_DOWN, false);
		key(KEYCODE_DPAD_RIGHT, false);
		key(KEYCODE_DPAD_UP, true);
		assertEquals(asList("nativeMouseMove 30 5", "nativeInsertEvent 104225"), input());
		key(KEYCODE_BUTTON_A, true);
		key(KEYCODE_DPAD_CENTER, false);
		// A and centre act as a click at the cursor: A's press is sent as a touch down, centre's
		// release as a touch up, both at (30, 5).
		assertEquals(asList("nativeOnTouchDown 30.0 5.0", "nativeOnTouchUp 30.0 5.0"), input());
	}

	/** The soft keyboard opens with the name cleared and its text and keys reach the engine's name entry. */
	@Test
	public void nameEntry() {
		landscape(800, 480);
		showVirtualKeyboard(true);
		// Running the posted request clears the engine's name and opens the soft keyboard.
		idle();
		assertTrue(logs("Engine").contains("nativeClearFullUserName"));
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		ShadowLog.clear();
		InputConnection ic = activity.mGLView.onCreateInputConnection(new EditorInfo());
		ic.setComposingText("Do", 1);
		ic.commitText("Dor", 1);
		ic.setComposingText("ian", 1);
		ic.sendKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DEL));
		ic.deleteSurroundingText(1, 0);
		ic.sendKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ENTER));
		// Composing text goes to the temporary name and committed text to the full name. The DEL
		// key pair and deleteSurroundingText together give a single nativeRemoveLastChar, and
		// Enter backs the full name up.
		assertEquals(asList("nativeSetTempUserName Do", "nativeSetFullUserName Dor", "nativeSetTempUserName ian",
				"nativeRemoveLastChar", "nativeBackupFullName"), logs("Engine"));
		// Enter also reaches the engine as key code 13, but through the event queue, so it appears
		// only after the next frame.
		assertEquals(asList("nativeOnKeyDown 13"), input());
	}

	/** Keep screen on sets and clears the window flag; the busy spinner shows and hides. */
	@Test
	public void keepScreenOnAndSpinner() {
		start();
		setKeepScreenOn(true);
		idle();
		assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
		setKeepScreenOn(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
		_iosShowActivity(true);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Please, wait", shadowOf(d).getTitle());
		_iosShowActivity(false);
		idle();
		assertFalse(d.isShowing());
	}

	/** The restore spinner is titled for each device language, shows the progress and closes. */
	@Test
	public void restoreProgress() throws Exception {
		String[] t = { "en", "Please wait", "de", "Even geduld aub...", "es", "Por favor espere", "fr", "S'il vous plaît attendre",
				"ja", "しばらくお待ちください", "ru", "Пожалуйста, подождите." };
		// Each pair is a device language and the title the restore dialog is expected to carry;
		// newProcess runs before each so no dialog or activity from the last language remains.
		for (int i = 0; i < t.length; i += 2) {
			newProcess();
			Locale.setDefault(new Locale(t[i]));
			start();
			_startRestoreProgress();
			idle();
			ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
			// A ProgressBar ignores setProgress while indeterminate, so the flag is cleared for
			// getProgress to read back 37 from 0.37.
			ReflectionHelpers.setField(d.findViewById(android.R.id.progress), "mIndeterminate", false);
			_restoreProgress(0.37f);
			idle();
			assertEquals(t[i + 1], shadowOf(d).getTitle());
			assertEquals(37, d.getProgress());
			_finishRestoreProgress();
			idle();
			assertFalse(d.isShowing());
		}
	}

	/** A picture on disk goes to the gallery; one the engine cannot copy shows the alert and fails. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveImage() throws Exception {
		start();
		File f = new File(activity.getCacheDir(), "shot.png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", f);
		// A real 2 x 2 PNG is written so it decodes; saving it returns true and inserts into the
		// external images table.
		assertTrue(_iosSaveImgToCameraRoll(f.getPath()));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		// A missing file makes the call return false and posts an alert, which shows once the
		// looper runs.
		assertFalse(_iosSaveImgToCameraRoll(new File(activity.getCacheDir(), "none.png").getPath()));
		idle();
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(a.isShowing());
		assertEquals(activity.getString(android.R.string.dialog_alert_title), shadowOf(a).getTitle());
	}

	/** Web page, preferences, version, assets, debug, Fire TV and CheckLog as the engine calls them. */
	@Test
	public void smallCalls() {
		start();
		OpenWebPage("http://example.com/");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/", i.getDataString());
		assertTrue(GetBooleanFromPref("k", true));
		SaveBooleanToPref("k", false);
		assertFalse(GetBooleanFromPref("k", true));
		assertEquals("1.2", _iosGetAppVer());
		assertSame(activity.getAssets(), getAssetManager());
		assertEquals(com.telvator.boctlhmgoogfull.BuildConfig.DEBUG, IsDebug());
		// The device check needs both the manufacturer and a matching model: that model without
		// the manufacturer, or the manufacturer with another model, gives false.
		ShadowBuild.setModel("AFTMM");
		assertFalse(IsAmazonFireTV());
		ShadowBuild.setManufacturer("Amazon");
		assertTrue(IsAmazonFireTV());
		ShadowBuild.setModel("KFTT");
		assertFalse(IsAmazonFireTV());
		CheckLog();
		assertTrue(GameGLSurfaceView.mEventList.isEmpty());
	}
}
