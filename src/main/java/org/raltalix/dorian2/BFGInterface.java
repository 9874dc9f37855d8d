/*
 * Connects the game engine to the bfg library's purchase, rating, promotion, ad and reporting
 * services through one lazily created shared instance that holds the current MainActivity. The
 * purchase flow is event driven. DoPurchase asks for product information, and the matching
 * notification handler then starts and completes the purchase. The success, failure and cancel
 * handlers switch the engine's unlock on or off and save the result as a boolean preference.
 * IsPurchased first checks the in-memory status, then that saved flag, and otherwise posts a
 * restore request to the GL view; a later restore notification for the matching SKU confirms the
 * status. setActivity must run before any helper that reads the activity, and onStart must succeed
 * before the pause, resume and destroy hooks reach the purchase service.
 */
package org.raltalix.dorian2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgads.bfgAdsController;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Handlers are public and found by the notification center through the method-name strings
 * registered in Init, so renaming one means changing its string as well.
 */
public class BFGInterface {
	/**
	 * Almost every static helper dereferences this through getActivity(), so setActivity must be
	 * called before them.
	 */
	private MainActivity mActivity = null;
	
	/**
	 * Starts as NOT_REQUESTED and becomes CONFIRMED in IsPurchased (from the saved flag) or in
	 * handleResoreSucceeded.
	 */
	private PurchaseStatus mPurchaseStatus = PurchaseStatus.PURCHASE_STATUS_NOT_REQUESTED;
	
	private static BFGInterface mInstance = null;
	
	/**
	 * Stored in the activity's private preferences, not in the GameEngineInterface store that
	 * holds SAVED_PURCHASE_STATUS.
	 */
	private static final String IS_MORE_GAMES_SHOWED = "IS_MORE_GAMES_SHOWED";
	/**
	 * Read with a default of true, so the main-menu rate button counts as available until
	 * _bfgRateAppMainMenu writes false.
	 */
	private static final String APPLICATION_RATED = "APPLICATION_RATED";
	/**
	 * Kept through GameEngineInterface's preference helpers; it is the persisted purchase result
	 * that IsPurchased trusts before asking for a restore.
	 */
	private static final String SAVED_PURCHASE_STATUS = "SAVED_PURCHASE_STATUS";
	/**
	 * Holds the time the rating alert last opened, as a "yyyy-MM-dd HH:mm:ss" string written by
	 * handleRatingAlertOpened and parsed by canOpenRating.
	 */
	private static String RATING_IS_OPENED = "ID_RATING_ALERT_OPEN"; 
	/**
	 * Set to true only when startUsingService succeeds in onStart; it gates the stop, resume and
	 * cleanup calls so they run only for a started service.
	 */
	private boolean mBillingAvailable = false;
	
	/**
	 * Static, so the controller is built once and stays bound to the activity that was current on
	 * the first GetBigFishAdController call.
	 */
	static private bfgAdsController adController = null;
	
	public static String TAG = "BFGInterface";

	public static String BFG_REP_TAG = "bfgReporting";
	
	/**
	 * Creates the instance on first call; all static helpers go through it, so they share one
	 * activity reference and one purchase status.
	 */
	public static BFGInterface sharedInstance() {
		if (mInstance == null)
			mInstance = new BFGInterface();
		
		return mInstance;
	}
	
	public void setActivity(MainActivity activity)
	{
		mActivity = activity;
	}
	
	public MainActivity getActivity()
	{
		return mActivity;
	}
	
	/**
	 * Returns false when nothing has been saved yet.
	 */
	public boolean GetSavedPurchaseStatus() {
		
		return GameEngineInterface.GetBooleanFromPref(SAVED_PURCHASE_STATUS, false);
	}
	
	private void SavePurchaseStatus(boolean status) {
		
		GameEngineInterface.SaveBooleanToPref(SAVED_PURCHASE_STATUS, status);
	}
	
	/**
	 * The first call needs mActivity set and captures its current requested orientation; later
	 * calls return the same controller even if the activity or orientation has changed.
	 */
	public bfgAdsController GetBigFishAdController() {
		if (adController == null) {
			adController = new bfgAdsController();
			int requestedOrientation = mActivity.getRequestedOrientation();
			adController.initWithActivity(mActivity, requestedOrientation, 2);
		}
		return adController;
	}
	
