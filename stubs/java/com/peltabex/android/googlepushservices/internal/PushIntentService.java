// Stand-in for the peltabex SDK's push worker: shows a received push as a notification (the image
// is not fetched); a tap opens its uri, or else the app, with the push's extras.
package com.peltabex.android.googlepushservices.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

public class PushIntentService extends JobIntentService {
    public enum PushParams { uri, title, text, image_url, priority, message_id, msg_campaign_id, peltabex_data }

    static final int JOB_ID = 0x7e1a;
    static final String CHANNEL_ID = "peltabex_push";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PushIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent work) {
        String uri = work.getStringExtra(PushParams.uri.name());
        Intent open = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri)) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) open = new Intent();
        open.putExtras(work);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(work.getStringExtra(PushParams.title.name()))
                .setContentText(work.getStringExtra(PushParams.text.name()))
                .setPriority("high".equalsIgnoreCase(work.getStringExtra(PushParams.priority.name())) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(tap)
                .setAutoCancel(true);
        String messageId = work.getStringExtra(PushParams.message_id.name());
        nm.notify(messageId != null ? messageId.hashCode() : 0, builder.build());
    }
}
