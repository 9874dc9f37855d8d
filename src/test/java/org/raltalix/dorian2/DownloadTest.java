/*
 * Robolectric tests of the expansion download path. They cover which screen
 * GameEngineInterface.startDownloadActivity opens with and without a network, and how the download
 * screen reacts to the service's licence refusal and to a file already in place. They also check
 * the service's per-package keys, its salt and alarm receiver, and that the alarm receiver
 * restarts the service.
 */
package org.raltalix.dorian2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvator.boctlhmgoogfull.R;

import org.junit.Test;
import org.raltalix.standin.ShadowGameEngineInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends GameTestBase {
	private void up() {
		start();
		// Advances the main looper's clock by 5 ms and runs the tasks that fall due, so launch
		// work posted with a short delay has happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		while (shadowOf(activity).getNextStartedActivity() != null) ;
		// Every activity the launch itself started is drained first, so next() sees only what this
		// call opens.
		GameEngineInterface.startDownloadActivity();
	}

	/**
	 * Takes the next started activity and fails unless it is of class c; when none was started,
	 * reading its component throws instead.
	 */
	private Intent next(Class<?> c) {
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Intent service() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadExpantionFileService.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** With a network the download screen runs the service, shows the licence refusal, and closes when the file is there. */
	@Test
	public void downloadScreen() throws Exception {
		network(true, false);
		up();
		Intent i = next(SampleDownloaderActivity.class);
		assertNull(shadowOf(activity).getNextStartedActivity());
		SampleDownloaderActivity d = Robolectric.buildActivity(SampleDownloaderActivity.class, i).setup().get();
		// Starting the service from the queued intent plays the system's part; its licence check
		// is refused, and the screen's receiver shows that state.
		Robolectric.buildService(DownloadExpantionFileService.class, service()).create().startCommand(0, 1);
		idle();
		assertTrue(logs("Licence").get(0).endsWith("refused"));
		assertEquals(d.getString(R.string.download_failed_unlicensed), text(d));
		assertFalse(d.isFinishing());
		// Creating the file where the engine was told to look makes a second screen, built from
		// the same intent, finish in onCreate.
		File f = new File(ShadowGameEngineInterface.getExpansionLocation());
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		assertTrue(Robolectric.buildActivity(SampleDownloaderActivity.class, i).setup().get().isFinishing());
	}

	private static String text(Activity a) {
		return ((TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/** Without a network only the no-connection message shows, and it closes on OK. */
	@Test
	public void noNetworkMessage() {
		network(false, false);
		up();
		Intent m = next(MessageActivity.class);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Activity a = Robolectric.buildActivity(MessageActivity.class, m).setup().get();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.no_internet_connection), shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	private static DownloadExpantionFileService as(final String pkg) {
		// Sets appActivity to an anonymous Activity that reports pkg, then builds a fresh service
		// so its values are read for that package.
		DownloadExpantionFileService.appActivity = new Activity() { public String getPackageName() { return pkg; } };
		return new DownloadExpantionFileService();
	}

	/** Keys by build: full and Google free get their keys, Amazon and others none; fixed salt; alarm receiver. */
	@Test
	public void keysByBuild() {
		start();
		DownloadExpantionFileService s = new DownloadExpantionFileService();
		assertEquals("YOUR_BASE64_PUBLIC_KEY_FULL", s.getPublicKey());
		assertEquals("YOUR_BASE64_PUBLIC_KEY_FREEMIUM", as("com.telvator.boctlhmgoogfree").getPublicKey());
		for (String p : new String[] { "com.telvator.boctlhmamznfree", "com.telvator.boctlhmamznfull", "x.y" })
			assertNull(p, as(p).getPublicKey());
		// Two services give equal 20-byte salts, so the salt is the same for every instance.
		assertEquals(20, s.getSALT().length);
		assertArrayEquals(s.getSALT(), new DownloadExpantionFileService().getSALT());
		assertEquals(SampleAlarmReceiver.class.getName(), s.getAlarmReceiverClassName());
	}

	/** The alarm restarts the download service. */
	@Test
	public void alarmRestartsService() {
		new SampleAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		// service() holds the assertion: the receiver's start must be the next started service.
		service();
	}
}
