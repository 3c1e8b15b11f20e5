/*
 * Sends the SDK's HTTPS calls to the gateway. Each request method builds an address from the
 * gateway address and device UUID held by PushNotifications, adds appUUID and other values as
 * parameters, headers or content, and passes the HTTPRequest to contact. contact parses a 200
 * response as a RESTAnswer; any other status becomes CONNECTION_FAILED and any exception becomes
 * IO_ERROR. Failed answers are reported to the handler. All calls block, so the callers shown run
 * them on a worker thread or an AsyncTask.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.util.Log;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.RESTAnswerCodeType;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;

class Gateway {
	/**
	 * Reading this field loads the holder, which runs the private constructor once; an
	 * InstantiationError thrown there propagates out of that initialisation.
	 */
	public static Gateway INSTANCE = SingletonHolder.instance;

	private static final String TAG = Gateway.class.getName();

	private static class SingletonHolder
	{
		public static final Gateway instance = new Gateway();
	}

	public void init()
	{

	}

	private Gateway() {
		// Install a socket factory backed by the platform's default trust managers
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			// Sets the default for every HttpsURLConnection created afterwards in the process, not
			// only the gateway's.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch ( Exception e) {
			throw new InstantiationError("Failed to setup a SSL connection to the gateway.");
		}

	}

    /**
     * With notification id 42 the address becomes
     * gatewayAddress/deviceUUID/notifications/42/readed; only the answer's success flag is
     * returned.
     */
    boolean markNotificationAsRead(Long notificationId) {
        final StringBuilder address = new StringBuilder(
                PushNotifications.INSTANCE.getGatewayAddress());
        address.append('/').append(PushNotifications.INSTANCE.getDeviceUUID())
                .append("/notifications/").append(notificationId).append("/readed");

        final HTTPRequest request = new HTTPRequest(address.toString());
        return contact(request).isSuccess();
    }

	RESTAnswer updateLocation(double latitude, double longitude) {
	    final StringBuilder address = new StringBuilder(
                PushNotifications.INSTANCE.getGatewayAddress()).append("/")
                .append(PushNotifications.INSTANCE.getDeviceUUID()).append("/location");

        final HTTPRequest request = new HTTPRequest(address.toString());
        request.addParameter("appUUID", PushNotifications.INSTANCE.getAppUUID());
        // Coordinates travel as headers in String.valueOf form, so 48.85 is sent as "48.85".
        request.addHeader("latitude", String.valueOf(latitude));
        request.addHeader("longitude", String.valueOf(longitude));
        return contact(request);
    }

	/**
	 * With no device UUID yet the device registers through /registration/simple with platformType
	 * ANDROID; otherwise the token is sent to /{deviceUUID}/token.
	 */
	RESTAnswer registerInGateway(String platformToken) {
		final StringBuilder address = new StringBuilder(
				PushNotifications.INSTANCE.getGatewayAddress());

		final HTTPRequest request = new HTTPRequest(address.toString());
		request.addParameter("appUUID",
				PushNotifications.INSTANCE.getAppUUID());

		if (PushNotifications.INSTANCE.getDeviceUUID() == null) {
			address.append("/registration/simple");
			request.addParameter("platformType", "ANDROID");
		} else {
			address.append('/').append(
					PushNotifications.INSTANCE.getDeviceUUID());
			address.append("/token");
		}
		final String mac = PushNotifications.INSTANCE.getDeviceMAC();
		// The deviceMAC header is omitted entirely when no MAC is known.
		if (mac != null) {
			request.addHeader("deviceMAC", mac);
		}
		request.addHeader("platformToken", platformToken);

		// The request was created with the bare gateway address, so the path chosen above has to
		// be set again before sending.
		request.setAddress(address.toString());
		return contact(request);
	}

	RESTAnswer updateLoggedUsers(List<String> usernames) {
		final StringBuilder address = new StringBuilder(
				PushNotifications.INSTANCE.getGatewayAddress()).append("/")
				.append(PushNotifications.INSTANCE.getDeviceUUID()).append(
						"/users");

		final HTTPRequest request = new HTTPRequest(address.toString());
		request.addParameter("appUUID",
				PushNotifications.INSTANCE.getAppUUID());
		// A null list is sent as an empty list, so the request always carries list content.
		if (usernames == null)
			request.setContent(Collections.<String> emptyList());
		else
			request.setContent(usernames);
		return contact(request);
	}

	RESTAnswer fetchNotifications() {
		final StringBuilder address = new StringBuilder(
				PushNotifications.INSTANCE.getGatewayAddress()).append("/")
				.append(PushNotifications.INSTANCE.getDeviceUUID()).append(
						"/notifications");

		final HTTPRequest request = new HTTPRequest(address.toString());
		request.addParameter("appUUID",
				PushNotifications.INSTANCE.getAppUUID());
		// Of the request methods shown, only this one sets the method explicitly; the others use
		// HTTPRequest's default.
		request.setMethodType("GET");
		return contact(request);

	}

	/**
	 * Only the first line of a 200 body is read, so the answer JSON is expected on one line. A 404
	 * yields CONNECTION_FAILED with extras address and HttpCode "404". Exceptions from building,
	 * connecting or JSON parsing yield IO_ERROR with the message. The connection is disconnected
	 * in every case.
	 */
	RESTAnswer contact(HTTPRequest request) {
		HttpsURLConnection conn = null;
		String fullAddress = null;
		RESTAnswer answer;
		try {
			conn = request.build();
            Log.d(TAG, "Using hostname verifier: " + conn.getHostnameVerifier());

            // Captured before connecting so error answers can report it; it stays null if build
            // throws.
            fullAddress = conn.getURL().toExternalForm();
			conn.connect();
			BufferedReader reader;
			if (conn.getResponseCode() == HttpStatus.SC_OK) {
				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				final String rawAnswer = reader.readLine();
				reader.close();

				answer = Utils.getJSONMapper().readValue(rawAnswer,
						RESTAnswer.class);
			}
			else {
				Log.d(TAG, "failed to connect to: " + fullAddress);
				Log.d(TAG, "response code was: " + conn.getResponseCode());
				answer = new RESTAnswer(RESTAnswerCodeType.CONNECTION_FAILED, null);
				answer.addExtra("address", fullAddress);
				answer.addExtra("HttpCode", String.valueOf(conn.getResponseCode()));
			}

		} catch (Exception e) {
			Log.e(TAG, "Error contacting the gateway: " + e.getMessage());
            answer = new RESTAnswer(RESTAnswerCodeType.IO_ERROR, null);
            answer.addExtra("msg", e.getMessage());
            answer.addExtra("address", fullAddress);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Failures are reported here, so callers do not call onConnectionFailed themselves.
		if (!answer.connectionSucceeded())
			PushNotifications.INSTANCE.getHandler().onConnectionFailed(answer);

		// The version check runs only once MOST_RECENT_SDK_VERSION is positive.
		if (PushNotifications.MOST_RECENT_SDK_VERSION > 0)
			checkSDKVersion();
		return answer;
	}

	/**
	 * With SDK_VERSION 3, a supported version of 4 logs an error; a supported version of 2 and a
	 * most recent version of 5 logs a warning.
	 */
	private static void checkSDKVersion() {
		if (PushNotifications.SUPPORTED_SDK_VERSION > PushNotifications.SDK_VERSION)
			Log.e(TAG, "This SDK version is no longer supported and will stop working! Please get a more recent version.");
		else if (PushNotifications.MOST_RECENT_SDK_VERSION > PushNotifications.SDK_VERSION)
			Log.w(TAG, "A more recent version of this SDK is available for download!");
	}
}
