/*
 * Holds one notification built from a flat string map decoded from JSON. The keys id, type, msg
 * and delivery are always read. A requiresUpdatedLocation key adds location areas read from area0
 * to areaN-1. isMeantToLocation tests a position against those areas, treating them either as
 * places the notification is meant for or as places it must avoid.
 */
package com.ixvarel.gateway.pushnotification.sdk.android;

import android.location.Location;

import com.ixvarel.gateway.pushnotification.sdk.android.enums.NotificationDeliveryMode;
import com.ixvarel.gateway.pushnotification.sdk.android.enums.NotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushNotification {
    private Long id;
    private NotificationType type;
    private String msg;
    private List<LocationArea> areas;
    private boolean requiresUpdatedLocation = false;
    private boolean locationAreasAreExclusionInfo = false;
    private NotificationDeliveryMode deliveryMode;

    PushNotification(Map<String, String> rawNotification) {
        // A missing or unknown value makes construction throw instead of leaving the field null.
        this.id = Long.valueOf(rawNotification.get("id"));
        this.type = NotificationType.valueOf(rawNotification.get("type"));
        this.msg = rawNotification.get("msg");
        this.deliveryMode = NotificationDeliveryMode.valueOf(rawNotification
                .get("delivery"));

        // Only the key's presence matters; its value is ignored. With numberOfLocationAreas "2",
        // entries area0 and area1 are read, each as "lat;lon;radius".
        if (rawNotification.containsKey("requiresUpdatedLocation")) {
            requiresUpdatedLocation = true;
            // A missing flag parses as false, so the areas are treated as targets.
            locationAreasAreExclusionInfo = Boolean.valueOf(rawNotification
                    .get("isExclusionInfo"));

            int numberOfAreas = Integer.valueOf(rawNotification
                    .get("numberOfLocationAreas"));
            areas = new ArrayList<LocationArea>(numberOfAreas);
            for (int i = 0; i < numberOfAreas; i++)
                areas.add(new LocationArea(rawNotification.get("area" + i)));
        }
    }

    boolean requiresUpdatedLocation() {
        return requiresUpdatedLocation;
    }

    /**
     * With one 500 m area and a location 300 m away, the result is true for target areas and false
     * for exclusion areas. An empty area list gives false for target areas and true for exclusion
     * areas.
     */
    boolean isMeantToLocation(Location location) {
        if (!requiresUpdatedLocation)
            return true;

        boolean foundArea = false;

        for (LocationArea area : areas) {
            if (area.containsLocation(location)) {
                foundArea = true;
                break;
            }
        }

        return locationAreasAreExclusionInfo ? !foundArea : foundArea;
    }

    NotificationDeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    public Long getId() {
        return id;
    }

    NotificationType getType() {	return type; }

    public String getMsg() {
        return msg;
    }

}
