/*
 * Runs the Utils notification helpers under Robolectric and reads back what was posted through the
 * shadow NotificationManager. A push payload that parses as JSON has its "m" field shown as the
 * text, while text that is not JSON posts nothing. A local notification opens UnityPlayerUniter
 * with a content string extra, and only the first one of each type is shown.
 */
package com.amazonaws.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evnerel.sgp4f.UnityPlayerUniter;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Every posted notification must carry the app label as title, the package's "app_icon"
     * drawable as small icon and a large icon, and its content intent must start the given class.
     */
    private static void assertShown(Notification n, Context context, String text, Class<?> opens) {
        assertEquals(context.getString(context.getApplicationInfo().labelRes), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()), n.icon);
        assertNotNull(n.getLargeIcon());
        assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void turnsAPushJsonIntoANotification() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showNotification(activity, "not json");
        // Both helpers are looked up under notification id 1, and malformed JSON must leave that
        // slot empty.
        assertNull(notifications(activity).getNotification(1));

        Utils.showNotification(activity, "{\"m\":\"Doors open at 8\"}");
        assertShown(notifications(activity).getNotification(1), activity, "Doors open at 8", UnityPlayerNativeActivity.class);
    }

    @Test
    public void showsALocalNotificationOncePerType() {
        // showLocalNotification is given no context, so a UnityPlayerUniter activity is set up
        // first, and its notification manager is the one checked.
        Activity unity = Robolectric.buildActivity(UnityPlayerUniter.class).setup().get();
        Utils.showLocalNotification("Welcome!", "lobby", "welcome");
        Notification n = notifications(unity).getNotification(1);
        assertShown(n, unity, "Welcome!", UnityPlayerUniter.class);
        assertEquals("lobby", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(Utils.CONTENT_STRING));

        ((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Utils.showLocalNotification("Welcome again!", "lobby", "welcome");
        assertEquals(0, notifications(unity).size());
        Utils.showLocalNotification("A prize!", "prizes", "prize");
        assertEquals("A prize!", notifications(unity).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
