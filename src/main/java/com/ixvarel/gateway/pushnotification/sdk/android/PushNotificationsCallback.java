package com.ixvarel.gateway.pushnotification.sdk.android;

import android.content.Context;
import android.location.Location;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.PlatformRegistrationFailType;

/**
 * <p>This interface has been made to allow the Android to Gateway SDK to make asynchronous
 * callbacks when an event has happened in the SDK. Callbacks may be invoked from any thread, so
 * the developer is responsible for thread-safety.</p>
 * 
 * <p>An example of this implementation would be in the following code:</p>

<pre>
 PushNotifications.INSTANCE.init(this, "http://gateway.example/push/rest/",
              "YOUR_SENDER_ID", "YOUR_APP_KEY", new PushNotificationsCallback() {
                 @Override
			public void onUnregistered() {
				//Called when the device was unregistered from GCM
			}
			
			@Override
			public void onNotificationReceived(Context ctx, PushNotification notificationData,
					                              boolean presented) {
				//Called when a notification is received
				Toast.makeText(ctx, "Notification received: " +
						  notificationData.getName(), Toast.LENGTH_LONG).show();
				System.out.println(notificationData.listKeys());
			}
			
			@Override
			public void onGatewayRegistrationAnswer(RESTAnswer answer) {
				//Called when the Gateway's REST API returns a response from the registration request
				if (!answer.isSuccess())
					answer.printErrors();
				Toast.makeText(getApplicationContext(), "Register result: " +
						  answer.isSuccess(), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onDeviceUUIDReset() {
				//Called when the stored UUID of the device has been replaced
			}
			
			@Override
			public Location onUpdatedLocationRequest() {
				//If an event that needs the current location arises and there are no location providers
				//available and there is no stored position in the device, this method will be called and this
				//must manually return the new location
				Location location = new Location("passive");
				location.setLatitude(0.0);
				location.setLongitude(0.0);
				return location;
			}

            @Override
            public void onUpdateLoggedUsersSuccess() {
                //When the logged users have been sent to the Gateway REST API and saved in the
                //shared preferences
            }
			
			@Override
			public void onUpdateLoggedUsersFail() {
				//When there is an error trying to send the logged users list. The list is not saved in
                //the shared preferences. Here the developer can retry, for example with
                //{@link PushNotifications#loginUser(String)}.
			}
			
			@Override
			public void onConnectionFailed(RESTAnswer answer) {
				//Action when an error has occurred in the REST API connection (the answer.connectionSucceeded()
                //method returns false).
			}

			@Override
			public void onPlatformRegistrationFailed(PlatformRegistrationFailType type) {
				//When an error occurs when the device makes a request to Google's service to obtain
                //the registration ID (and this has nothing to do with the Gateway's server).
				
			}
 });
 </pre>
 *
 */
public interface PushNotificationsCallback {
    /**
     * When the device is unregistered from Google's C2DM
     */
    void onUnregistered();

    /**
     * This method is called when a notification has been received.
     *
     * @param ctx               The context of the current activity
     * @param notificationData  The data of the notification.
     * @param showNotification  True if the notification will be shown in the phone, false otherwise
     */
    void onNotificationReceived(Context ctx, PushNotification notificationData,
                                boolean showNotification);

    /**
     * Method that receives the answer of the Gateway's REST API to the registration request,
     * including its status and extra parameters.
     *
     * @param answer The answer object from the Gateway's REST API
     */
    void onGatewayRegistrationAnswer(RESTAnswer answer);

    /**
     * Method called when the API has detected a change in the device's UUID, i.e. a previously
     * stored UUID has been replaced by a different one.
     */
    void onDeviceUUIDReset();

    /**
     * Method called when the SDK is unable to obtain a location and it is required to make
     * an update. It must return a {@link Location} object.
     *
     * @return The location of the device where you want to send the REST API Location update
     * request
     */
    Location onUpdatedLocationRequest();

    /**
     * When the logged users have been successfully sent to the REST API of the Gateway,
     * this method will be called. Normally you will not need to do anything here unless you want
     * to create other processes.
     */
    void onUpdateLoggedUsersSuccess();

    /**
     * When the logged users could not be updated in the REST API of the Gateway, this is called
     * so you can decide whether to make a retry. Normally you will not need to do anything
     * here unless you want to create other processes or a retry mechanism.
     */
    void onUpdateLoggedUsersFail();

    /**
     * Method called when a connection to the Gateway's REST API has failed.
     *
     * @param answer The RESTAnswer object with the response from the server.
     */
    void onConnectionFailed(RESTAnswer answer);

    /**
     * Method called when the SDK is unable to register correctly to the platform's notification system.
     *
     * @param type The type of the failure reported by the platform side.
     */
    void onPlatformRegistrationFailed(PlatformRegistrationFailType type);
}
