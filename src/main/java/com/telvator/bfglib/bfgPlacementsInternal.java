/*
 * Connects the library's notification events to the PlayHaven SDK. It configures the SDK once a
 * device id is known, preloads placements, and turns their load or failure callbacks into
 * notifications. It also reports purchase outcomes as purchase-tracking requests. Each handler
 * first checks isEnabled, which reads the token, the secret and the date window through
 * getPHSetting. The four purchase handlers share one price rule: a configured override wins, then
 * a micros price divided by one million, then a plain price; with none of these, nothing is sent.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Implements PlacementListener so that placements preloaded in logPlacement call back into
 * contentLoaded, contentFailed and contentDismissed on this instance.
 */
public class bfgPlacementsInternal extends bfgPlacements
                                   implements PlacementListener {
                                        
	private static final String TAG = "bfgPlacements";
	
    /**
     * Device id seen on the first startup-settings notification after one became available; once
     * it is set, later notifications skip SDK configuration and report a resumed launch.
     */
    private String currBFGUDID;
	
	/**
	 * Unregisters the shared instance from the default notification center before clearing it, so
	 * no further notifications reach the dropped instance; a second call finds it null and does
	 * nothing.
	 */
	public static void destroy() {
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}
	
	public static void initialize() {
		sharedInstance();
	}
	
	/**
	 * Builds a one-unit Purchase record and sends it with a PurchaseTrackingRequest on the base
	 * context; price must already be in whole currency units, not micros.
	 */
	private void trackPurchase(String sku, double price, String currencyCode, Purchase.Result result) {
		Purchase purchase = new Purchase();
		purchase.setSKU(sku);
		purchase.setPrice(price);
		purchase.setCurrency(currencyCode);
		// The store name is attached only when it matches the one name checked here, compared in
		// lowercase under the default locale; for any other store the record carries no store.
		if (bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google")) {
			purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
		}
		purchase.setQuantity(1);
		purchase.setResult(result);
		
		(new PurchaseTrackingRequest(purchase)).send(bfgManager.getBaseContext());
	}

	@Override
	public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType,
			Bundle authenticatedReward) {
		// no-op
	}

	@Override
	public void contentFailed(Placement placement, PlayHavenException e) {
		// Posts a content-error notification with the placement tag under contentName, so
		// observers know which preload failed; the exception is not passed on, and nothing is
		// posted if the default center is null.
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null) {
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			info.put("contentName", placement.getPlacementTag());
			NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR", info);
			notificationCenter.postNotification(notification, 0);
		}
	}

	@Override
	public void contentLoaded(Placement placement) {
		// Posts the loaded notification with the placement tag, in the same shape as
		// contentFailed, before the content is shown.
		NSNotificationCenter notificationCenter = NSNotificationCenter
				.defaultCenter();
		if (notificationCenter != null) {
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			info.put("contentName", placement.getPlacementTag());
			NSNotification notification = NSNotification.notificationWithName(
					"BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", info);
			notificationCenter.postNotification(notification, 0);
		}

		// The placement is handed to bfgPlacementActivity before showView, so the activity already
		// has the content to display when the manager shows it.
		bfgPlacementActivity.initWithPlacement(placement);
		bfgManager.sharedInstance().showView(bfgPlacementActivity.class);	
	}
	
	@Override
	public boolean isEnabled() {
		// Placements are enabled only when both the token and secret settings are present and the
		// date window allows it.
		String token = (String)getPHSetting("token", null);
		String secret = (String)getPHSetting("secret", null);
		
		String startDateTime = (String)getPHSetting("start_datetime", null);
		String endDateTime = (String)getPHSetting("end_datetime", null);
		
		// A missing start_datetime means no window at all, so end_datetime is ignored; otherwise
		// bfgUtils.isDateEnabled decides from both values, even when end is null.
		boolean dateTimeEnabled = (startDateTime == null) || bfgUtils.isDateEnabled(startDateTime, endDateTime);
		
		return ((token != null) && (secret != null) && dateTimeEnabled);
	}
	
	@Override
	public void logPlacement(String placementTag) {
		// Nothing happens while disabled; otherwise the outcome of the preload comes back through
		// this listener's contentLoaded or contentFailed.
		if (isEnabled()) {
			Placement placement = new Placement(placementTag);
			placement.setListener(this);
			placement.preload(bfgManager.getBaseContext());
		}
	}
	
	/**
	 * Reports a cancelled purchase of the product id carried as the notification object, priced
	 * from the product information table the purchase module returns.
	 */
	public void notification_purchase_cancelled(NSNotification notification) {
		if (isEnabled()) {
			String productId = (String)notification.getObject();
	    
			Hashtable<String, Object> prodInfo = bfgPurchase.sharedInstance().productInformation(productId);
			String price = null;
			if (prodInfo != null) {
				price = (String)prodInfo.get("price");
			}
			String priceMicros = null;
			if (prodInfo != null){
				priceMicros = (String)prodInfo.get("priceMicros");
			}
			// The empty currency is kept only when there is no product information; if the table
			// has no currency key, Hashtable.get makes it null.
			String currencyCode = "";
			if (prodInfo != null){
				currencyCode = (String)prodInfo.get("currency");
			}
			// a configured price override takes precedence
			String priceOverride = bfgSettings.getString("reporting_price_override", null); 
			if (priceOverride != null) {
				// parseDouble throws NumberFormatException for text that is not a number, and the
				// exception then leaves this handler with nothing tracked.
				double doubleValue = Double.parseDouble(priceOverride);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Cancelled);
			}
			else if (priceMicros != null) {
				// Example: priceMicros "990000" gives 990000 / 1000000 = 0.99.
				double doubleValue = Double.parseDouble(priceMicros);
				doubleValue = doubleValue / 1000000;	// priceMicros is in millionths
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Cancelled);
			}		
			else if (price != null) {
				double doubleValue = Double.parseDouble(price);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Cancelled);
			}		
		}	
	}

	/**
	 * Same pricing path as the cancelled handler, reported with result Error.
	 */
	public void notification_purchase_failed(NSNotification notification) {
		if (isEnabled()) {
			String productId = (String)notification.getObject();
			
			Hashtable<String, Object> prodInfo = bfgPurchase.sharedInstance().productInformation(productId);
			String price = null;
			if (prodInfo != null) {
				price = (String)prodInfo.get("price");
			}
			String priceMicros = null;
			if (prodInfo != null){
				priceMicros = (String)prodInfo.get("priceMicros");
			}
			String currencyCode = "";
			if (prodInfo != null){
				currencyCode = (String)prodInfo.get("currency");
			}
			// a configured price override takes precedence
			String priceOverride = bfgSettings.getString("reporting_price_override", null);
			if (priceOverride != null) {
				double doubleValue = Double.parseDouble(priceOverride);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Error);
			}
			else if (priceMicros != null) {
				double doubleValue = Double.parseDouble(priceMicros);
				doubleValue = doubleValue / 1000000;	// priceMicros is in millionths
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Error);
			}
			else if (price != null) {
				double doubleValue = Double.parseDouble(price);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Error);
			}
		}
	}
	
	/**
	 * Restored purchases are reported as Owned, priced the same way as the other purchase
	 * handlers.
	 */
	public void notification_restore_succeeded(NSNotification notification) {
		if (isEnabled()) {
			String productId = (String)notification.getObject();
			
			Hashtable<String, Object> prodInfo = bfgPurchase.sharedInstance().productInformation(productId);
			String price = null;
			if (prodInfo != null) {
				price = (String)prodInfo.get("price");
			}
			String priceMicros = null;
			if (prodInfo != null){
				priceMicros = (String)prodInfo.get("priceMicros");
			}
			String currencyCode = "";
			if (prodInfo != null){
				currencyCode = (String)prodInfo.get("currency");
			}
			// a configured price override takes precedence
			String priceOverride = bfgSettings.getString("reporting_price_override", null);
			if (priceOverride != null) {
				double doubleValue = Double.parseDouble(priceOverride);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Owned);
			}
			else if (priceMicros != null) {
				double doubleValue = Double.parseDouble(priceMicros);
				doubleValue = doubleValue / 1000000;	// priceMicros is in millionths
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Owned);
			}
			else if (price != null) {
				double doubleValue = Double.parseDouble(price);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Owned);
			}
		}

	}
	
	/**
	 * On the first call where bfgUDID returns a value, configures the SDK with token and secret,
	 * adding the project number when one is set, and marks the launch game_launched. Every other
	 * call keeps game_resumed. Each enabled call then sends an OpenRequest and preloads the
	 * placement named by the launch type.
	 */
	public void notification_startup_settings_updated(NSNotification notification) {
		if (isEnabled()) {
			String bfgudid = bfgUtils.bfgUDID();
			String launchType = "game_resumed";
			Context ctx = bfgManager.getBaseContext();
			if (currBFGUDID == null && bfgudid != null) {
				// The id is stored before configuring, so if configure throws PlayHavenException
				// it is not retried on later notifications, and this launch is reported as
				// game_resumed.
				currBFGUDID = bfgudid;
				try {
					String projectNumber = (String)getPHSetting("projectNumber", null);
					if (projectNumber != null) {
						PlayHaven.configure(ctx, (String)getPHSetting("token", null),
			                      (String)getPHSetting("secret", null),
			                      projectNumber);
						try {
							// Push registration happens only when a project number exists; a
							// SecurityException from it is ignored, so the launch still counts as
							// game_launched.
							GCMRegistrationRequest request = new GCMRegistrationRequest();
							request.register(ctx);
						}
						catch (SecurityException se) {
						}	
					} else {
						PlayHaven.configure(ctx, (String)getPHSetting("token", null),
			                      (String)getPHSetting("secret", null));	
					}
					launchType = "game_launched";				
				} catch (PlayHavenException e) {
				}
			}			
			new OpenRequest().send(ctx);
			// The launch type doubles as the placement tag: "game_launched" after first
			// configuration, "game_resumed" otherwise.
			logPlacement(launchType);
		}
	}

	/**
	 * Verified purchases are reported as Bought, priced as in the other purchase handlers.
	 */
	public void notification_verification_succeeded(NSNotification notification) {
		if (isEnabled()) {
			String productId = (String)notification.getObject();
			
			Hashtable<String, Object> prodInfo = bfgPurchase.sharedInstance().productInformation(productId);
			String price = null;
			if (prodInfo != null) {
				price = (String)prodInfo.get("price");
			}
			String priceMicros = null;
			if (prodInfo != null){
				priceMicros = (String)prodInfo.get("priceMicros");
			}
			String currencyCode = "";
			if (prodInfo != null){
				currencyCode = (String)prodInfo.get("currency");
			}
			// a configured price override takes precedence
			String priceOverride = bfgSettings.getString("reporting_price_override", null);
			if (priceOverride != null) {
				double doubleValue = Double.parseDouble(priceOverride);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Bought);
			}
			else if (priceMicros != null) {
				double doubleValue = Double.parseDouble(priceMicros);
				doubleValue = doubleValue / 1000000;	// priceMicros is in millionths
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Bought);
			}
			else if (price != null) {
				double doubleValue = Double.parseDouble(price);
				trackPurchase(productId, doubleValue, currencyCode, Purchase.Result.Bought);
			}
		}
	}
}
