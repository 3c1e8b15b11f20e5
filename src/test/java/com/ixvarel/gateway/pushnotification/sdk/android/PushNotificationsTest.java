/*
 * Runs the push SDK end to end under Robolectric against a local GatewayServer. Tests either play
 * C2DM broadcasts through the receiver and GCMIntentService or call the SDK directly. They then
 * check the gateway's device records, the SDK's stored preferences, the posted notifications and
 * the callbacks that the recording handler appends to calls, often in exact order. setUp starts a
 * fresh gateway and resets the shared SDK singleton's preferences, handler and started services
 * before each test, and tearDown stops the gateway.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.PlatformRegistrationFailType;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;
import com.ixvarel.graffitit.TestWait;
import com.ixvarel.graffitit.pushnotifications.PushNotificationsHandler;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Synchronized because callbacks are added from the service's worker thread and from other
	 * asynchronous SDK work while the test thread reads the list.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private Application app;
	private GatewayServer gateway;

	/** The app's handler, with a record of the SDK's callbacks. */
	private class RecordingHandler extends PushNotificationsHandler {
		@Override
		public void onNotificationReceived(Context ctx, PushNotification notification, boolean showNotification) {
			// The super call still posts the notification, so shown() can find it; the other
			// overrides only record, replacing the app's logging.
			super.onNotificationReceived(ctx, notification, showNotification);
			calls.add("notification " + notification.getMsg());
		}

		@Override
		public void onUnregistered() {
			calls.add("unregistered");
		}

		@Override
		public void onGatewayRegistrationAnswer(RESTAnswer answer) {
			calls.add("registration " + answer.getStatusCode());
		}

		@Override
		public void onDeviceUUIDReset() {
			calls.add("reset");
		}

		@Override
		public void onUpdateLoggedUsersSuccess() {
			calls.add("users");
		}

		@Override
		public void onUpdateLoggedUsersFail() {
			calls.add("users failed");
		}

		@Override
		public void onConnectionFailed(RESTAnswer answer) {
			calls.add("connection " + answer.getStatusCode());
		}

		@Override
		public void onPlatformRegistrationFailed(PlatformRegistrationFailType type) {
			calls.add("failed " + type);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The port and key match PushNotificationsHandler's constants, so the SDK's calls reach
		// this server.
		gateway = new GatewayServer(8443, PushNotificationsHandler.APP_KEY);
		gateway.start();
		// The SDK is a singleton that App initialised in an earlier test: it takes this test's
		// application and its (empty) preferences.
		PushNotifications.INSTANCE.readPreferences(app);
		// The handler is swapped through its private field, so every callback lands in calls.
		ReflectionHelpers.setField(PushNotifications.INSTANCE, "handlerInstance", new RecordingHandler());
		// Services started in earlier tests are cleared, so getNextStartedService sees only this
		// test's.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDown() {
		// Null when a test has stopped the gateway itself.
		if (gateway != null) {
			gateway.stop();
		}
	}

	/** Plays C2DM: broadcasts its intent, then runs the service the receiver started until it stops. */
	private void c2dm(String action, String extra, String value) throws Exception {
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast, and the receiver then starts
		// GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built with that intent and
		// handed it through startCommand; IntentService stops itself once its queue is empty,
		// which is what the wait looks for.
		final Service service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		TestWait.until(() -> shadowOf(service).isStoppedBySelf());
	}

	private void push(String... keysAndValues) throws Exception {
		Map<String, String> payload = new HashMap<String, String>();
		// Arguments come in key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			payload.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		byte[] json = Utils.getJSONMapper().writeValueAsBytes(payload);
		// The payload extra is the JSON map encoded as Base64 text.
		c2dm(RECEIVE, "payload", android.util.Base64.encodeToString(json, android.util.Base64.DEFAULT));
	}

	/** A device the gateway knows, registered through the SDK's own call, with no fetch after it. */
	private String registered() {
		// The gateway's answer carries the new device's uuid in its extras, and that uuid becomes
		// the SDK's device UUID.
		PushNotifications.INSTANCE.setDeviceUUID(Gateway.INSTANCE.registerInGateway("token").getExtras().get("uuid"));
		return PushNotifications.INSTANCE.getDeviceUUID();
	}

	private String storedUsers() {
		// Null means the SDK never stored a list; an empty string means all users were logged out.
		return app.getSharedPreferences("PushSDKPrefs", Context.MODE_PRIVATE).getString(PushNotifications.PREFS_LOGGED_USERS, null);
	}

	private Notification shown(long id) {
		// Cast to int, as the handler does when posting.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	@Test
	public void registrationRegistersTheDeviceAndShowsWhatIsPending() throws Exception {
		PushNotifications.INSTANCE.register();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(PushNotificationsHandler.SENDER_ID, request.getStringExtra("sender"));

		c2dm(REGISTRATION, "registration_id", "token-1");
		// The logged-users callback is awaited as the sign that registration has finished.
		TestWait.until(() -> calls.contains("users"));
		final String uuid = PushNotifications.INSTANCE.getDeviceUUID();
		assertTrue(PushNotifications.INSTANCE.isRegistered());
		assertEquals("token-1", gateway.getDevice(uuid).token);
		// The token is saved in the SDK's preferences as well as sent to the gateway.
		assertEquals("token-1", app.getSharedPreferences("PushSDKPrefs", Context.MODE_PRIVATE).getString(PushNotifications.PREFS_TOKEN, null));

		long id = gateway.queue(uuid, "SIMPLE", "GUARANTEED", "hello");
		// A new token for a known device keeps its uuid, updates the gateway's token and fetches
		// the queued notification.
		c2dm(REGISTRATION, "registration_id", "token-2");
		TestWait.until(() -> calls.contains("notification hello"));
		assertEquals(uuid, PushNotifications.INSTANCE.getDeviceUUID());
		assertEquals("token-2", gateway.getDevice(uuid).token);
		assertEquals("hello", shown(id).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void registrationErrorsAndUnregisteringReachTheHandler() throws Exception {
		// Each step gives one callback: the error string becomes a failure type, the refused token
		// a VALIDATION_FAILED answer, and the unregistered extra onUnregistered; calls must hold
		// exactly these three, in order.
		c2dm(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		gateway.refuseToken("token-1");
		c2dm(REGISTRATION, "registration_id", "token-1");
		PushNotifications.INSTANCE.unregister();
		// unregister sends its UNREGISTER request as a started service, as register does.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		c2dm(REGISTRATION, "unregistered", app.getPackageName());

		assertEquals(Arrays.asList("failed SERVICE_NOT_AVAILABLE", "registration VALIDATION_FAILED", "unregistered"), calls);
	}

	@Test
	public void aDeviceTheGatewayForgotRegistersAnew() throws Exception {
		String forgotten = registered();
		gateway.removeDevice(forgotten);

		// The gateway no longer knows the stored uuid, so the new token brings a new uuid and the
		// reset callback.
		c2dm(REGISTRATION, "registration_id", "token-2");

		String uuid = PushNotifications.INSTANCE.getDeviceUUID();
		assertNotEquals(forgotten, uuid);
		assertTrue(calls.contains("reset"));
		assertEquals("token-2", gateway.getDevice(uuid).token);
	}

	@Test
	public void loggedUsersFollowLoginsAndLogoutsAndARefusalKeepsTheStoredList() throws Exception {
		final String uuid = registered();

		PushNotifications.INSTANCE.loginUser("ana");
		TestWait.until(() -> "ana".equals(storedUsers()));
		PushNotifications.INSTANCE.logoutAllUsers();
		// Two users callbacks have come by now, and logging out everyone stores an empty string,
		// not null.
		TestWait.until(() -> calls.size() == 2 && "".equals(storedUsers()));
		assertEquals(Collections.emptyList(), gateway.getDevice(uuid).users);
		PushNotifications.INSTANCE.loginUser("ana");
		PushNotifications.INSTANCE.loginUser("rui");
		PushNotifications.INSTANCE.logoutUser("ana");
		// Three more updates make five callbacks; only the user not logged out remains, on the
		// gateway, in storage and in getLoggedUsers.
		TestWait.until(() -> calls.size() == 5 && "rui".equals(storedUsers()));
		assertEquals(Arrays.asList("rui"), gateway.getDevice(uuid).users);
		assertEquals(Arrays.asList("rui"), PushNotifications.INSTANCE.getLoggedUsers());

		gateway.removeDevice(uuid);
		// With the device gone, the update fails and the stored list keeps its earlier value.
		PushNotifications.INSTANCE.loginUser("eva");
		TestWait.until(() -> calls.contains("users failed"));
		assertEquals("rui", storedUsers());
	}

	@Test
	public void locationsReachTheGatewayFromCallsAndFromGps() throws Exception {
		final String uuid = registered();

		// Explicit coordinates reach the gateway and also become the last known position.
		PushNotifications.INSTANCE.updateLocation(38.7, -9.1);
		TestWait.until(() -> Double.valueOf(38.7).equals(gateway.getDevice(uuid).latitude));
		assertEquals(-9.1, gateway.getDevice(uuid).longitude, 0);
		assertEquals(38.7, PushNotifications.INSTANCE.getLastKnownPosition().getLatitude(), 0);

		// With no arguments the update comes from a location fix; the simulated GPS fix below is
		// what reaches the gateway.
		PushNotifications.INSTANCE.updateLocation();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.1);
		fix.setLongitude(-8.6);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestWait.until(() -> Double.valueOf(41.1).equals(gateway.getDevice(uuid).latitude));
		assertEquals(41.1, PushNotifications.INSTANCE.getLastKnownPosition().getLatitude(), 0);
	}

	@Test
	public void aBestEffortPushIsShownAtOnceWithoutAFetch() throws Exception {
		String uuid = registered();
		gateway.queue(uuid, "SIMPLE", "GUARANTEED", "queued");

		// A BEST_EFFORT push is shown from its own payload, so the queued notification stays
		// queued and nothing else is shown.
		push("id", "7", "type", "SIMPLE", "delivery", "BEST_EFFORT", "msg", "now");

		assertEquals(Arrays.asList("notification now"), calls);
		assertEquals("now", shown(7).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, gateway.getDevice(uuid).queued.size());
	}

	@Test
	public void locationPushesAreShownOnlyWhereTheyAreMeant() throws Exception {
		registered();
		LocationHelper.updateLocationOnGateway(38.7, -9.1);
		// Each area has three semicolon-separated fields; here is centred on the position just
		// sent, and away differs from it only in latitude.
		String here = "38.7;-9.1;500";
		String away = "40.0;-9.1;500";

		push("id", "1", "type", "SIMPLE", "delivery", "BEST_EFFORT", "msg", "inside", "requiresUpdatedLocation", "true", "numberOfLocationAreas", "1", "area0", here);
		push("id", "2", "type", "SIMPLE", "delivery", "BEST_EFFORT", "msg", "outside", "requiresUpdatedLocation", "true", "numberOfLocationAreas", "1", "area0", away);
		push("id", "3", "type", "SIMPLE", "delivery", "BEST_EFFORT", "msg", "excluded", "requiresUpdatedLocation", "true", "isExclusionInfo", "true", "numberOfLocationAreas", "1", "area0", here);
		push("id", "4", "type", "SIMPLE", "delivery", "BEST_EFFORT", "msg", "elsewhere", "requiresUpdatedLocation", "true", "isExclusionInfo", "true", "numberOfLocationAreas", "1", "area0", away);

		// Inclusion areas show a push only when the device is inside, and exclusion areas only
		// when it is outside, so only the inside and elsewhere pushes are shown.
		assertEquals(Arrays.asList("notification inside", "notification elsewhere"), calls);
	}

	@Test
	public void guaranteedAndEmptyPushesFetchWhatTheGatewayQueued() throws Exception {
		String uuid = registered();

		long first = gateway.queue(uuid, "SIMPLE", "GUARANTEED", "first");
		// A GUARANTEED push is not shown itself but fetches what is queued, here the first; a
		// RECEIVE with no payload then fetches the second.
		push("id", "50", "type", "SIMPLE", "delivery", "GUARANTEED", "msg", "ping");
		long second = gateway.queue(uuid, "SIMPLE", "GUARANTEED", "second");
		c2dm(RECEIVE, null, null);

		assertEquals(Arrays.asList("notification first", "notification second"), calls);
		assertEquals("second", shown(second).extras.getString(Notification.EXTRA_TEXT));
		// The fetched notifications are marked delivered on the gateway.
		assertTrue(gateway.getDevice(uuid).delivered.containsAll(Arrays.asList(first, second)));
	}

	@Test
	public void aMultimediaPushOpensTheBrowser() throws Exception {
		registered();

		push("id", "8", "type", "MULTIMEDIA", "delivery", "BEST_EFFORT", "msg", "https://localhost/graffiti");

		// A MULTIMEDIA push starts a VIEW activity with its message as the URI.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://localhost/graffiti"), browser.getData());
	}

	@Test
	public void deliveredNotificationsAreMarkedReadAndTheGatewayTellsTheTime() throws Exception {
		String uuid = registered();
		long id = gateway.queue(uuid, "SIMPLE", "GUARANTEED", "read me");
		c2dm(RECEIVE, null, null);

		// Marking read succeeds for a delivered id and fails for an id the gateway never sent.
		assertTrue(PushNotifications.INSTANCE.markNotificationAsRead(id));
		assertTrue(gateway.getDevice(uuid).read.contains(id));
		assertFalse(PushNotifications.INSTANCE.markNotificationAsRead(id + 100));

		long before = System.currentTimeMillis();
		// The gateway's time must fall between the readings taken before and after the call.
		Date time = Utils.getGatewayTime();
		assertTrue(time.getTime() >= before && time.getTime() <= System.currentTimeMillis());
	}

	@Test
	public void anUnreachableGatewayLeavesTheStateAsItWas() throws Exception {
		String uuid = registered();
		gateway.stop();
		// Set to null so that tearDown does not stop it again.
		gateway = null;

		c2dm(REGISTRATION, "registration_id", "token-2");
		PushNotifications.INSTANCE.loginUser("ana");
		TestWait.until(() -> calls.contains("users failed"));

		// Each failed call reports a connection IO_ERROR before its own callback, and nothing
		// stored changes: the uuid is the same, the device is not registered and there is no user
		// list.
		assertEquals(Arrays.asList("connection IO_ERROR", "registration IO_ERROR", "connection IO_ERROR", "users failed"), calls);
		assertEquals(uuid, PushNotifications.INSTANCE.getDeviceUUID());
		assertFalse(PushNotifications.INSTANCE.isRegistered());
		assertEquals(null, storedUsers());
	}
}
