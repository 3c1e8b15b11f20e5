package com.ixvarel.gateway.pushnotification.sdk.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.ixvarel.gateway.pushnotification.sdk.android.exceptions.NotInitializedException;
import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.OpenUDID.OpenUDID_manager;

/**
 * This class is the main class of the API. It allows you to initialize the API, log users in and
 * out of the Gateway, get the last known position of the device, ..., and has a getter method
 * {@link #getHandler()} that will return the instance of the handler class
 * (PushNotificationsCallback) that you have passed in the
 * {@link #init(Context, String, String, String, PushNotificationsCallback)} method if you
 * need to get it from somewhere else.
 * <p/>
 * <b>NOTE: This class has been implemented as a singleton, accessible through {@link #INSTANCE}.
 * 			This means that you can only have one instance of the Android to Gateway SDK in an
 *          Android app, and it can only work with one Android to Gateway's application.</b>
 * <p/>
 */
public class PushNotifications {
    /**
     * The singleton instance of this class
     */
    public static PushNotifications INSTANCE = SingletonHolder.instance;
    public static final int SDK_VERSION = 100;
    /**
     * The Android to Gateway's preferences key that saves the platform token.
     */
    static final String PREFS_TOKEN = "PUSH_TOKEN";
    /**
     * The Android to Gateway's preferences key that saves the device's UUID,
     * which is obtained from the Android to Gateway's server when the device registers.
     */
    static final String PREFS_DEVICE_UUID = "PUSH_DEVICE_UUID";
    /**
     * The Android to Gateway's preferences key that saves the MAC address of the device
     */
    static final String PREFS_DEVICE_MAC = "PUSH_DEVICE_MAC";
    /**
     * The Android to Gateway's preferences key that saves if the device is already registered in
     * the Gateway's application.
     */
    static final String PREFS_REGISTERED = "PUSH_REGISTERED";
    /**
     * The Android to Gateway's preferences key that saves the last known user's position.
     */
    static final String PREFS_CACHED_LOCATION = "PUSH_CACHED_LOCATION";
    /**
     * The Android to Gateway's preferences key that saves all the users logged in the Android
     * device.
     */
    static final String PREFS_LOGGED_USERS = "PUSH_LOGGED_USERS";
    /**
     * Constant that contains the minimum interval of time (in milliseconds) between fetches.
     */
    static final int MIN_FETCH_INTERVAL = 5000;
    /**
     * The package of Google's services, which holds the C2DM registration service.
     */
    static final String C2DM_PACKAGE = "com.google.android.gsf";
    /**
     * Both stay -1 until a gateway registration succeeds, when they are parsed from the reply's
     * extras.
     */
    static int MOST_RECENT_SDK_VERSION = -1;
    static int SUPPORTED_SDK_VERSION = -1;
    private Context ctx;
    /**
     * Replaced by the address passed to init; this default is only seen before init runs.
     */
    private String gatewayAddress = "http://192.168.1.58:8080/pushnotification/rest/device/v1";
    private String senderId;
    private String appGatewayUUID;
    private LocationHelper locationHelper;
    //the following fields have getters
    private String preferencesFilename = "PushSDKPrefs";
    private String platformToken;
    private List<String> loggedUsers;
    /**
     * This parameter is obtained from the android to gateway's server when the device is
     * registered in the gateway.
     */
    private String deviceUUID;
    /**
     * This parameter contains the MAC address of the device.
     */
    private String deviceMAC;
    private boolean isRegistered = false;
    private PushNotificationsCallback handlerInstance;
    /**
     * Set only after every init parameter check passes, so a call that throws can be repeated.
     * register and unregister refuse to run while this is false.
     */
    private boolean alreadyInititalized = false;

    /**
     * Returns the last known position of the device, or the cached one if there is none.
     *
     * @return A location object of the last known position, if there exists one or <code>null</code>
     * if not.
     */
    public Location getLastKnownPosition() {
        // The device's last known fix is preferred; the cached value is only the fallback, and
        // both may be null.
        Location loc = LocationHelper.getLastKnownLocation();
        if (loc == null) loc = LocationHelper.getLastCachedLocation();
        return loc;
    }

    public Context getCtx() {
        return ctx;
    }

    /**
     * Returns the UUID associated to this application.
     *
     * @return The UUID associated to this application.
     */
    public String getAppUUID() {
        return appGatewayUUID;
    }

