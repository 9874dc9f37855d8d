/*
 * Drives the game activity through its lifecycle and its GL frame loop under Robolectric, and
 * checks which engine calls each step makes and in what order. It reads the "Engine" messages
 * written by ShadowGameEngineInterface and the "bfgPurchase" messages. ShadowLog.clear() before a
 * step limits the next assertion to that step's calls.
 */
package org.raltalix.dorian2;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class StartAndFrameTest extends GameTestBase {
	/** Start, pause, resume and destroy reach the engine and BFGInterface; a frame after destroy does nothing. */
	@Test
	public void lifecycle() throws Exception {
		start();
		String p = "com.telvator.boctlhmgoogfull";
		assertSame(activity.mGLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertSame(activity, GameEngineInterface.appActivity);
		assertSame(activity, BFGInterface.sharedInstance().getActivity());
		assertEquals("en", GameEngineInterface.mLocale);
		assertTrue(logs("Engine").containsAll(asList("nativeInitActivity " + p + " en", "nativeSetExpatsionLocation "
				+ Environment.getExternalStorageDirectory() + "/Android/obb/" + p + "/main.12." + p + ".obb")));
		GameGLRenderer r = activity.mGLView.mRenderer;
		// The surface is made landscape here so that a frame after destroy would otherwise run,
		// since frameLoop shows that portrait frames log nothing; the empty log at the end then
		// comes from the finished state.
		r.onSurfaceChanged(null, 800, 480);
		ShadowLog.clear();
		controller.pause().resume();
		assertEquals(asList("nativeAppActivate false", "nativeAppActivate true"), logs("Engine"));
		assertEquals(asList("stopUsingService", "resumeUsingService"), logs("bfgPurchase"));
		controller.pause().stop().destroy();
		assertEquals(GLGameState.Finished, GameGLSurfaceView.m_state);
		assertTrue(logs("Engine").contains("nativeOnCloseApp"));
		ShadowLog.clear();
		// A one-element array lets the lambda hand its result back. Thread.interrupted() reads and
		// clears the flag of the calling thread, so it must run on the GL thread itself.
		boolean[] interrupted = new boolean[1];
		Thread gl = new Thread(() -> { r.onDrawFrame(null); interrupted[0] = Thread.interrupted(); });
		gl.start();
		// join also makes the write to interrupted[0] visible to this thread before it is read.
		gl.join();
		assertTrue(interrupted[0]);
		assertEquals("[]", logs("Engine").toString());
	}

	/** Only a landscape surface drives frames: init or resume, the queued events in order, one render. */
	@Test
	public void frameLoop() {
		start();
		GameGLRenderer r = activity.mGLView.mRenderer;
		ShadowLog.clear();
		r.onSurfaceChanged(null, 480, 800);
		GameEngineInterface.CancelActivate();
		activity.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		frame();
		assertEquals("[]", logs("Engine").toString());
		r.onSurfaceChanged(null, 800, 480);
		frame();
		frame();
		// The touch queued while in portrait is not dropped. On the first landscape frame it
		// reaches the engine after resize and the first init, followed by one render. The second
		// frame finds the engine initialised and resumes instead.
		assertEquals(asList("nativeResize 800 480", "nativeInit true", "nativeInsertEvent 109198", "nativeOnTouchDown 100.0 50.0",
				"nativeRender", "nativeInit false", "nativeDoResume", "nativeRender"), logs("Engine"));
	}
}
