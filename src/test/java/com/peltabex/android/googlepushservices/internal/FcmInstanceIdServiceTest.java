/*
 * Creates FcmInstanceIdService under Robolectric and calls onTokenRefresh. It then checks that the
 * service holds its injected context, and that the current Firebase instance ID token was saved as
 * "fcm_token" in the "peltabex_push" preferences.
 */
package com.peltabex.android.googlepushservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmInstanceIdServiceTest {
    @Test
    public void tokenRefreshInjectsTheContextAndRegistersTheToken() {
        FcmInstanceIdService service = Robolectric.buildService(FcmInstanceIdService.class).create().get();
        service.onTokenRefresh();
        assertNotNull(service.mPeltabex);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), service.mPeltabex.getSharedPreferences("peltabex_push", 0).getString("fcm_token", null));
    }
}
