/*
 * Drives the in-game rating prompt through a singleton and process-wide static flags.
 * userDidSignificantEvent shows the prompt only when no prompt is open and a FragmentActivity
 * other than the branding screen is available. It also needs the network to be reachable,
 * rating_happened to be unset and prompting to be enabled. The prompt's buttons lead to rateApp,
 * later or showSurvey, and the survey's submit leads to a thank-you dialog. Rating through a
 * review URL or opening the survey persists rating_happened, which blocks the prompt from then on;
 * open and close events go to the default notification center.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgRating  {
    private static final String TAG = "bfgRating";
    
    /**
     * Choice values that logForReporting sends to reporting for the yes, no and later paths.
     */
    public final static String BFG_RATING_YES = "yes";
    public final static String BFG_RATING_NO = "no";
    public final static String BFG_RATING_LATER = "later";   
    public final static String BFG_RATING_BUTTON = "button";
	
	/**
	 * Created lazily by sharedInstance and cleared by destroy; the next sharedInstance call builds
	 * a new one, which re-reads the ratings_prompt setting.
	 */
	protected static bfgRating z_sharedInstance = null;
	
	/**
	 * True while a rating dialog is showing, and ratingConditionsHaveBeenMet refuses to prompt
	 * while it is set; because it is static, the fragments and every instance share it.
	 */
	private static boolean RATINGS_PROMPT_OPEN = false;
	/**
	 * In-memory prompting switch, set from ratings_prompt in the constructor, changed by
	 * enableRatingsPrompt and disableRatingsPrompt, and cleared when a rating happens; because it
	 * is static, destroy does not reset it.
	 */
	private static boolean BFG_RATING_ENABLED = false;
	
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

	/**
	 * The main prompt; onStart and onStop keep RATINGS_PROMPT_OPEN in step with the dialog's
	 * lifecycle, including exits that go through no button.
	 */
	public static class RatingsDialogFragment extends DialogFragment {
		
		public RatingsDialogFragment() {
		}
		
		@Override
		public void onStart() {
			super.onStart();
			RATINGS_PROMPT_OPEN = true;
		}
		
		@Override
		public void onStop() {
			super.onStop();
			RATINGS_PROMPT_OPEN = false;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			
	        // Use the Builder class for convenient dialog construction
	        FragmentActivity fa = getActivity();
			// Layout and view ids are looked up by name, so ratings_prompt must define
			// ratings_alert_text, positive_button, neutral_button, negative_button and
			// close_button; each found view is used without a null check.
			final View alertDialogView = LayoutInflater.from(fa).inflate(
					bfgUtils.getResourceId(fa, "layout", "ratings_prompt"), null);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fa, android.R.style.Theme_Holo));
			
			builder.setView(alertDialogView);
			
			AlertDialog dialog = builder.create();
			// Taps outside the dialog never dismiss it, so the user leaves through one of the
			// buttons.
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			//set the text of the TextView dynamically to the game title
			TextView textView = (TextView) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "ratings_alert_text"));
			String strAlertText = bfgUtils.getStringFromRes("bfgratings_alert_text");
			String gameDisplayName = bfgUtils.getAppDisplayName();
			// The resource string is used as a format whose first argument is the app's display
			// name.
			textView.setText(String.format(strAlertText, gameDisplayName));

			Button ratingsPositive = (Button) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "positive_button"));
			ratingsPositive.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Yes dismisses, then rateApp logs the choice and, when a review URL is
					// configured, opens it and disables ratings permanently.
					dismiss();
					bfgRating.sharedInstance().rateApp();
				}
			});
			
			Button ratingsNeutral = (Button) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "neutral_button"));
			ratingsNeutral.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Not now and the close button both go through later, which logs the choice
					// and posts the closed notification without blocking future prompts.
					bfgRating.sharedInstance().later();
					dismiss();
				}
			});
			
			Button ratingsNegative = (Button) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "negative_button"));
			ratingsNegative.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No opens the survey on the hosting activity before this dialog is dismissed;
					// showSurvey is what marks the rating as happened.
					bfgRating.sharedInstance().showSurvey(getActivity());
					dismiss();
				}
			});
			
			ImageButton closeButton = (ImageButton) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "close_button"));
			closeButton.setOnClickListener(new ImageButton.OnClickListener() {

				@Override
				public void onClick(View v) {
					bfgRating.sharedInstance().later();
					dismiss();
				}
			});
	        
	        return dialog;
	    }
	}
	
	/**
	 * Shown after the survey is submitted; both its buttons clear RATINGS_PROMPT_OPEN themselves,
	 * since this fragment has no onStart or onStop hooks.
	 */
	public static class ThankYouDialogFragment extends DialogFragment {
		
		public ThankYouDialogFragment() {
			
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			
	        // Use the Builder class for convenient dialog construction
			FragmentActivity fa = getActivity();
			
			final View alertDialogView = LayoutInflater.from(fa).inflate(
					bfgUtils.getResourceId(fa, "layout", "ratings_thanks"), null);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fa, android.R.style.Theme_Holo));
			
			builder.setView(alertDialogView);

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);	
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Button thanksPositive = (Button) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "positive_button"));
			thanksPositive.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					RATINGS_PROMPT_OPEN = false;
				}
			});
			
			ImageButton closeButton = (ImageButton) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "close_button"));
			closeButton.setOnClickListener(new ImageButton.OnClickListener() {

				@Override
				public void onClick(View v) {
					RATINGS_PROMPT_OPEN = false;
					dismiss();
				}
			});
	        
			return dialog;
	    }
	}
	
	public static class SurveyDialogFragment extends DialogFragment {
		/**
		 * Guess of whether the soft keyboard is showing, kept by the layout listener below and
		 * read by the comments field's touch handler; because it is static, the value carries over
		 * to later dialogs.
		 */
		public static boolean softkeyboardIsUp;
		
		public SurveyDialogFragment() {	
		}
	
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity fa = getActivity();
			
	        // Use the Builder class for convenient dialog construction
			final View alertDialogView = LayoutInflater.from(fa).inflate(
					bfgUtils.getResourceId(fa, "layout", "ratings_survey"), null);
			ViewTreeObserver vto = alertDialogView.getViewTreeObserver(); 
			// Tracks the tallest height seen: a lower height is taken as keyboard up, and an equal
			// height as keyboard down. Example: 800 then 500 sets true, and back to 800 sets
			// false.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private int largestHeight = 0;

				@Override
				public void onGlobalLayout() {
					int screenHeight = alertDialogView.getHeight();
					if (screenHeight > largestHeight) {
						largestHeight = screenHeight;
					} else if (screenHeight < largestHeight) {
						softkeyboardIsUp = true;
					} else {
						softkeyboardIsUp = false;
					}
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fa, android.R.style.Theme_Holo));
			
			builder.setView(alertDialogView);
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// ADJUST_RESIZE lets the window shrink when the keyboard opens, which gives the layout
			// listener the height drop it relies on.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			
			TextView detailRequestText = (TextView) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "textview_detail_request"));
			String gameDisplayName = bfgUtils.getAppDisplayName();
			String placeholder = bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder");
			int accentColor = bfgUtils.getColorFromRes("darkred");
			// The format receives the game name and the accent color as an int, and the result is
			// rendered as HTML.
			String html = String.format(placeholder, gameDisplayName, accentColor);
			detailRequestText.setText(Html.fromHtml(html));
			
			final CheckBox confusedCheckBox;
			final CheckBox noRewardsCheckBox;
			final CheckBox techIssueCheckBox;
			
			confusedCheckBox = (CheckBox) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "checkbox_confused"));
			noRewardsCheckBox = (CheckBox) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "checkbox_no_reward"));
			techIssueCheckBox = (CheckBox) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "checkbox_tech_issue"));

			final EditText editTextComments = (EditText) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "edittext_comments"));
			
			final ScrollView scrollView = (ScrollView) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "survey_scrollview"));
			editTextComments.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// When the keyboard is not yet up, the scroll is delayed by 500 ms, then the
					// comments field is brought into view.
					if (! softkeyboardIsUp) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollView.smoothScrollTo(0, editTextComments.getTop());
							}
						}, 500);
					}
					
					// Returning false leaves the touch to the EditText, so it still takes focus as
					// usual.
					return false;
				}
			});
			
			Button btnSubmit = (Button) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "btnSubmit"));
			btnSubmit.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					String commentStr = editTextComments.getText().toString();
					// Survey data is sent only if a box is checked or the comment is non-empty,
					// since matches("") is true only for the empty string; the thank-you dialog
					// appears either way.
					if (confusedCheckBox.isChecked() || noRewardsCheckBox.isChecked() || techIssueCheckBox.isChecked() || ! commentStr.matches("")) {
						bfgReporting.sharedInstance().sendSurveyData(confusedCheckBox.isChecked(), noRewardsCheckBox.isChecked(), techIssueCheckBox.isChecked(), editTextComments.getText().toString());
					}
					ThankYouDialogFragment thanks = new ThankYouDialogFragment();
					thanks.show(getFragmentManager(), "tag");
					dismiss();
				}
			});
			
			ImageButton closeButton = (ImageButton) alertDialogView.findViewById(bfgUtils.getResourceId(fa, "id", "close_button"));
			closeButton.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the survey skips the thank-you dialog and only clears the open flag.
					dismiss();
					RATINGS_PROMPT_OPEN = false;
				}
			});
			
			return dialog;
		}
	}
	
	private bfgRating() {
		// Only a ratings_prompt value of exactly 1, which is also the default, turns prompting on;
		// any other value leaves the flag as it was rather than forcing it off.
		int ratingsValue = bfgSettings.getInteger("ratings_prompt", 1);
		
		if (ratingsValue == 1) {
			bfgRating.BFG_RATING_ENABLED = true;
		}
	}
	
	public static void destroy() {
		if (z_sharedInstance != null) {
			z_sharedInstance = null;
		}
	}
	
	/**
	 * Persists rating_happened so both the prompt and the main-menu rate button stay off across
	 * restarts, and also clears the in-memory switch.
	 */
	private void disableRatingsPermanently() {
		bfgRating.BFG_RATING_ENABLED = false;
		bfgSettings.set("rating_happened", true);
		bfgSettings.write();
	}
	
	public static void initialize() {
		sharedInstance();
	}
    
    /**
     * Logs the choice twice: as a ratePrompt_tapped event with a button parameter, and as data
     * under id 24.
     */
    private void logForReporting(String ratingState) {
		Hashtable<String,String> parameters = new Hashtable<String,String>();
        parameters.put("button", ratingState);
        
        bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", parameters);
        bfgReporting.sharedInstance().logData(24, ratingState);
    }
	
    /**
     * Every check must pass: no prompt open, and an activity (given or top-most) that is not the
     * branding screen and is a FragmentActivity, as the dialogs need its support fragment manager.
     * Reachability status must be other than 0, rating_happened unset and prompting enabled. A
     * null activity with no top-most one gives false.
     */
    private boolean ratingConditionsHaveBeenMet(Activity currentActivity) {
		boolean result = false;
		
		if (RATINGS_PROMPT_OPEN == false) {
			if (currentActivity == null) {
				currentActivity = bfgManager.sharedInstance().getTopMostViewController();
				if (currentActivity == null) {
					return result;
				}
			}
			
			if (!(currentActivity instanceof bfgBrandingViewController)) {
				if (currentActivity instanceof FragmentActivity) {
					bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
					if (reachability.currentReachabilityStatus() != 0) {
						if (bfgSettings.getBoolean("rating_happened", false) == false) {
							if (bfgRating.BFG_RATING_ENABLED) {
								result = true;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized bfgRating sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgRating();
		}
		
		return z_sharedInstance;
	}
	
    /**
     * Depends only on the persisted rating_happened flag, not on BFG_RATING_ENABLED, so disabling
     * the prompt leaves the menu button available.
     */
    public boolean canShowMainMenuRateButton() {
		boolean ratingHappened = bfgSettings.getBoolean("rating_happened", false); 
		return !ratingHappened;
	}
	
    /**
     * In memory only; a new process starts with the switch off and the constructor re-reads
     * ratings_prompt.
     */
    public void disableRatingsPrompt() {
		bfgRating.BFG_RATING_ENABLED = false; 
	}

    public void enableRatingsPrompt() {
		bfgRating.BFG_RATING_ENABLED = true;
	}
	
    /**
     * Unlike rateApp and showSurvey, this leaves rating_happened untouched, so the prompt can
     * appear again on a later significant event.
     */
    protected void later() {
		logForReporting(bfgRating.BFG_RATING_LATER);
		
		RATINGS_PROMPT_OPEN = false;
		
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
		notificationCenter.postNotification(notification, 0);
	}
	
    public void mainMenuGiveFeedback(Activity localActivity) {
        showSurvey(localActivity);
    }

    /**
     * Logs the main-menu tap as an event and as an increment of counter 25, then follows the same
     * path as the prompt's yes button.
     */
    public void mainMenuRateApp() {
        bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
        bfgReporting.sharedInstance().logDataIncrement(25);
        rateApp();
    }
	
    /**
     * Without a review_url setting, only the yes choice is logged: there is no navigation and no
     * closed notification, and ratings stay enabled.
     */
    protected void rateApp() {
		logForReporting(bfgRating.BFG_RATING_YES);
    	
    	String review_url = bfgSettings.getString("review_url", null); 
        if (review_url != null) {
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(review_url);
            
    		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
    		NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
    		notificationCenter.postNotification(notification, 0);
    		
    		RATINGS_PROMPT_OPEN = false;
    		
            disableRatingsPermanently();
        }
	}
	
    /**
     * The activity is cast to FragmentActivity without a check, so callers must pass one; on the
     * userDidSignificantEvent path, ratingConditionsHaveBeenMet ensures this. The flag is set here
     * as well as in onStart, so an immediate second call is refused.
     */
    protected void showRatingAlert(Activity optionalActivity) {
        Activity currentActivity = optionalActivity;
		if (currentActivity == null) {
			currentActivity = bfgManager.sharedInstance().getTopMostViewController();
		}
		
		if (currentActivity != null) {
			RatingsDialogFragment ratings_prompt = new RatingsDialogFragment();
			ratings_prompt.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), "tag");
			RATINGS_PROMPT_OPEN = true;
			
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null);
			notificationCenter.postNotification(notification, 0);
		}
	}

	/**
	 * Opening the survey counts as the no choice: it logs it, disables ratings permanently and
	 * posts the closed notification while the survey is still showing. Nothing happens without an
	 * activity.
	 */
	protected void showSurvey(Activity localActivity) {
		Activity surveyActivity = localActivity;
		if (surveyActivity == null) {
			surveyActivity = bfgManager.sharedInstance().getTopMostViewController();
		}
		if (surveyActivity != null) {
			SurveyDialogFragment surveyDialog = new SurveyDialogFragment();
			surveyDialog.show(((FragmentActivity) surveyActivity).getSupportFragmentManager(), "tag");
			logForReporting(bfgRating.BFG_RATING_NO);
	
			disableRatingsPermanently();

			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
			notificationCenter.postNotification(notification, 0);
		}
	}
	
    /**
     * Entry point for the game; a null activity falls back to the top-most one both in the
     * condition check and when showing the alert.
     */
    public void userDidSignificantEvent(Activity localActivity) {
		if (ratingConditionsHaveBeenMet(localActivity)) {
			showRatingAlert(localActivity);
		}
	}
}
