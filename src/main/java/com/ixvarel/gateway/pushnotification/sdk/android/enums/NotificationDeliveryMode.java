/*
 * Fixed set of three notification delivery modes, in declared order.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.enums;

public enum NotificationDeliveryMode {
	
	BEST_EFFORT,
	OVERLAP,
	GUARANTEED;

}