    /**
     * Returns the address of the gateway, as a http URL.
     * You need to call {@link #init(Context, String, String, String, PushNotificationsCallback)}
     * before using this method to make sure that the address has already been set.
     *
     * @return The address of the gateway, as a http URL.
     */
    public String getGatewayAddress() {
        return gatewayAddress;
    }

    /**
     * Sets the device UUID that is returned by the gateway and stores it in the preferences.
     * If a different UUID was set before, the handler is notified of the reset.
     *
     * @param deviceUUID the UUID obtained from the gateway
     */
    void setDeviceUUID(String deviceUUID) {
        // Only a non-null UUID replaced by a different value, null included, fires
        // onDeviceUUIDReset. The first assignment and re-setting the same value do not.
        if (this.deviceUUID != null && !this.deviceUUID.equals(deviceUUID)) {
            getHandler().onDeviceUUIDReset();
        }
        this.deviceUUID = deviceUUID;
        // ctx is only set by init or readPreferences, so this needs one of them to have run first.
        SharedPreferences settings = ctx.getSharedPreferences(
                PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PushNotifications.PREFS_DEVICE_UUID, deviceUUID);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Returns the device UUID that is returned by the gateway.
     *
     * @return The UUID stored in the {@link SharedPreferences}. You should call
     * {@link #init(Context, String, String, String, PushNotificationsCallback)} before calling this.
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Returns the stored MAC address of the device, or else the OpenUDID if that library
     * is initialized.
     */
    public String getDeviceMAC() {
        // The stored MAC wins. Otherwise the OpenUDID is used, and null is returned if
        // OpenUDID_manager is not initialized yet.
        if (deviceMAC != null) return deviceMAC;
        if (!OpenUDID_manager.isInitialized()) return null;
        return OpenUDID_manager.getOpenUDID();
    }

    /**
     * Returns the token for the Google's C2DM service of this device.
     *
     * @return The token that identifies this device for the C2DM service of Google, or null
     * if it is not known.
     */
    public String getPlatformToken() {
        return platformToken;
    }

    /**
     * Gets the handler instance that will be called when an event is called.
     *
     * @return The instance of the interface implemented by the developer to receive the Android
     * to Gateway SDK's events
     */
    public PushNotificationsCallback getHandler() {
        return handlerInstance;
    }

    /**
     * Returns the filename that is being used for the {@link SharedPreferences} file which contains the
     * persistent data of the Android to Gateway SDK.
     *
     * @return The filename for the Android to Gateway preferences file.
     */
    public String getPreferencesFilename() {
        return preferencesFilename;
    }

    /**
     * Sets the filename for the {@link SharedPreferences} file which contains the
     * persistent data of the Android to Gateway SDK. By default the filename is "PushSDKPrefs".
     * A null filename is ignored.
     */
    public void setPreferencesFilename(String filename) {
        // Must be called before init, because readPreferences opens the file under the name
        // current at that moment.
        if (filename != null)
            preferencesFilename = filename;
    }

    /**
     * Returns whether or not the device is already registered in the gateway and its UUID
     * is known. This value is stored in the {@link SharedPreferences}.
     *
     * @return True if the device is registered, false otherwise.
     */
    public boolean isRegistered() {
        return isRegistered;
    }

    void setRegistered(boolean registered) {
        isRegistered = registered;
        SharedPreferences settings = ctx.getSharedPreferences(
                PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PushNotifications.PREFS_REGISTERED, registered);
        editor.commit();
    }

    /**
     * Returns a copy of the list of users that the android to gateway's SDK has registered as
     * logged into the server.
     *
     * @return The cached logged users list.
     */
    public List<String> getLoggedUsers() {
        // A copy, so callers can change the result without touching the SDK's list.
        return new ArrayList<String>(loggedUsers);
    }

    /**
     * Removes a user from the logged users list of this instance, and sends the whole list
     * to the Android to Gateway's REST server in the background. If the username is not logged,
     * the request is ignored.
     * <p/>
     * The result is reported through
     * {@link PushNotificationsCallback#onUpdateLoggedUsersSuccess()} or
     * {@link PushNotificationsCallback#onUpdateLoggedUsersFail()}.
     *
     * @param username The username to remove from the logged users list.
     */
    public void logoutUser(String username) {
        // The in-memory list changes at once. The preferences file only changes when the server
        // accepts the list in UpdateLoggedUsers.
        if (loggedUsers != null && loggedUsers.contains(username)) {
            if (loggedUsers.remove(username))
                new UpdateLoggedUsers(loggedUsers).execute();
        }
    }

    /**
     * The local list and the preferences stay as they are until the server accepts the empty list;
     * saveLoggedUsers then replaces both.
     */
    public void logoutAllUsers() {
        new UpdateLoggedUsers(new ArrayList<String>()).execute();
    }

    /**
     * Adds an username to the logged users list of this instance, and sends the whole list
     * to the Android to Gateway's REST server in the background. If the username is already
     * logged, the request is ignored.
     * <p/>
     * The result is reported through
     * {@link PushNotificationsCallback#onUpdateLoggedUsersSuccess()} or
     * {@link PushNotificationsCallback#onUpdateLoggedUsersFail()}.
     */
    public void loginUser(String username) {
        // Lets a login made before init start a list. readPreferences replaces it with the stored
        // users when init runs.
        if (loggedUsers == null) {
            loggedUsers = new ArrayList<String>(1);
        }
        if (!loggedUsers.contains(username)) {
            loggedUsers.add(username);
            new UpdateLoggedUsers(loggedUsers).execute();
        }
    }

    /**
     * Initiates the Android to Gateway SDK and the handler's callback methods. If any of the
     * parameters is null, a {@link InvalidParameterException} will be thrown.
     * <p/>
     * Calls after the first successful initialization are ignored.
     *
     * @param ctx                  The execution context of the Android to Gateway's SDK
     * @param gatewayAddress       The URL of the gateway's server where the requests would be made
     * @param projectId            The project ID of the Android GCM project on Google's account
     * @param appGatewayID         The ID for this app shown in the Android to Gateway's dashboard
     * @param notificationsHandler The instance that the developer has created to process events
     *                             from the Android to Gateway's SDK.
     * @throws InvalidParameterException If one of the parameters is null.
     */
    public void init(Context ctx,
                     String gatewayAddress,
                     String projectId,
                     String appGatewayID,
                     PushNotificationsCallback notificationsHandler) throws InvalidParameterException {
        // Later calls are ignored even if their arguments differ from the first ones.
        if (alreadyInititalized)
            return;
        // This runs before the parameter checks, so it also runs on a call that then throws.
        Gateway.INSTANCE.init();
        //Parameters checking
        if (gatewayAddress == null)
            throw new InvalidParameterException("The gateway address must be specified.");
        if (projectId == null)
            throw new InvalidParameterException("The project id must be specified.");
        if (appGatewayID == null)
            throw new InvalidParameterException("The application key must be specified.");
        if (notificationsHandler == null)
            throw new InvalidParameterException("A PushNotificationsCallback instance must be provided");
        //And initialization of fields or information
        OpenUDID_manager.sync(ctx); //Initialization of the data retrieved from OpenUDID
        handlerInstance = notificationsHandler;
        // All parameters are checked by now, so the flag can be set before the fields are filled
        // in.
        alreadyInititalized = true;
        senderId = projectId;
        appGatewayUUID = appGatewayID;
        this.ctx = ctx;
        this.gatewayAddress = gatewayAddress;
        //Reads the preferences file and initiates some fields
        readPreferences(ctx);
    }

    /**
     * Requests a registration ID from Google's C2DM service for the configured sender.
     *
     * @throws NotInitializedException This will be thrown if the Android to Gateway's SDK is not
     *                                 initialized.
     */
    public void register() throws NotInitializedException {
        if (!alreadyInititalized)
            throw new NotInitializedException();
        //This will trigger the Google's C2DM service to send the registration ID to the application
        //and register in the service
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // C2DM identifies the requesting app through the PendingIntent passed in the "app" extra.
        regIntent.putExtra("app",
                PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
        regIntent.putExtra("sender", senderId);
        // C2DM's service lives in Google's services package; a service intent must name it.
        regIntent.setPackage(C2DM_PACKAGE);
        ctx.startService(regIntent);
    }

    /**
     * Starts automatic location updates.
     *
     * @param minRefreshTime the minimum time interval between updates.
     * @param minRefreshDist the minimum distance between updates.
     */
    public void autoUpdateLocation(long minRefreshTime, long minRefreshDist) {
        if (locationHelper == null)
            locationHelper = new LocationHelper();
        locationHelper.updateLocation(minRefreshTime, minRefreshDist, false);
    }

    /**
     * Requests a single location update from the device.
     */
    public void updateLocation() {
        if (locationHelper == null)
            locationHelper = new LocationHelper();
        // Fixed interval and distance with the single-update flag set, unlike autoUpdateLocation,
        // which leaves that flag false.
        locationHelper.updateLocation(300000L, 100L, true);
    }

    /**
     * Sends the given coordinates to the gateway in the background.
     */
    public void updateLocation(double lat, double lon) {
        // The gateway call is kept off the calling thread. params[0] must be the latitude and
        // params[1] the longitude.
        AsyncTask<Double, Void, Void> async = new AsyncTask<Double, Void, Void>() {
            @Override
            protected Void doInBackground(Double... params) {
                LocationHelper.updateLocationOnGateway(params[0], params[1]);
                return null;
            }
        };
        async.execute(lat, lon);
    }

    /**
     * This method will destroy the registration ID in the Google's C2DM service
     * for this app.
     *
     * @throws NotInitializedException If the Android to Gateway's SDK is not initialized,
     *                                 this exception is thrown
     */
    public void unregister() throws NotInitializedException {
        if (!alreadyInititalized)
            throw new NotInitializedException();
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app",
                PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
        unregIntent.setPackage(C2DM_PACKAGE);
        ctx.startService(unregIntent);
    }

    /**
     * This method marks a notification as read sending to gateway the notification's unique ID
     * sent in the notification's data.
     *
     * @param notifId The ID of the notification to mark as read
     * @return True if the notification got a valid response from the gateway, false otherwise.
     */
    public boolean markNotificationAsRead(Long notifId) {
        // Runs on the caller's thread; no background task is started here.
        return Gateway.INSTANCE.markNotificationAsRead(notifId);
    }

    /**
     * Reads the preferences saved by the Android to Gateway SDK in the preferences file. The
     * SharedPreferences file stores the token of the device, the last known location (cached),
     * the UUID and MAC of the device, its registration status, and the logged users using this
     * device.
     * <p/>
     * If any of the above are not previously stored in the file, default values are assigned
     * and the location is not assigned.
     *
     * @param context The current execution context
     */
    void readPreferences(Context context) {
        ctx = context;
        SharedPreferences settings = context.getSharedPreferences(
                PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE);
        platformToken = settings.getString(PushNotifications.PREFS_TOKEN, null);
        //Get the UUID of the device
        deviceUUID = settings.getString(PREFS_DEVICE_UUID, null);
        //Intenta obtener la MAC del dispositivo
        deviceMAC = settings.getString(PREFS_DEVICE_MAC, null);
        // Defaults to false when the key was never written.
        isRegistered = settings.getBoolean(PREFS_REGISTERED, false);
        //Get the logged usernames
        String tmpPreference = settings.getString(PREFS_LOGGED_USERS, "");
        // Users are stored joined with ';', so "ana;rui" reads back as ["ana", "rui"]. A username
        // that contains ';' comes back as two users.
        loggedUsers = Utils.split(';', tmpPreference);
        //Intenta obtener la localización del dispositivo. Lo guarda con el formato "latitude;longitude"
        tmpPreference = settings.getString(PREFS_CACHED_LOCATION, "").trim();
        if (tmpPreference == "") return;
        List<String> data = Utils.split(';', tmpPreference);
        Location loc = new Location("passive");
        // The cached string holds no altitude, so none is kept on the rebuilt location.
        loc.removeAltitude();
        loc.setLatitude(Double.valueOf(data.get(0)));
        loc.setLongitude(Double.valueOf(data.get(1)));
        LocationHelper.setLastCachedLocation(loc);
    }

    /**
     * Persists the list first, then keeps the same list object as the in-memory one. Called from
     * UpdateLoggedUsers' background thread.
     */
    void saveLoggedUsers(List<String> usernames) {
        //Save the logged users in the shared preferences
        SharedPreferences settings = ctx.getSharedPreferences(
                PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PushNotifications.PREFS_LOGGED_USERS, Utils.join(';', usernames));
        editor.commit();
        loggedUsers = usernames;
    }

    /**
     * Only writes the preferences. The cached location in LocationHelper is not changed here, so
     * readPreferences picks this value up on the next init.
     */
    void saveLocation(Location locationToCache) {
        //Save the location in the shared preferences
        SharedPreferences settings = ctx.getSharedPreferences(
                PushNotifications.INSTANCE.getPreferencesFilename(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        List<String> data = new ArrayList<String>(2);
        data.add(String.valueOf(locationToCache.getLatitude()));
        data.add(String.valueOf(locationToCache.getLongitude()));
        editor.putString(PushNotifications.PREFS_CACHED_LOCATION, Utils.join(';', data));
        editor.commit();
    }

    private static class SingletonHolder {
        public final static PushNotifications instance = new PushNotifications();
    }
}
