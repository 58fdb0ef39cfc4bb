/*
 * Builds and posts Android notifications for a Unity app, and answers device queries about screen
 * size and notification permission. A notification can come from a JSON push payload, from an
 * explicit title and message, or from Unity as a local notification that is shown once per type.
 * Both posting paths fill the same NotificationCompat builder and call registerResources, which
 * looks up custom layout ids into shared static fields. A RemoteViews layout is used only when all
 * four of those layout ids resolve. The local-notification and device-query methods read
 * UnityPlayer.currentActivity, so they need a running activity.
 */
package com.amazonaws.unity;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evnerel.sgp4f.UnityPlayerUniter;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Level 19 is the level at which AppOpsManager, used by isNotificationEnabled, was added.
 */
@TargetApi(19)
public class Utils {
    /**
     * Both posting paths use this id, so a new notification replaces the one already shown instead
     * of stacking a second.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Reassigned by showLocalNotification on each call before it is read there.
     */
    private static SharedPreferences prefs;
    /**
     * Extra key under which showLocalNotification passes its content string to the activity it
     * launches.
     */
    public static String CONTENT_STRING = "content";

    public static void showNotification(Context context, String title, String msg)
    {
        // With the same request code and target class plus FLAG_UPDATE_CURRENT, repeated calls
        // reuse one PendingIntent and update it in place.
        final int REQUEST_CODE = 1001;

        // Create the pending intent.
        PendingIntent mainIntent = PendingIntent.getActivity(context, REQUEST_CODE, new Intent(context, UnityPlayerNativeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

        // Open the activity when the notification is tapped.
        builder.setContentIntent(mainIntent);
        builder.setContentText(msg);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true); // Allow dismissal when the notification is clicked

        Resources r = context.getResources();

        // getIdentifier returns 0 when the app package has no drawable named app_icon.
        builder.setSmallIcon(r.getIdentifier("app_icon", "drawable", context.getPackageName()));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),r.getIdentifier("app_icon", "drawable", context.getPackageName())));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);


        // Must run before the check below, because the layout ids are only filled in here; a
        // failed lookup leaves 0, which keeps the default system layout.
        Utils.registerResources(context);
        if(customLayout > 0 && customLayoutTitle > 0 && customLayoutDescription > 0 && customLayoutImageContainer > 0){
            NotificationLookAndFeel lookAndFeel = new NotificationLookAndFeel();
            // Text colour and size are read from this object after extractColors, so the title and
            // body get the same values.
            lookAndFeel.extractColors(context);

            RemoteViews resultNotificationView = new RemoteViews(context.getPackageName(), customLayout);
            resultNotificationView.setTextViewText(customLayoutTitle, title);
            resultNotificationView.setTextViewText(customLayoutDescription, msg);

            resultNotificationView.setTextColor(customLayoutTitle,lookAndFeel.getTextColor());
            resultNotificationView.setFloat(customLayoutTitle, "setTextSize", lookAndFeel.getTextSize());

            resultNotificationView.setTextColor(customLayoutDescription, lookAndFeel.getTextColor());
            resultNotificationView.setFloat(customLayoutDescription,"setTextSize",lookAndFeel.getTextSize());
            resultNotificationView.setImageViewResource(customLayoutImageContainer,customLayoutImage);

            builder.setContent(resultNotificationView);
        }

        // Display the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());


    }

    /**
     * Expects a JSON object whose "m" string is the message, and uses the app label as the title.
     * Malformed JSON or a missing "m" raises JSONException, which is printed, and nothing is
     * posted.
     */
    public static void showNotification(Context context, String gcmNewsPushString) {

        try {
            JSONObject gcmObject=new JSONObject(gcmNewsPushString);

            String title = getApplicationName(context);
            String message = gcmObject.getString("m");

            showNotification(context,title,message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one notification per type. The type key is stored in shared preferences before
     * anything is posted, so a first call with type "daily" posts and every later "daily" call
     * returns at once, even if the first post failed. Tapping the notification opens
     * UnityPlayerUniter with the content as an extra.
     */
    public static void showLocalNotification(String msg, String content, String type) {
        Context context = UnityPlayer.currentActivity;
        prefs = getPreferences(context);
        // Each notification type is shown only once.
        if(prefs.contains(type)){
            return;
        }
        // commit writes synchronously, so a call made right after this one already sees the key
        // and returns.
        prefs.edit().putString(type, msg).commit();

        final int REQUEST_CODE = 1001;

        Intent activity = new Intent(context, UnityPlayerUniter.class);
        activity.putExtra(CONTENT_STRING,content);

        // Create the pending intent.
        PendingIntent mainIntent = PendingIntent.getActivity(context, REQUEST_CODE, activity, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

        // Open the activity when the notification is tapped.
        builder.setContentIntent(mainIntent);
        builder.setContentText(msg);
        builder.setContentTitle(Utils.getApplicationName(context));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true); // Allow dismissal when the notification is clicked

        Resources r = context.getResources();

        builder.setSmallIcon(r.getIdentifier("app_icon", "drawable", context.getPackageName()));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),r.getIdentifier("app_icon", "drawable", context.getPackageName())));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);


        Utils.registerResources(context);
        if(customLayout > 0 && customLayoutTitle > 0 && customLayoutDescription > 0 && customLayoutImageContainer > 0){
            NotificationLookAndFeel lookAndFeel = new NotificationLookAndFeel();
            lookAndFeel.extractColors(context);

            RemoteViews resultNotificationView = new RemoteViews(context.getPackageName(), customLayout);
            resultNotificationView.setTextViewText(customLayoutTitle, Utils.getApplicationName(context));
            resultNotificationView.setTextViewText(customLayoutDescription, msg);

            resultNotificationView.setTextColor(customLayoutTitle,lookAndFeel.getTextColor());
            resultNotificationView.setFloat(customLayoutTitle, "setTextSize", lookAndFeel.getTextSize());

            resultNotificationView.setTextColor(customLayoutDescription, lookAndFeel.getTextColor());
            resultNotificationView.setFloat(customLayoutDescription,"setTextSize",lookAndFeel.getTextSize());
            resultNotificationView.setImageViewResource(customLayoutImageContainer,customLayoutImage);

            builder.setContent(resultNotificationView);
        }

        // Display the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Requires the application label to be a string resource, since labelRes holds that resource's
     * id.
     */
    public static String getApplicationName(Context context){
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Resource ids set by registerResources; 0 means the name was not found.
     */
    private static int customLayout;
    private static int customLayoutTitle;
    private static int customLayoutDescription;
    private static int customLayoutImageContainer;
    private static int customLayoutImage;

    /**
     * Resolves names in the app's package on every call and overwrites the static ids: layout
     * "notification", views title, text and image, and drawable push_icon.
     */
    public static void registerResources(Context context){

        customLayout = context.getResources().getIdentifier("notification" , "layout", context.getPackageName());
        customLayoutTitle = context.getResources().getIdentifier("title" , "id", context.getPackageName());
        customLayoutDescription = context.getResources().getIdentifier("text" , "id", context.getPackageName());
        customLayoutImageContainer = context.getResources().getIdentifier("image" , "id", context.getPackageName());
        customLayoutImage = context.getResources().getIdentifier("push_icon" , "drawable", context.getPackageName());

    }

    private static SharedPreferences getPreferences(Context context) {
        // The preference file is named after UnityPlayer's simple class name and is private to the
        // app.
        return context.getSharedPreferences(UnityPlayer.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * True when the screen size class is large or xlarge, and false for normal or small. Any
     * throwable, such as a missing current activity, also gives false.
     */
    public static boolean isTablet(){
        Context context = UnityPlayer.currentActivity;
        boolean largeScreen;
        boolean xlargeScreen;
        try {
            // Masking screenLayout keeps only the size bits, so other layout flags such as long or
            // layout direction do not affect the comparison.
            largeScreen = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            xlargeScreen = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Throwable e) {
            return false;
        }
        return  largeScreen || xlargeScreen;
    }

    /**
     * True only when the app-op check for posting notifications returns MODE_ALLOWED for this
     * app's uid and package. Any other mode, and any of the caught reflection failures, give
     * false.
     */
    public static boolean isNotificationEnabled() {
        AppOpsManager appOpsMgr = null;
        Context context =UnityPlayer.currentActivity;
        appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String pkg = context.getApplicationContext().getPackageName();
        final int uid = appInfo.uid;

        // checkOpNoThrow and OP_POST_NOTIFICATION are hidden APIs, so they are reached by reflection.
        try {
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the argument passed to get is ignored; value receives the op
            // code.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Arguments go in op code, uid, package order to match the int, int, String signature
            // looked up above.
            return ((int) checkOpNoThrowMethod.invoke(appOpsMgr, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
}
