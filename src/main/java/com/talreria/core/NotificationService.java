/*
 * Runs as a background service that polls categories marked as notification groups and refreshes
 * the app's home-screen widgets when their content changes. On creation it starts one Timer per
 * group, using the cached configuration and again whenever the configuration callback delivers
 * one; each start cancels the previous timers. Each timer tick fetches the category list with the
 * current session, merges it into the saved list, stores the result and broadcasts a widget
 * update. The running flag lets the widget show whether the service is on, and destroyed, guarded
 * by the instance lock, keeps a late configuration callback from starting timers after onDestroy.
 */
package com.talreria.core;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
    private BaseAppHelper baseAppHelper;
    /**
     * Static so the widget provider can read it directly; set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean running = false;
    /**
     * Timers currently scheduled; every access holds the instance lock, through synchronized
     * methods or blocks.
     */
    private HashSet<Timer> listeners = new HashSet<Timer>();
    private boolean destroyed = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        baseAppHelper = BaseAppHelper.getInstance(this);
        Utils.disableThreadPolicy();
        
        // If this callback runs after the cached configuration has already started timers,
        // startNotificationListeners cancels those first, so the new set replaces the old one
        // instead of adding to it.
        ApplicationConfiguration appConfig = baseAppHelper.getApplicationConfiguration(true, new BaseAppHelper.ApplicationConfigurationCallbackHandler(){
            public void onResult(ApplicationConfiguration appConfig) {
                //starts listeners when configuration has been downloaded, unless the service is gone
                synchronized (NotificationService.this) {
                    if(!destroyed){
                        startNotificationListeners(appConfig);
                    }
                }
            }
        });

        if(appConfig != null){
            //starts listeners with cached configuration
            startNotificationListeners(appConfig);
        }
   
        // Refreshes widgets so their status shows the service as running.
        updateWidgets(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        synchronized (this) {
            destroyed = true;
            for(Timer timer:listeners) {
                timer.cancel();
            }
            listeners.clear();
        }
        // Runs after running is false, so widgets redraw in the disabled state.
        updateWidgets(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    
    public synchronized void startNotificationListeners(ApplicationConfiguration conf) {
        for(Timer timer:listeners) {
            timer.cancel();
        }
        listeners.clear();

        List<TabConfiguration> tabs = conf.getTabs();
        for (TabConfiguration tc : tabs) {
            List<CategoryConfiguration> categories = tc.getCategories();

            for (CategoryConfiguration cc : categories) {
                if(cc.isNotificationGroup()){
                    scheduleNotificationGroup(cc);
                }
            }
        }

    }

    private void scheduleNotificationGroup(final CategoryConfiguration cc) {
        // The cadence is taken as seconds: 60 becomes a 60000 ms period, with the first run after
        // one second; Timer.schedule requires a positive period.
        int interval = cc.getNotificationCadence() * 1000;
        TimerTask notificationTask = new TimerTask(){
            public void run() {
                try{
                    String sessionId = baseAppHelper.getSessionId(false);
                    // Without a session nothing is fetched on this tick; the timer keeps running
                    // and tries again next period.
                    if(sessionId == null){
                        return;
                    }

                    BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId, cc.getKey(), false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                        @Override
                        public void xmlResourceLoaded(CategoryContentList result) {
                            if(result == null){
                                return;
                            }

                            // The first result for a key is saved as is; later, merge folds the
                            // new list into the old one, which is saved and shown only when merge
                            // reports true.
                            CategoryContentList oldList = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
                            if(oldList == null){
                                BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), result);
                                updateWidgets(getApplicationContext());
                            }else{
                                if(BaseAppHelper.getResourceManager().merge(oldList, result) == true){
                                    BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), oldList);
                                    updateWidgets(getApplicationContext());
                                }
                            }
                        }
                    });
                }catch (Exception e) {
                    Log.e(TAG, "scheduleNotificationGroup", e);
                }
            }
        };
        // Each group gets its own Timer thread, so groups with different cadences poll
        // independently.
        Timer timer = new Timer();
        timer.schedule(notificationTask, 1000, interval);
        listeners.add(timer);
    }
    
    public static void updateWidgets(final Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NotificationWidgetProvider.class));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, NotificationWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

}
