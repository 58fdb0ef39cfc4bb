/*
 * Sends FcmMessagingService a message whose data holds every PushParams name except image_url,
 * plus one unknown key, and inspects the work handed on for PushIntentService. Exactly one work
 * item must reach the job scheduler. Its intent carries one extra per PushParams constant, with
 * image_url present but null, and no unknown key.
 */
package com.peltabex.android.googlepushservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.peltabex.android.googlepushservices.internal.PushIntentService.PushParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmMessagingServiceTest.RecordingJobScheduler.class)
public class FcmMessagingServiceTest {
    /** Keeps the work that JobIntentService hands to the job scheduler. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the test can read it after the service runs; it is cleared before each
         * message, or items from earlier runs would stay in it.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            // Calling super keeps the normal shadow scheduling and return value, so recording
            // changes nothing the service sees.
            return super.enqueue(job, item);
        }
    }

    @Test
    public void handsTheEightPushParamsToPushIntentService() {
        Bundle data = new Bundle();
        for (PushParams p : PushParams.values()) if (p != PushParams.image_url) data.putString(p.name(), "v-" + p.name());
        data.putString("other", "dropped");
        RecordingJobScheduler.work.clear();

        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        assertEquals(1, RecordingJobScheduler.work.size());
        Intent work = RecordingJobScheduler.work.get(0).getIntent();
        // The extras count equals the number of PushParams constants even though image_url was
        // absent, so that key is put with a null value, while "other" is left out.
        assertEquals(PushParams.values().length, work.getExtras().size());
        for (PushParams p : PushParams.values()) {
            if (p == PushParams.image_url) assertNull(work.getStringExtra(p.name()));
            else assertEquals("v-" + p.name(), work.getStringExtra(p.name()));
        }
        assertFalse(work.hasExtra("other"));
    }
}
