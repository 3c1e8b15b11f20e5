/*
 * Runs on its own thread: asks the gateway for this device's pending notifications and turns each
 * string value in the answer's extras into a PushNotification with the shared JSON mapper. Each
 * notification is then handed to the registered handler. Multimedia entries whose message is an
 * http or https address first open a browser activity. Nothing happens when the connection fails
 * or the extras are null. ParseReceivedNotification and LocationHelper start it, and the former
 * joins it.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.NotificationType;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Contacts the gateway to retrieve and parse pending messages
 *
 */
class FetchPendingNotifications extends Thread {
    private static final String TAG = FetchPendingNotifications.class
	    .getName();

    /**
     * Used to launch browser activities and passed through to the handler.
     */
    private Context ctx;

    FetchPendingNotifications(Context ctx) {
	this.ctx = ctx;
    }

    @Override
    public void run() {
	// Blocks on the network, which is why this runs on a separate thread; a failed connection has
	// already been reported to the handler's onConnectionFailed inside Gateway.contact.
	RESTAnswer answer = Gateway.INSTANCE.fetchNotifications();

	if (answer.connectionSucceeded() && answer.getExtras() != null) {
	    // Counts down as entries are handled, so the handler is told whether more follow. An entry
	    // that fails to parse counts down too.
	    int numberOfNotifications = answer.getExtras().values().size();
	    for (String rawNotification : answer.getExtras().values()) {
		try {
		    @SuppressWarnings("unchecked")
		    final PushNotification notification = new PushNotification(
			    Utils.getJSONMapper()
				    .readValue(rawNotification, HashMap.class));

		    if (notification.getType().equals(NotificationType.MULTIMEDIA)) {
			final Uri uri = Uri.parse(notification.getMsg());
			final String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme)) {
			    final Intent browserIntent = new Intent(
				    Intent.ACTION_VIEW, uri);
			    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			    // The new-task flag is required because the context may not be an Activity.
			    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ctx.startActivity(browserIntent);
			} else {
			    Log.e(TAG, "Unsupported multimedia address scheme: "
				    + scheme);
			}
		    }

		    // Decrementing before the call makes the last entry get false; with 3 entries the
		    // handler sees true, true, false.
		    --numberOfNotifications;
		    PushNotifications.INSTANCE.getHandler().onNotificationReceived(ctx,
			    notification, numberOfNotifications > 0);
		} catch (IOException e) {
		    --numberOfNotifications;
		    Log.e(TAG,
			    "Failed to parse a notification. raw:"
				    + rawNotification + ", error:"
				    + e.getMessage());
		}
	    }

	}

    }
}
