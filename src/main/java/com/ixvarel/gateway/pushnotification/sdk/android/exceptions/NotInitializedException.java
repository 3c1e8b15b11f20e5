/*
 * Checked exception that adds no message or state of its own.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.exceptions;

public class NotInitializedException extends Exception {

	private static final long serialVersionUID = 1116246202613607469L;

}
