package com.ixvarel.gateway.pushnotification.sdk.android;

import android.location.Location;
import android.location.LocationManager;

import com.ixvarel.gateway.pushnotification.sdk.android.utils.Utils;

import java.util.List;

/**
 * Parsed from "latitude;longitude;radius". For example "38.7;-9.1;500" is a 500 m circle. Missing
 * fields or non-numeric text throw at construction.
 */
public class LocationArea {
    private int radius;
    Location areaLocation;
    public LocationArea(String rawLocationArea) {
        List<String> data = Utils.split(';', rawLocationArea);
        areaLocation = new Location(LocationManager.GPS_PROVIDER);
        areaLocation.setLatitude(Double.valueOf(data.get(0)));
        areaLocation.setLongitude(Double.valueOf(data.get(1)));
        areaLocation.removeAltitude();
        radius = Integer.valueOf(data.get(2));
    }

    /**
     * Gets the radius used to represent this location area.
     * @return the radius which, in meters, represents a zone centered in the area location.  
     */
    public int getRadius() {
	return radius;
    }

    /**
     * 
     * @param location the location to test; its altitude is removed
     * @return true if the informed location is inside this location area
     */
    public boolean containsLocation(Location location) {
	location.removeAltitude();
	// Inclusive: a distance exactly equal to the radius counts as inside.
	return areaLocation.distanceTo(location) <= radius;
    }

}
