/*
 * Fixed set of two notification kinds: simple or multimedia.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.enums;

public enum NotificationType {
	
	SIMPLE,
	MULTIMEDIA;

}
