/*
 * Turns each incoming FCM message into an Intent and hands it to PushIntentService for background
 * handling. onMessageReceived builds an empty Intent, setIntentExtras copies the known push fields
 * from the message's data map into extras keyed by each PushParams constant's name, and only then
 * is the Intent enqueued.
 */
package com.peltabex.android.googlepushservices.internal;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltabex.android.googlepushservices.internal.PushIntentService.PushParams;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent();
        setIntentExtras(remoteMessage, intent);
        PushIntentService.enqueueWork(this, intent);
    }

    /**
     * Only the eight listed keys are copied, so other data entries are dropped; a missing key is
     * stored as a null String extra rather than skipped.
     */
    private void setIntentExtras(RemoteMessage remoteMessage, Intent intent) {
        Map<String, String> data = remoteMessage.getData();
        intent.putExtra(PushParams.uri.name(), data.get(PushParams.uri.name()));
        intent.putExtra(PushParams.title.name(), data.get(PushParams.title.name()));
        intent.putExtra(PushParams.text.name(), data.get(PushParams.text.name()));
        intent.putExtra(PushParams.image_url.name(), data.get(PushParams.image_url.name()));
        intent.putExtra(PushParams.priority.name(), data.get(PushParams.priority.name()));
        intent.putExtra(PushParams.message_id.name(), data.get(PushParams.message_id.name()));
        intent.putExtra(PushParams.msg_campaign_id.name(), data.get(PushParams.msg_campaign_id.name()));
        intent.putExtra(PushParams.peltabex_data.name(), data.get(PushParams.peltabex_data.name()));
    }
}
