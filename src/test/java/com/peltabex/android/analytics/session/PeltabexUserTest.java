/*
 * Calls the static PeltabexUser methods on a context created from the Robolectric application,
 * first with the analytics extension declared in the manifest meta-data, then with it removed.
 * With the extension, the user ID and consent read back and clearing the ID leaves the NONE
 * session info, with nothing logged under "Peltabex". Without it, reads return null, NONE or
 * false, and each call logs one error naming the missing manifest entry.
 */
package com.peltabex.android.analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PeltabexUserTest {
    private static final String MISSING = "com.peltabex.extension.analytics must be registered in your Android Manifest";

    @Test
    public void forwardsToTheAnalyticsExtension() {
        PeltabexContext peltabex = Peltabex.createContext(RuntimeEnvironment.getApplication());
        PeltabexUser.setUserID(peltabex, "user-7", true);
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);

        assertEquals("user-7", PeltabexUser.getCurrentUserID(peltabex));
        assertEquals("user-7", PeltabexUser.getCurrentUserSessionInfo(peltabex).userID);
        assertTrue(PeltabexUser.isEnhancedPrivacyConsentGranted(peltabex));
        PeltabexUser.clearUserID(peltabex);
        assertSame(PeltabexUserSessionInfo.NONE, PeltabexUser.getCurrentUserSessionInfo(peltabex));
        assertTrue(ShadowLog.getLogsForTag("Peltabex").isEmpty());
    }

    @Test
    public void onlyLogsWithoutTheAnalyticsExtension() {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data key is dropped before createContext runs, so the context is created with
        // no analytics extension declared.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("com.peltabex.extension.analytics");
        PeltabexContext peltabex = Peltabex.createContext(app);

        PeltabexUser.setUserID(peltabex, "user-7", true);
        assertNull(PeltabexUser.getCurrentUserID(peltabex));
        assertSame(PeltabexUserSessionInfo.NONE, PeltabexUser.getCurrentUserSessionInfo(peltabex));
        assertFalse(PeltabexUser.isEnhancedPrivacyConsentGranted(peltabex));
        // Four errors, one for each of the four PeltabexUser calls made above.
        assertEquals(4, ShadowLog.getLogsForTag("Peltabex").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Peltabex")) {
            assertEquals(Log.ERROR, item.type);
            assertEquals(MISSING, item.msg);
        }
    }
}