	/**
	 * Only a true result here enables the lifecycle hooks below; on false, billing stays off until
	 * a later onStart succeeds.
	 */
	public void onStart() {
		
		boolean result = bfgPurchase.sharedInstance().startUsingService();
		if (!result) {
            Log.e(TAG,"startUsingService returns false");
		} else {
			mBillingAvailable = true; 
			Log.i(TAG,"startUsingService returns true");
		}
	}
	
	public void onDestroy() {
		if (mBillingAvailable) {
			bfgPurchase.sharedInstance().cleanupService();
		}
	}
	
	public void onPause() {
		if (mBillingAvailable) {
			bfgPurchase.sharedInstance().stopUsingService();
		}
	}
	
	public void onResume() {
		if (mBillingAvailable) {
			bfgPurchase.sharedInstance().resumeUsingService();
		}
	}
	
	
	/**
	 * Derives the product id from the package name, e.g. package "com.example.game" gives
	 * "com.example.game.ceunlock"; it needs the shared instance's activity to be set.
	 */
	static public String GetSKU() {
		String packageName = sharedInstance().getActivity().getPackageName();
		String sku = packageName + ".ceunlock";
	
		Log.i(TAG, "sku = " + sku);
		return sku;
	}
	
	public void Init (Activity activity) {
		Log.i(TAG, "Init");

		// Each registration maps a notification name to a handler method on this object by its
		// name string.
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseStarted", "NOTIFICATION_PURCHASE_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleBillingInitializeSucceded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleBillingInitializeFailed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseProductinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseProductinformationFailed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseFailed", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseSucceededWithReceipt", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleResoreCompleted", "NOTIFICATION_RESTORE_COMPLETED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleResoreFailed", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleResoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseCancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseRevoked", "NOTIFICATION_PURCHASE_REVOKED", null);
		// A second handler is registered for the same receipt notification as the line above, so
		// both handlers run and log when it is posted.
		NSNotificationCenter.defaultCenter().addObserver(this, "handlePurcaseSucceededWithReceipt", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);		
		NSNotificationCenter.defaultCenter().addObserver(this, "handleRatingAlertOpened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "handleRatingAlertClosed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);

