package org.raltalix.example;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalix.dorian2.GameGLRenderer;
import org.raltalix.dorian2.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game under Robolectric as the Android host: launches MainActivity, plays the GL
 * thread's part for the renderer, prints what reached the engine stand-in, then pauses and
 * destroys the activity. Run: mvn -B -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		// create(), start() and resume() run in that order, so the lifecycle callbacks see the
		// activity start before it resumes.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// Runs the tasks the lifecycle calls queued on the main looper before the renderer is
		// driven.
		ShadowLooper.idleMainLooper();
		GameGLRenderer renderer = controller.get().mGLView.mRenderer;
		// The proxy answers every GL10 call with null, except glGetString, which returns a fixed
		// version text.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0 (host stand-in)" : null);
		// Same order as a GL thread uses: surface created, then sized (1280x720), then three
		// frames.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1280, 720);
		for (int i = 0; i < 3; i++)
			renderer.onDrawFrame(gl);
		controller.pause().stop().destroy();
		// Only entries logged under the tag "Engine" are printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			System.out.println("engine <- " + item.msg);
		Log.i("StartGame", "done");
	}
}
