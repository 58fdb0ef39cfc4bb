/*
 * Turns GCM push callbacks into user feedback and system notifications. Each lifecycle callback
 * shows a localized status string through CommonUtilities.displayMessage, and onRegistered also
 * keeps the registration id in the static regId. onMessage then calls generateNotification, which
 * reads the "alert" and "dfmp" extras and parses the url into a content kind and id. It drops a
 * repeat of the same id seen within one day, using times kept in AppSharedPreferences.Macroview.
 * Otherwise it stores a model Notification and posts a system notification whose tap opens
 * ListViewActivity, or SplashScreenActivity with entry extras.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.Date;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * Replaced by a fresh random int for every posted notification and used as the notify id, so a
	 * new notification normally gets its own slot instead of replacing an earlier one.
	 */
	static int id = -1;
	public static Random random = new Random();
	private static int onRecieveCounter = 0; 
    /**
     * 24 * 60 * 60 * 1000 ms, the window in which a second push for the same entry id is
     * suppressed.
     */
    private static long oneDayTimeMilliSecs = 86400000L;
	public static String regId = null;
	/**
	 * Extra key set to true on intents built from a push that carries an entry.
	 */
	public static String FROM_PUSH = "fromPush";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(SENDER_ID);
		random = new Random();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		String messageString = getString(R.string.gcm_registered);
		CommonUtilities.displayMessage(context, messageString);
		Log.i(TAG, "Push Registration regId=" + registrationId);
		regId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		String messageString = getString(R.string.gcm_unregistered);
		CommonUtilities.displayMessage(context, messageString);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String messageString = getString(R.string.gcm_message);
		CommonUtilities.displayMessage(context, messageString);
		Log.i(TAG, "Got Message message=" + messageString);
		generateNotification(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String messageString = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, messageString);
	}

	@Override
	public void onError(Context context, String errorId) {
		String messageString = getString(R.string.gcm_error, errorId);
		CommonUtilities.displayMessage(context, messageString);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		String messageString = getString(R.string.gcm_recoverable_error,
				errorId);
		CommonUtilities.displayMessage(context, messageString);
		// The base class decides the return value, which tells the GCM library whether to retry.
		return super.onRecoverableError(context, errorId);
	}
	
	private static void generateNotification(Context context, Intent intent) {
		String alert = "";
		String url = "";
		
		Bundle bundle = intent.getExtras();

		// Missing keys leave the "" defaults in place; the bundle itself is expected to be
		// non-null.
		if (bundle.getString("alert") != null) {
			alert = bundle.getString("alert");
		}

		if (bundle.getString("dfmp") != null) {
			url = bundle.getString("dfmp");
		}
		// A push with no alert text is neither stored nor shown.
		if (alert.equals("")) {
			return;
		}
		Log.i(TAG, "Got Message alert=" + alert);
		Log.i(TAG, "Got Message url=" + url);

		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, alert,
				when);
		String title = context.getString(R.string.app_name);



		Intent notificationIntent = new Intent(context, ListViewActivity.class);


		String entryID = "";
		boolean hasEntry = false;
		boolean isList = false;
		boolean isMapList = false;
		
		if (url.contains("ContentList")){
			isList = true;			
			entryID = url.substring(url.indexOf("ContentList/") + 12);
			hasEntry = true;
		}
        else if (url.contains("ContentGroup")) {
            isList = true;
        	entryID = url.substring(url.indexOf("ContentGroup/") + 13);
        	hasEntry = true;
        }
        else if (url.contains("Content/")) {
            entryID = url.substring(url.indexOf("Content/") + 8);
            hasEntry = true;
        }
        else if (url.contains("Dial/")) {
            entryID = url.substring(url.indexOf("Dial/") + 5);
            hasEntry = true;
        }
        else if (url.contains("Map/")) {
            entryID = url.substring(url.indexOf("Map/") + 4);
        	hasEntry = true;
        }
        else if (url.contains("MapList/")) {
            entryID = url.substring(url.indexOf("MapList/") + 8);
        	hasEntry = true;
        	isMapList = true;
        }
        else if (url.contains("Item/")) {
            isList = true;
        	entryID = url.substring(url.indexOf("Item/") + 5);
        	hasEntry = true;
        }
        

        // A stored time of 0 is treated as never seen. With a last time t, a push at t + 3,600,000
        // (one hour) returns here, while one at t + 90,000,000 falls through and refreshes the
        // stored time.
        long lastTime = AppSharedPreferences.Macroview.getContentIdTime(entryID);
        if (lastTime != 0) {
        	long now = System.currentTimeMillis();
        	if (now - lastTime <= oneDayTimeMilliSecs) {
        		return;
        	}
        }
        
        //save id and time in shared prefs.
        AppSharedPreferences.Macroview.updateContentIdTime(entryID);
        
        //Save notification to local storage
        com.talreria.core.model.Notification n = new com.talreria.core.model.Notification();
        n.setId(entryID);
        // Title and timestamp both hold the current Date's toString text.
        n.setTitle(""+new Date());
        n.setTimestamp(""+new Date());
        n.setSummary(alert);
        n.setRead(false);
        
        Log.i(TAG, "isContentList = " + isList);
        n.setContentList(isList);
        // This is the model-layer NotificationManager singleton, not the android
        // NotificationManager used for posting.
        com.talreria.core.resources.NotificationManager.getInstance().saveNotification(n);
        
        
		// Without an entry, the intent stays aimed at ListViewActivity with no extras. With one,
		// it is redirected to SplashScreenActivity, and isContent is the inverse of isList.
		if (hasEntry) {
			notificationIntent.putExtra("entryId", entryID);
			notificationIntent.putExtra("category_push", entryID);
			notificationIntent.putExtra("isContent", !isList);
			notificationIntent.putExtra("isMapList", isMapList);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra(FROM_PUSH, true);
			notificationIntent.setClass(context, SplashScreenActivity.class);
		}
		id = random.nextInt();
		Random rand = new Random ();
		// Separate random request code for the PendingIntent, so FLAG_UPDATE_CURRENT does not
		// overwrite the extras of an earlier notification's pending intent.
		int notificationRandomId = rand.nextInt();
		// Reuses an existing activity instance at the top of the stack instead of stacking a new
		// copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent intent2 = PendingIntent.getActivity(context, notificationRandomId,
	            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		  Notification.Builder builder = new Notification.Builder(context);
	        Notification builtNotification = builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(alert)
	                .setContentIntent(intent2).getNotification();

	       	        
   	       // The custom three-line layout replaces the builder's default content view, showing the
   	       // app name and the alert text.
   	       RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_three_lines);
	       	        contentView.setTextViewText(R.id.subject, context.getResources().getString(R.string.app_name) );
	       	        contentView.setTextViewText(R.id.message, alert);
	       	        builtNotification.contentView = contentView;
	       	        
	       	        // Tapping the notification also dismisses it.
	       	        builtNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	       	        notificationManager.notify(id, builtNotification);
	}
}
