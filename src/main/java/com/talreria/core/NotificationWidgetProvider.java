/*
 * Drives a home-screen widget that shows whether NotificationService is running, plus a badge with
 * the total notification count. onReceive dispatches the standard widget broadcasts to the
 * matching callbacks and handles two custom actions sent by tapping the widget. A single tap
 * starts or stops the service, while a second tap within 500 ms opens the splash screen instead.
 * onUpdate fetches the count asynchronously and then applies one RemoteViews to every widget of
 * this provider.
 */
package com.talreria.core;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class NotificationWidgetProvider extends AppWidgetProvider {
    private static String TAG = "NotificationWidgetProvider";
    private final static String ENABLE_SERVICE = "com.talreria.core.ENABLE_SERVICE";
    private final static String DISABLE_SERVICE = "com.talreria.core.DISABLE_SERVICE";
    /**
     * Time of the last tap that toggled the service, shared by all broadcasts while the process
     * lives; 0 means no such tap yet.
     */
    private static long lastClickTime = 0;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        //Get the action of the received intent
        String action = intent.getAction();
        int[] appWidgetIds;
        
        //For all the different types of actions the widget reacts to
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // A missing or empty id array skips onUpdate, as when no widget is placed.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Bundle extras = intent.getExtras();
            // A deletion reports a single id, wrapped in a one-element array for onDeleted.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetIds = new int[] {
                        extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
                };
                this.onDeleted(context, appWidgetIds);
            }
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            this.onEnabled(context);
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            this.onDisabled(context);
        } else if(ENABLE_SERVICE.equals(action)) {
            // Taps at 1000 ms and 1300 ms differ by 300, under 500, so the second opens the splash
            // screen; lastClickTime is not updated then, so a third tap at 1600 (600 after the
            // first) toggles the service again.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                Intent splashIntent = new Intent(context, SplashScreenActivity.class);
                // The activity is started from a receiver context rather than an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(splashIntent);
                
            } else {
                lastClickTime = System.currentTimeMillis();
                Intent intentService = new Intent(context, NotificationService.class);
                context.startService(intentService);
            }
        } else if(DISABLE_SERVICE.equals(action)) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                Intent splashIntent = new Intent(context, SplashScreenActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(splashIntent);
                
            } else {
                lastClickTime = System.currentTimeMillis();
                Intent intentService = new Intent(context, NotificationService.class);
                context.stopService(intentService);
            }
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        BaseAppActivityHelper.getTotalNotificationCount(context, new BaseAppActivityHelper.NotificationCountResultHandler(){
            @Override
            public void onResult(int totalNotificationCount) {
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.notification_widget);
                
                //updates the status
                updateViews.setViewVisibility(R.id.notify_disabled, NotificationService.running ? View.GONE : View.VISIBLE);
                updateViews.setViewVisibility(R.id.notify_enabled, NotificationService.running ? View.VISIBLE : View.GONE);

                // The badge text is always set, but it is shown only for a count above zero.
                updateViews.setTextViewText(R.id.badge, ""+totalNotificationCount);
                updateViews.setViewVisibility(R.id.badge, totalNotificationCount > 0 ? View.VISIBLE : View.GONE);
                
                //attaches an intent to the widget
                Intent clickIntent = new Intent(NotificationService.running ? DISABLE_SERVICE : ENABLE_SERVICE);
                // Both pending intents use request code 0, but their actions differ, so they
                // remain separate broadcasts.
                updateViews.setOnClickPendingIntent(R.id.notification_widget, PendingIntent.getBroadcast(context, 0, clickIntent, 0));
                ComponentName notificationWidget = new ComponentName(context, NotificationWidgetProvider.class);
                // Updating by ComponentName applies the same views to every widget of this
                // provider, not only to the ids passed in.
                appWidgetManager.updateAppWidget(notificationWidget, updateViews);
            }
        });
    }
}
