package com.ixvarel.gateway.pushnotification.sdk.android;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.answer.ValidationError;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.ParameterViolationType;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.RESTAnswerCodeType;

import java.util.Map;

/**
 * Runs synchronously on the caller's thread. Every outcome except a retry ends in a handler call
 * or a logged-users update.
 */
class RegisterInGateway {
    public static void execute(String deviceID) {
        RESTAnswer answer = Gateway.INSTANCE.registerInGateway(deviceID);
        // A failed connection is reported through onGatewayRegistrationAnswer, not through
        // onConnectionFailed.
        if (!answer.connectionSucceeded()) {
            PushNotifications.INSTANCE.getHandler().onGatewayRegistrationAnswer(answer);
            return;
        }
        if (!answer.getStatusCode().equals(RESTAnswerCodeType.SUCCESS)) {
            //If the UUID is wrong, we clear it and try to register again.
            for (ValidationError error :
                    answer.getErrors()) {
                // Clearing the stored UUID first means the retry is sent without it. Because a
                // UUID was set before, this also fires onDeviceUUIDReset. Without a UUID there is
                // nothing to clear, and the errors are reported.
                if (error.getViolationType().equals(ParameterViolationType.INVALID_DEVICE_ID)
                        && PushNotifications.INSTANCE.getDeviceUUID() != null) {
                    PushNotifications.INSTANCE.setDeviceUUID(null);
                    RegisterInGateway.execute(deviceID);
                    return;
                }
            }
            //If not, we will report the errors
            PushNotifications.INSTANCE.getHandler().onGatewayRegistrationAnswer(answer);
            return;
        }
        //Everything looks alright, lets continue
        Map<String, String> extras = answer.getExtras();
        // The handler only hears of a successful registration when the reply carries a UUID.
        if (extras.containsKey("uuid")) {
            //We've received a new UUID that will be stored here
            PushNotifications.INSTANCE.setDeviceUUID(extras.get("uuid"));
            PushNotifications.INSTANCE.setRegistered(true);
            //And we report the success and the received UUID
            PushNotifications.INSTANCE.getHandler().onGatewayRegistrationAnswer(answer);
        }
        // Read on every successful reply, whether or not a UUID was returned.
        PushNotifications.MOST_RECENT_SDK_VERSION = Integer.valueOf(extras.get("MOST_RECENT_SDK_VERSION"));
        PushNotifications.SUPPORTED_SDK_VERSION   = Integer.valueOf(extras.get("SUPPORTED_SDK_VERSION"));
        //Now we try to update the Logged Users
        new UpdateLoggedUsers(PushNotifications.INSTANCE.getLoggedUsers()).execute();
    }
}
