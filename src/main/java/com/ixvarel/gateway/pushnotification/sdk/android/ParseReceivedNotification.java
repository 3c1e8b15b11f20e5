/*
 * Handles an incoming push by Base64-decoding the payload, parsing its JSON map into a
 * PushNotification, and choosing one of three paths. Notifications with a location rule go through
 * parseNotificationWithLocationRule and stop there if it returns false. Best-effort notifications
 * are delivered directly. Every other case, including a location rule that passes, fetches pending
 * notifications from the gateway and blocks until that thread ends. executeWithNullPayload goes
 * straight to that fetch.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvarel.gateway.pushnotification.sdk.android.enums.NotificationDeliveryMode;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.NotificationType;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Base64;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class ParseReceivedNotification {
	private static final String TAG = ParseReceivedNotification.class
			.getName();

	public static void execute(Context context, String rawPayload) {
		PushNotifications.INSTANCE.readPreferences(context);

		// Decoded with the platform's default charset.
		final String decodedPayload = new String(Base64
				.decodeFast(rawPayload));

		try {
			@SuppressWarnings("unchecked")
			final Map<String, String> payload = Utils.getJSONMapper()
					.readValue(decodedPayload, HashMap.class);

			final PushNotification notif = new PushNotification(
					payload);

			if (notif.requiresUpdatedLocation()) {
				if (!parseNotificationWithLocationRule(context, notif))
					return;
			} else if (notif.getDeliveryMode().equals(
                    NotificationDeliveryMode.BEST_EFFORT)) {

                // A best-effort multimedia notification only opens the browser; the handler is not
                // called on this path.
                if (notif.getType().equals(NotificationType.MULTIMEDIA)) {
                    final Uri uri = Uri.parse(notif.getMsg());
                    final String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme)
                            || "https".equalsIgnoreCase(scheme)) {
                        final Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW, uri);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                    } else {
                        Log.e(TAG, "Unsupported multimedia address scheme: "
                                + scheme);
                    }
                }
                else
                    PushNotifications.INSTANCE.getHandler().onNotificationReceived(context,
                            notif, false);

                return;
            }

            // The pushed payload itself is not delivered here; only the gateway's pending list is,
            // and join keeps the caller waiting until it has been handled.
            final Thread fetchThread = (new FetchPendingNotifications(context));
            fetchThread.start();

			try {
				fetchThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG,
						"Interruped while waiting for fetched notifications");

			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns false to stop processing when no location is available, the gateway update fails, or
	 * a best-effort notification does not match the current location. The location comes from
	 * LocationHelper, or else from the handler's onUpdatedLocationRequest. It is sent to the
	 * gateway and waited on with get(), so the area check below sees the updated position.
	 */
	private static boolean parseNotificationWithLocationRule(
			Context context, PushNotification notif) {
		if (notif.requiresUpdatedLocation()) {
			Location lastKnownLocation = LocationHelper
					.getLastKnownLocation();

			if (lastKnownLocation == null)
				lastKnownLocation = PushNotifications.INSTANCE.getHandler()
						.onUpdatedLocationRequest();

			if (lastKnownLocation == null)
				return false;

			@SuppressWarnings("unchecked")
			final AsyncTask<Double, Void, Void> task = new AsyncTask<Double, Void, Void>() {
				@Override
				protected Void doInBackground(Double... params) {
					LocationHelper
							.updateLocationOnGateway(params[0], params[1]);
					return null;
				}
			};

			try {
				task.execute(lastKnownLocation.getLatitude(),
						lastKnownLocation.getLongitude()).get();
			} catch (Exception e) {
				return false;
			}
		}

		// Only best-effort notifications are delivered here; for any other mode true is returned
		// and the caller fetches the pending list.
		if (notif.getDeliveryMode().equals(
                NotificationDeliveryMode.BEST_EFFORT)) {
			if (notif.requiresUpdatedLocation()) {
				final Location curLocation = LocationHelper
						.getLastKnownLocation();
				// This is the location that updateLocationOnGateway has just stored.
				if (curLocation == null || !notif.isMeantToLocation(curLocation))
					return false;
			}

			PushNotifications.INSTANCE.getHandler().onNotificationReceived(
					context, notif, false);
		}

		return true;
	}

	/**
	 * Used when a push carries no payload: it only fetches and waits for the pending list.
	 */
	public static void executeWithNullPayload(Context context) {
		final Thread fetchThread = (new FetchPendingNotifications(
				context));
		fetchThread.start();

		try {
			fetchThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG,
					"Interruped while waiting for fetched notifications");

		}

	}

}
