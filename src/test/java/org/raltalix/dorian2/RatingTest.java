package org.raltalix.dorian2;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;
import com.telvator.boctlhmgoogfull.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends GameTestBase {
	static final String URL = "https://www.example.com/review";

	private Dialog dialog() {
		idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
	}

	private Dialog rate() {
		BFGInterface._bfgRateApp(true);
		return dialog();
	}

	private Dialog open() {
		network(true, false);
		start();
		return rate();
	}

	private void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private void opened(Object value) {
		if (value instanceof Integer)
			value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - (Integer) value * 60000L));
		activity.getPreferences(0).edit().putString("ID_RATING_ALERT_OPEN", (String) value).commit();
	}

	private static String started() {
		String s = "";
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			s += " " + (Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : i.getComponent().getShortClassName());
		return s;
	}

	/** _bfgRateApp shows the prompt with the game's name and saves when it opened. */
	@Test
	public void prompt() throws Exception {
		Dialog d = open();
		assertEquals("Enjoying Dorian? Please take a moment to rate it.",
				((TextView) d.findViewById(R.id.ratings_alert_text)).getText().toString());
		String at = activity.getPreferences(0).getString("ID_RATING_ALERT_OPEN", null);
		long ago = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at).getTime();
		assertTrue(at, ago >= 0 && ago < 60000);
	}

	/** Within 30 minutes of the last prompt, or with an unreadable time, nothing shows; after 30 minutes it does. */
	@Test
	public void throttle() {
		network(true, false);
		start();
		opened(5);
		assertNull(rate());
		opened("garbage");
		assertNull(rate());
		opened(31);
		assertNotNull(rate());
	}

	/** Rate opens review_url, marks rating_happened for good and closes; no prompt and no rate button later. */
	@Test
	public void rateIt() throws Exception {
		click(open(), R.id.positive_button);
		assertNull(dialog());
		assertTrue(started().contains(URL));
		setStatic("com.telvator.bfglib.bfgSettings", "settings", null);
		assertTrue(bfgSettings.getBoolean("rating_happened", false));
		assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
		opened(31);
		assertNull(rate());
	}

	/** Later and close only close the prompt, logging "later"; ratings stay on. */
	@Test
	public void later() {
		click(open(), R.id.neutral_button);
		assertNull(dialog());
		opened(31);
		click(rate(), R.id.close_button);
		assertNull(dialog());
		assertEquals(2, logs("bfgReporting").stream().filter(m -> m.equals("logEvent ratePrompt_tapped {button=later}")).count());
		opened(31);
		assertNotNull(rate());
	}

	/** No shows the survey and turns ratings off; submit sends only what was given, and thanks either way. */
	@Test
	public void survey() {
		click(open(), R.id.negative_button);
		Dialog d = dialog();
		assertTrue(((TextView) d.findViewById(R.id.textview_detail_request)).getText().toString().contains("Dorian"));
		assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
		d.findViewById(R.id.checkbox_tech_issue).performClick();
		click(d, R.id.btnSubmit);
		String sent = logs("bfgReporting").get(2);
		assertTrue(sent, sent.startsWith("logEvent ratePrompt_survey") && sent.contains("tech_issue=true") && sent.contains("confused=false"));
		click(dialog(), R.id.positive_button);
		assertNull(dialog());
		bfgRating.sharedInstance().mainMenuGiveFeedback(activity);
		click(dialog(), R.id.btnSubmit);
		assertNull(dialog().findViewById(R.id.btnSubmit));
		click(dialog(), R.id.close_button);
		assertEquals(1, logs("bfgReporting").stream().filter(m -> m.contains("ratePrompt_survey")).count());
		opened(31);
		assertNull(rate());
	}

	/** The main-menu button rates online (then hides), and offline tells the player and logs the tap. */
	@Test
	public void mainMenu() {
		network(false, false);
		start();
		BFGInterface._bfgRateAppMainMenu();
		assertTrue(started().contains(".MessageActivity"));
		assertTrue(logs("bfgReporting").contains("logEvent rate_btn_mainmenu_tapped null"));
		assertTrue(BFGInterface._bfgCanShowMainMenuRateButton());
		network(true, false);
		BFGInterface._bfgRateAppMainMenu();
		assertTrue(started().contains(URL));
		assertFalse(BFGInterface._bfgCanShowMainMenuRateButton());
	}

	/** No prompt over the branding screen, without a network, or with ratings_prompt 0. */
	@Test
	public void noPrompt() throws Exception {
		network(true, false);
		start();
		bfgRating.sharedInstance().userDidSignificantEvent(Robolectric.buildActivity(bfgBrandingViewController.class).setup().get());
		assertNull(dialog());
		network(false, false);
		assertNull(rate());
		newProcess();
		savedSettings("{\"ratings_prompt\":0}");
		assertNull(open());
	}
}
