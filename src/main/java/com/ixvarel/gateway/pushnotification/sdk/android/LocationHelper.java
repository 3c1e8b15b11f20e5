/*
 * Listens for GPS updates and pushes each new position to the gateway. updateLocation registers
 * this listener after dropping any earlier registration. onLocationChanged sends the coordinates
 * from an AsyncTask and unregisters in single-request mode. updateLocationOnGateway stores the
 * position in static state, saves it through PushNotifications, sends it, and on success starts a
 * FetchPendingNotifications thread. The location service is obtained from the PushNotifications
 * context, so that context must be set before updates are requested.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;

class LocationHelper implements LocationListener {
    private static final String TAG = LocationHelper.class.getName();
    /**
     * A single Location object reused for every update; updateLocationOnGateway also points
     * lastCachedLocation at it, so after a send both fields refer to the same object.
     */
    private static Location lastKnownLocation;
    private static Location lastCachedLocation;
    /**
     * Lets stopUpdating remove the listener only when it is registered.
     */
    private boolean currentlyUpdating;
    private boolean isSingleRequest;

    public static Location getLastKnownLocation() {
	return lastKnownLocation;
    }

    public static Location getLastCachedLocation() {
	return lastCachedLocation;
    }

    public static void setLastCachedLocation(Location lastCachedLocation) {
	LocationHelper.lastCachedLocation = lastCachedLocation;
    }

    public void updateLocation(long minUpdateInterval, long minUpdateDistance,
	    boolean singleUpdate) {
	// Clearing first means each call replaces the previous interval, distance and single-update
	// settings.
	stopUpdating();

	final LocationManager locationManager = (LocationManager) PushNotifications.INSTANCE
		.getCtx().getSystemService(Context.LOCATION_SERVICE);
	// No Looper is passed, so callbacks are delivered on the calling thread's Looper, which must
	// exist.
	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		minUpdateInterval, minUpdateDistance, this);
	currentlyUpdating = true;
	isSingleRequest = singleUpdate;
    }

    public void stopUpdating() {
	if (currentlyUpdating) {
	    final LocationManager locationManager = (LocationManager) PushNotifications.INSTANCE
		    .getCtx().getSystemService(Context.LOCATION_SERVICE);
	    locationManager.removeUpdates(this);
	    currentlyUpdating = false;
	}
    }

    /**
     * Blocks on the network; the callers shown run it inside an AsyncTask. The altitude is removed
     * only when the object is first created, since later calls just overwrite the coordinates.
     */
    public static void updateLocationOnGateway(double latitude, double longitude) {
	if (lastKnownLocation == null) {
	    lastKnownLocation = new Location(LocationManager.GPS_PROVIDER);
	    lastKnownLocation.removeAltitude();
	}

	lastKnownLocation.setLatitude(latitude);
	lastKnownLocation.setLongitude(longitude);
	PushNotifications.INSTANCE.saveLocation(lastKnownLocation);
	lastCachedLocation = lastKnownLocation;

	final RESTAnswer answer = Gateway.INSTANCE.updateLocation(latitude,
		longitude);

	// Pending notifications are fetched only when both the connection and the gateway's own result
	// succeed.
	if (answer.connectionSucceeded() && answer.isSuccess())
	    new FetchPendingNotifications(PushNotifications.INSTANCE.getCtx())
		    .start();
	else
	    Log.e(TAG, "Error updating position on the gateway");
    }

    @Override
    public void onLocationChanged(Location location) {
	Log.i(TAG, "Location has changed to: "
		+ location.getLatitude() + ", "
		+ location.getLongitude());
	@SuppressWarnings("unchecked")
	final AsyncTask<Double, Void, Void> task = new AsyncTask<Double, Void, Void>() {
	    @Override
	    protected Void doInBackground(Double... params) {
		updateLocationOnGateway(params[0], params[1]);
		return null;
	    }
	};
	// The AsyncTask keeps the network call off the listener's callback thread.
	task.execute(location.getLatitude(), location.getLongitude());

	// The task has already been started, so in single-request mode this first fix is still sent
	// before the listener is removed.
	if (isSingleRequest)
	    stopUpdating();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