        // Observers are registered before setup so notifications raised while the service
        // initializes can reach the handlers.
        bfgPurchase.sharedInstance().setupService(activity);
    }
	
	/**
	 * Triggered by the promotion dashboard's continue notification and starts the branding splash
	 * sequence.
	 */
	public void _handleColdStart(NSNotification notification) {
		Log.i("branding_splashes","startBranding, thread id= " + android.os.Process.myTid());
		bfgManager.sharedInstance().startBranding();
    }
	
 	public void handleBillingInitializeFailed (NSNotification n) {

           Log.i(TAG,"handleBillingInitializeFailed");
    }

	public void handleBillingInitializeSucceded (NSNotification n) {

          Log.i(TAG,"handleBillingInitializeSucceded");
    }

	/**
	 * Second step of the purchase flow begun by DoPurchase: each call runs only if the one before
	 * returned true, so a false from canStartPurchase or beginPurchase ends the attempt with only
	 * a log line.
	 */
	public void handlePurchaseProductinformation (NSNotification n) {
		
		 Log.i(TAG,"handlePurchaseProductinformation");
		 boolean result = false;

         result = bfgPurchase.sharedInstance().canStartPurchase(GetSKU());

         if (result) {
             result = bfgPurchase.sharedInstance().beginPurchase(GetSKU());
             if (result) {
                 bfgPurchase.sharedInstance().completePurchase(GetSKU());
             }
         } else {
        	 Log.e(TAG,"canStartPurchase false");
         }
    }

	public void handlePurchaseProductinformationFailed (NSNotification n) {

        Log.i(TAG,"handlePurchaseProductinformationFailed");
    }
	
	public void handlePurchaseStarted (NSNotification n) {

		 Log.i(TAG,"handlePurchaseStarted");
    }

	/**
	 * The flag is saved as well as activated, so a later IsPurchased in the NOT_REQUESTED state
	 * finds it in preferences and confirms without a restore.
	 */
	public void handlePurchaseSucceeded (NSNotification n) {

        Log.i(TAG,"handlePurchaseSucceeded");
        
        GameEngineInterface.ActivateCE();
        SavePurchaseStatus(true);        
    }

	public void handlePurchaseSucceededWithReceipt (NSNotification n) {
		 Log.i(TAG,"handlePurchaseSucceededWithReceipt");
    }

	public void handlePurcaseSucceededWithReceipt (NSNotification n) {

        Log.i(TAG,"handlePurcaseSucceededWithReceipt");
    }

	public void handlePurchaseRevoked (NSNotification n) {

        Log.i(TAG,"handlePurchaseRevoked");
    }

	/**
	 * A failure reverts the engine unlock and overwrites any saved true with false.
	 */
	public void handlePurchaseFailed (NSNotification n) {
		
		Log.i(TAG,"handlePurchaseFailed");
		
		GameEngineInterface.CancelActivate();
        SavePurchaseStatus(false);        
    }

	/**
	 * Handled the same way as a failure: unlock reverted and false saved.
	 */
	public void handlePurchaseCancelled (NSNotification n) {
		
		Log.i(TAG,"handlePurchaseCancelled");
		
		GameEngineInterface.CancelActivate();
        SavePurchaseStatus(false);        
    }

	/**
	 * The notification object must be non-null, because its string form is taken as the restored
	 * SKU.
	 */
	public void handleResoreSucceeded (NSNotification n) {
		 Log.i(TAG,"handleResoreSucceeded");
         
	     String name = n.getName();
         String sku =  n.getObject().toString();
         Log.i(TAG,"restore notification name= " + name + "; restore object= " + sku);
         
         // Only a restore for this app's own SKU unlocks; for example, a restore object of
         // "other.sku" is logged and ignored.
         if (sku.equals(GetSKU())) {
        	 GameEngineInterface.ActivateCE();
        	 mPurchaseStatus = PurchaseStatus.PURCHASE_STATUS_CONFIRMED;
        	 SavePurchaseStatus(true);        
         }
    }

	public void handleResoreFailed (NSNotification n) {
        Log.i(TAG,"handleResoreFailed");
    }

	public void handleResoreCompleted (NSNotification n) {

        Log.i(TAG,"handleResoreCompleted");
    }
	
	/**
	 * Records the opening time so canOpenRating can hold back the next alert for 30 minutes.
	 */
	public void handleRatingAlertOpened (NSNotification n) {

        Log.i(TAG,"handleRatingAlertOpened");
        
        Date currentDate = Calendar.getInstance().getTime();
        
        // This pattern must stay identical to the one in canOpenRating, or parsing there fails and
        // rating stays blocked.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = format.format(currentDate);
        
        Activity activity = BFGInterface.sharedInstance().getActivity();
        Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(RATING_IS_OPENED, dateString);
        editor.commit();
    }
	
	public void handleRatingAlertClosed (NSNotification n) {

        Log.i(TAG,"handleRatingAlertClosed");
    }
	
	/**
	 * Reports a significant event to the rating service only when the 30-minute window since the
	 * last alert has passed.
	 */
	public void bfgRate () {
		if ( canOpenRating() ) {
			bfgRating.sharedInstance().userDidSignificantEvent(sharedInstance().mActivity);
		}
	}
	
	/**
	 * With no connection, the call does nothing and no notification follows; with a connection,
	 * the flow goes on in handlePurchaseProductinformation.
	 */
	public void DoPurchase () {
		boolean result = hasInternetConnection();
		if (result) {
	        String sku = GetSKU();
		
	        bfgPurchase.sharedInstance().acquireProductInformation(sku);
		}
    }

	/**
	 * With no connection the restore is skipped, so no restore notification arrives.
	 */
	public void DoRestore () {
		
		boolean result = hasInternetConnection();
		if (result) {
		
            String sku = GetSKU();
            
            try {
               bfgPurchase.sharedInstance().restorePurchase(sku);            
            }catch(NullPointerException e) {
          	  Log.e(TAG,"DoRestore: NullPointerException " + e);
            }
		}
    }

    /**
     * Returns true only after confirmation. If nothing is confirmed and nothing is saved, each
     * call posts another restore request and returns false; a successful restore then sets
     * CONFIRMED, so a later call returns true.
     */
    static public boolean IsPurchased() {
        boolean result = false;
        Log.i(TAG,"IsPurchased in");
        switch (sharedInstance().mPurchaseStatus) {
           case PURCHASE_STATUS_NOT_REQUESTED: {
               Log.i(TAG,"IsPurchased PURCHASE_STATUS_NOT_REQUESTED");
               // A saved true promotes the in-memory status at once, so later calls take the
               // CONFIRMED branch without reading preferences.
               if (GameEngineInterface.GetBooleanFromPref(SAVED_PURCHASE_STATUS, false)) {
              	 sharedInstance().mPurchaseStatus = PurchaseStatus.PURCHASE_STATUS_CONFIRMED;
              	 GameEngineInterface.ActivateCE();
              	 result = true;
               } else {
                 try {
                     // The restore is posted to the GL view's queue rather than run here; any
                     // exception, including from an unset activity or view, is logged and the
                     // method still returns false.
                     sharedInstance().getActivity().mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actBFGRestore,0,0));
                 } catch(Exception e) {
                   Log.e(TAG,"We have some errors here! e: " +e); 
                 }
                  
                 result = false;
              }
           }
            break;
            case PURCHASE_STATUS_CONFIRMED:
           {
               Log.i(TAG,"IsPurchased PURCHASE_STATUS_CONFIRMED");
               
               result = true;
            }
            break;
            case PURCHASE_STATUS_REFUTED:
            {
                Log.i(TAG,"IsPurchased PURCHASE_STATUS_REFUTED");
            	result = false;
            }
            break;
        default :
            {
                Log.i(TAG,"IsPurchased default");
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * The flag is only logged; the work is done by whatever the activity's handler does with this
     * message code.
     */
    static public void _bfgRateApp(boolean flag) {
      Log.i(TAG,"_bfgRateApp(" + flag +");");
      sharedInstance().mActivity.handler.sendEmptyMessage(13489);

    }
    
    /**
     * Writing false before opening the rating hides the main-menu rate button afterwards, since
     * _bfgCanShowMainMenuRateButton reads this key. The offline path leaves the key unchanged, so
     * the button stays available.
     */
    static public void _bfgRateAppMainMenu() {
        if ( _bfgCanShowMainMenuRateButton() ) {
          if (hasInternetConnection()) {
            Activity activity = sharedInstance().getActivity();
	        Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
	        editor.putBoolean(APPLICATION_RATED, false);
	        editor.commit();
	        bfgRating.sharedInstance().mainMenuRateApp();
          } else {
          	// Offline, a message activity is started for a result from the engine's app activity,
          	// and the tap is still reported.
          	Intent intent = new Intent(GameEngineInterface.appActivity, MessageActivity.class);
          	GameEngineInterface.appActivity.startActivityForResult(intent,0);
          	bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
          }
        }
    }

    static public void _iosRestoreCompletedTransactions() {
       _iosRestoreCompletedTransactions(true);
    }

    static public void _iosRestoreCompletedTransactions(boolean flag) {

    }

    
    /**
     * The shown flag is written after showMoreGames returns, whatever that call did.
     */
    static public void _bfgShowMoreGames()
    {
      Log.i(TAG,"_bfgShowMoreGames");

      bfgManager.sharedInstance().showMoreGames();

      Activity activity = BFGInterface.sharedInstance().getActivity();
      Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
      editor.putBoolean(IS_MORE_GAMES_SHOWED, true);
      editor.commit();
	    
    }

    /**
     * Returns false until _bfgShowMoreGames has stored true in the activity preferences.
     */
    static public boolean _bfgIsMoreGamesShowed()
    {
      Log.i(TAG,"_bfgIsMoreGamesShowed");

      if (sharedInstance().mActivity == null)
        Log.e(TAG,"_bfgIsMoreGamesShowed, mActivity is null!");

      return sharedInstance().getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(IS_MORE_GAMES_SHOWED, false);
    }

    static public boolean _bfgCanShowMainMenuRateButton()
    {
      Log.i(TAG,"_bfgCanShowMainMenuRateButton");
	    
      if (sharedInstance().mActivity == null)
        Log.i(TAG,"_bfgCanShowMainMenuRateButton, mActivity is null!");

      // Defaults to true, so the button shows on a fresh install until a rating attempt stores
      // false.
      return sharedInstance().getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(APPLICATION_RATED, true);
    }

    static public void _bfgShowSupport()
    {
      Log.i(TAG,"_bfgShowSupport");

      bfgManager.sharedInstance().showSupport();
 
    }

    static public void _bfgShowPrivacy()
    {
      Log.i(TAG,"_bfgShowPrivacy");

      bfgManager.sharedInstance().showPrivacy();
    }

    static public void _bfgShowTerms()
    {
       Log.i(TAG,"_bfgShowTerms");

       bfgManager.sharedInstance().showTerms();
    }

    /**
     * Passes 1 to show or 0 to hide as the first argument of the banner action, posted to the GL
     * view rather than run on the calling thread.
     */
    static public void _dgTurnBannerBFG(boolean isShow)
    {
    	int mBFG_Banner_ShowAd = 1;
    	int mBFG_Banner_HideAd = 0;

    	if (isShow == true)
    		
    		sharedInstance().mActivity.mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actTurnBannerBFG,mBFG_Banner_ShowAd,0));
    	else
    		sharedInstance().mActivity.mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actTurnBannerBFG,mBFG_Banner_HideAd,0));
    			
    }

    /**
     * Shows the newsletter splash on the current activity, then queues a logic event for the
     * engine.
     */
    static public void _bfgDisplayNewsletter() {

    	bfgSplash.displayNewsletter(sharedInstance().mActivity);

    	GameGLSurfaceView.mEventList.pushLogicEvent( 109200 );
    }

    static public boolean _bfgIsNewsletterSent()	{
    	return bfgSplash.getNewsletterSent();
    }

    static public void _bfgTellAFriend() {
        Log.i(TAG,"_bfgTellAFriend");
    }

	/**
	 * When offline, a message activity is started, but the purchase action is still posted to the
	 * GL view.
	 */
	static public void _bfgAppPurchase() {
	    Log.i(TAG,"_bfgAppPurchase");
	    
	    if (!sharedInstance().getActivity().isNetworkConnected()) {
	    	Intent intent = new Intent(sharedInstance().getActivity(), MessageActivity.class);
	    	sharedInstance().getActivity().startActivity(intent);
	    }
	    
	    sharedInstance().getActivity().mGLView.post(new SyncHandler(SyncHandler.SyncHandlerActions.actBFGPurchase,0,0));
    }

    static public void _bfgRep_MainMenuShown()
    {
      Log.i(BFG_REP_TAG,"_bfgRep_MainMenuShown");

      bfgGameReporting.sharedInstance().logMainMenuShown();
      
    }

    static public void _bfgRep_LevelStart(String levelId)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_LevelStart");
	  
      bfgGameReporting.sharedInstance().logLevelStart(levelId);
    }

    static public void _bfgRep_PurchaseSuccessful() {
      Log.i(BFG_REP_TAG,"_bfgRep_PurchaseSuccessful");
    }

    static public void _bfgRep_PurchasePayWallShown(String placement) {
    	Log.i(BFG_REP_TAG,"_bfgRep_PurchasePayWallShown");
    	
    	bfgGameReporting.sharedInstance().logPurchasePayWallShown(placement);
    }

    static public void _bfgRep_LevelFinished(String levelId)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_LevelFinished");
      
      bfgGameReporting.sharedInstance().logLevelFinished(levelId);
    }

    static public void _bfgRep_GameCompleted()
    {
      Log.i(BFG_REP_TAG,"_bfgRep_GameCompleted");
      
      bfgGameReporting.sharedInstance().logGameCompleted();
    }

    static public void _bfgRep_AchievementEarned(String achievementId)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_AchievementEarned");
      
      bfgGameReporting.sharedInstance().logAchievementEarned(achievementId);
    }

    static public void _bfgRep_MiniGameStart(String mg)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_MiniGameStart");
      
      bfgGameReporting.sharedInstance().logMiniGameStart(mg);
    }

    static public void _bfgRep_MiniGameSkipped(String mg)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_MiniGameSkipped");
      
      bfgGameReporting.sharedInstance().logMiniGameSkipped(mg);
    }

    static public void _bfgRep_MiniGameFinished(String mg)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_MiniGameFinished");
      
      bfgGameReporting.sharedInstance().logMiniGameFinished(mg);
    }

    static public void _bfgRep_CustomEvent(String name)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_CustomEvent(String)");
      
	  // Logs the name alone, with zero for both numeric fields and null for all four string
	  // fields.
	  bfgGameReporting.sharedInstance().logCustomEvent(name, 0, 0, null, null, null, null);
    }

    static public void _bfgRep_CustomEvent(String name, String value, int nillValue)
    {
      Log.i(BFG_REP_TAG,"_bfgRep_CustomEvent(String, String, int)");
      
      // The same value fills the first three string fields, and nillValue goes to the first
      // numeric field.
      bfgGameReporting.sharedInstance().logCustomEvent(name, nillValue, 0, value, value, value, null);
    }

    static public void _bfgRep_TellAFriendTapped() {
      Log.i(BFG_REP_TAG,"_bfgRep_TellAFriendTapped");
    }

    static public void _bfgRep_GameHintRequested() {
      Log.i(BFG_REP_TAG,"logGameHintRequested");
      
      bfgGameReporting.sharedInstance().logGameHintRequested();
    }

    static public void _bfgRep_OptionsShown() {
      Log.i(BFG_REP_TAG,"_bfgRep_OptionsShown");
      
      bfgGameReporting.sharedInstance().logOptionsShown();
    }

    static public void _bfgRep_PurchasePayWallClose(String placement) {
      Log.i(BFG_REP_TAG,"_bfgRep_PurchasePayWallClose");
      
      bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
    }

    static public void _bfgRep_PurchaseMainMenuShown() {
      Log.i(BFG_REP_TAG,"_bfgRep_PurchaseMainMenuShown");
      
      bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
    }

    static public void _bfgRep_RateMainMenuCanceled() {
      Log.i(BFG_REP_TAG,"_bfgRep_RateMainMenuCanceled");
      
      bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
    }
    
    /**
     * True if any network of type WIFI or MOBILE reports connected; other types are ignored, and
     * it reads from GameEngineInterface.appActivity rather than the shared instance's activity.
     */
    public static boolean hasInternetConnection() {
    	boolean canOpen = false;
    	
    	ConnectivityManager connectivityManager = 
    		    (ConnectivityManager) GameEngineInterface.appActivity.getSystemService(
    		      Context.CONNECTIVITY_SERVICE);
    		    
    		    if (connectivityManager != null) {
    		      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
    		      if (networkInfos != null) {
    		        for (NetworkInfo networkInfo : networkInfos) {
    		          if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
    		            if (networkInfo.isConnected())
    		            	canOpen = true;
    		          }
    		          if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
    		            if (networkInfo.isConnected())
    		            	canOpen = true;
    		          }
    		        }
    		      }
    		    }
    	
    	return canOpen;
    }
    
    /**
     * Same scan as hasInternetConnection but for WIFI only, stopping at the first connected entry.
     */
    public static boolean _bfgHasWiFi() {
      
    	boolean canOpen = false;
        
    	ConnectivityManager connectivityManager = 
        		    (ConnectivityManager) GameEngineInterface.appActivity.getSystemService(
        		      Context.CONNECTIVITY_SERVICE);
        		    
        		    if (connectivityManager != null) {
        		      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        		      if (networkInfos != null) {
        		        for (NetworkInfo networkInfo : networkInfos) {
        		          if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
        		            if (networkInfo.isConnected()) {
        		            	canOpen = true;
        		            	break;
        		            }
        		              
        		          }
        		         
        		        }
        		      }
        		    }

        return canOpen;
    }
    
    /**
     * No stored time means the alert has never opened, so it returns true.
     */
    private static boolean canOpenRating() {
    	
    	String oldDate = sharedInstance().getActivity().getPreferences(Context.MODE_PRIVATE)
    			.getString(RATING_IS_OPENED, null);
    	
    	boolean canOpen = true;
    	if (oldDate == null) {	// First open alert
    		return canOpen;
    	}
    	
    	Log.i(TAG, oldDate);

    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date oldDateObj = null;
    	try {
			oldDateObj = formatter.parse(oldDate);
		} catch (ParseException e) {
			Log.e(TAG, "BAD_DATA_ERROR!");
			e.printStackTrace();
			// An unparsable stored value returns false on every call until handleRatingAlertOpened
			// overwrites it.
			return false;
		}
    	
    	Date currentDate = Calendar.getInstance().getTime();
    	// Time elapsed since the rating alert was last opened
    	long diff = currentDate.getTime() - oldDateObj.getTime();
    	final long MILLIS_TO_MINUTE = 60*1000;
    	// For example, opened at 12:00:00 and checked at 12:29:59 gives 1,799,000 ms, which is
    	// below 1,800,000, so false; at 12:30:00 the difference equals the limit and the result is
    	// true.
    	if (diff < 30*MILLIS_TO_MINUTE) {
    		canOpen = false;
    	}
    	
    	return canOpen;
    }

	/**
	 * Only the in-memory purchase state; the persisted form is the boolean under
	 * SAVED_PURCHASE_STATUS.
	 */
	enum PurchaseStatus {
	  PURCHASE_STATUS_NOT_REQUESTED , 
	  PURCHASE_STATUS_CONFIRMED ,
	  PURCHASE_STATUS_REFUTED 
	}
}
