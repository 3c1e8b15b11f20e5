/*
 * Takes the C2DM intents that runIntentInService reroutes here and handles them one at a time on
 * IntentService's worker thread. A REGISTRATION result goes to the SDK's handler as a failure or
 * as an unregistration. If it carries a new registration id instead, that id is saved in the SDK's
 * preferences and then sent to the gateway. A RECEIVE message goes to ParseReceivedNotification,
 * with or without its payload.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixvarel.gateway.pushnotification.sdk.android.enums.PlatformRegistrationFailType;

/**
 * Handles the C2DM intents that PushNotificationsReceiver hands on, off the main thread.
 * <p/>
 * <b>NOTE: This must be declared in the Android Manifest file of your Android App!</b>
 * <p/>
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super(GCMIntentService.class.getSimpleName());
	}

	public static void runIntentInService(Context context, Intent intent) {
		// Only the target class changes, so the action and extras that onHandleIntent reads arrive
		// as they were broadcast.
		intent.setClass(context, GCMIntentService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context ctx = getApplicationContext();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			final String error = intent.getStringExtra("error");
			final String registrationId = intent.getStringExtra("registration_id");
			// The error must be the exact name of a PlatformRegistrationFailType, or valueOf
			// throws IllegalArgumentException; it is checked first, so an intent carrying both
			// error and registration_id counts as a failure.
			if (error != null) {
				PushNotifications.INSTANCE.getHandler().onPlatformRegistrationFailed(
						PlatformRegistrationFailType.valueOf(error));
			} else if (intent.getStringExtra("unregistered") != null) {
				PushNotifications.INSTANCE.getHandler().onUnregistered();
			} else if (registrationId != null) {
				ctx.getSharedPreferences(PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE)
						.edit().putString(PushNotifications.PREFS_TOKEN, registrationId).commit();
				RegisterInGateway.execute(registrationId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			final String payload = intent.getStringExtra("payload");
			if (payload != null) {
				ParseReceivedNotification.execute(ctx, payload);
			} else {
				ParseReceivedNotification.executeWithNullPayload(ctx);
			}
		}
	}
}
