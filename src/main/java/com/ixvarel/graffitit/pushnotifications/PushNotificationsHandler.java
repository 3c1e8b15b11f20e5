/*
 * Connects the app to the push SDK. init hands the gateway address, sender id, app key and this
 * callback object to the PushNotifications singleton, and may then ask for platform registration.
 * Received notifications become system notifications keyed by their id. Location requests are
 * answered with the SDK's last known position, and every other callback is only logged.
 */
package com.ixvarel.graffitit.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.ixvarel.gateway.pushnotification.sdk.android.PushNotification;
import com.ixvarel.gateway.pushnotification.sdk.android.PushNotifications;
import com.ixvarel.gateway.pushnotification.sdk.android.PushNotificationsCallback;
import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.PlatformRegistrationFailType;
import com.ixvarel.gateway.pushnotification.sdk.android.exceptions.NotInitializedException;
import com.ixvarel.graffitit.App;
import com.ixvarel.graffitit.R;

/**
 * The app's side of the push SDK: starts it and shows what it receives.
 */
public class PushNotificationsHandler implements PushNotificationsCallback {

	/**
	 * The push tests start their gateway on port 8443 with APP_KEY, matching these values.
	 */
	public static final String GATEWAY_ADDRESS = "https://localhost:8443/pushnotification/rest/device/v1";
	public static final String SENDER_ID = "graffitit";
	public static final String APP_KEY = "graffitit-app-key";

	public void init(Context context, boolean register) {
		PushNotifications.INSTANCE.init(context, GATEWAY_ADDRESS, SENDER_ID, APP_KEY, this);
		// register runs after init here; if it still finds the SDK not initialized, the exception
		// is only logged.
		if (register) {
			try {
				PushNotifications.INSTANCE.register();
			} catch (NotInitializedException e) {
				App.log("ERROR", "push register: not initialized");
			}
		}
	}

	@Override
	public void onNotificationReceived(Context ctx, PushNotification notificationData, boolean showNotification) {
		Notification notification = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.ico_notification)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(notificationData.getMsg())
				.setAutoCancel(true)
				.build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationData.getId().intValue(), notification);
	}

	@Override
	public Location onUpdatedLocationRequest() {
		// Gives whatever position the SDK last stored, whether it came from updateLocation or from
		// a GPS fix.
		return PushNotifications.INSTANCE.getLastKnownPosition();
	}

	@Override
	public void onUnregistered() {
		App.log("push", "unregistered");
	}

	@Override
	public void onGatewayRegistrationAnswer(RESTAnswer answer) {
		App.log("push", "gateway registration: " + answer.getStatusCode());
	}

	@Override
	public void onDeviceUUIDReset() {
		App.log("push", "device UUID reset");
	}

	@Override
	public void onUpdateLoggedUsersSuccess() {
		App.log("push", "logged users updated");
	}

	@Override
	public void onUpdateLoggedUsersFail() {
		App.log("push", "logged users update failed");
	}

	@Override
	public void onConnectionFailed(RESTAnswer answer) {
		App.log("push", "connection failed: " + answer.getStatusCode());
	}

	@Override
	public void onPlatformRegistrationFailed(PlatformRegistrationFailType type) {
		App.log("push", "platform registration failed: " + type);
	}
}
