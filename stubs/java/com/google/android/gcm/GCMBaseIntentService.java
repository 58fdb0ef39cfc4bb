// Stand-in for the GCM helper library's GCMBaseIntentService: an IntentService that hands the GCM
// intents it receives to the app's callbacks. With no Google server, a registration request is
// answered here with an id made on the device.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_MESSAGE_TYPE = "message_type";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returns whether registration should be tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTER.equals(action)) {
			handleRegistration(context, new Intent(ACTION_REGISTRATION)
					.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
		} else if (ACTION_UNREGISTER.equals(action)) {
			// Unregistering is also answered here, whereas the library sends it to Google's
			// service and waits for the reply.
			handleRegistration(context, new Intent(ACTION_REGISTRATION)
					.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
		} else if (ACTION_REGISTRATION.equals(action)) {
			handleRegistration(context, intent);
		} else if (ACTION_RECEIVE.equals(action)) {
			if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
				onDeletedMessages(context, parseTotal(intent.getStringExtra(EXTRA_TOTAL_DELETED)));
			} else {
				onMessage(context, intent);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (onRecoverableError(context, error)) {
				// Retries at once within this call, while the library schedules the retry later
				// with a growing backoff.
				onHandleIntent(new Intent(ACTION_REGISTER));
			}
		} else if (error != null) {
			onError(context, error);
		}
	}

	private static int parseTotal(String total) {
		try {
			return Integer.parseInt(total);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
