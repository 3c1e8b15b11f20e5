package com.ixvarel.gateway.pushnotification.sdk.android.enums;

/**
 * SERVICE_NOT_AVAILABLE and PHONE_REGISTRATION_ERROR are described as temporary; the rest point to
 * account, sender or quota problems.
 */
public enum PlatformRegistrationFailType {
	
	/**
	 * Push service is not available at the moment 
	 */
	SERVICE_NOT_AVAILABLE,
	/**
	 * Missing user account for push
	 */
	ACCOUNT_MISSING,
	/**
	 * Authentication failed
	 */
	AUTHENTICATION_FAILED,
	/**
	 * To many registrations, push quota exceeded
	 */
	TOO_MANY_REGISTRATIONS,
	/**
	 * Invalid sender registration
	 */
	INVALID_SENDER,
	/**
	 * An error occurred while trying to register the phone, try again later
	 */
	PHONE_REGISTRATION_ERROR;

}
