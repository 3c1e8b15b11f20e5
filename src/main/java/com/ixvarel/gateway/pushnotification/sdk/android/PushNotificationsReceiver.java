package com.ixvarel.gateway.pushnotification.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.security.InvalidParameterException;

/**
 * Simple broadcast receiver class that does not interact with the user, it only runs the messages
 * in an Intent Service using the {@link GCMIntentService#runIntentInService(Context, Intent)}
 * method.
 * <p/>
 * <b>NOTE: This must be declared in the Android Manifest file of your Android App!</b>
 * <p/>
 */
public class PushNotificationsReceiver extends BroadcastReceiver {
    private final static String TAG = PushNotificationsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
            throws InvalidParameterException {
        // A null handler means init has not run in this process. The intent is then logged and
        // dropped before the argument checks.
        if (PushNotifications.INSTANCE.getHandler() == null) {
            Log.e(TAG, "Received notification but the SDK isn't initialized. Ignoring...");
            return;
        }
        //Check for parameters
        if (context == null)
            throw new InvalidParameterException("The context can't be null.");
        if (intent == null)
            throw new InvalidParameterException("The intent can't be null.");
        // Explicitly specify that GCMIntentService will handle the intent.
        GCMIntentService.runIntentInService(context, intent);
    }
}
