/*
 * Checked exception that adds no state beyond its serialization id.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.exceptions;

public class AlreadyInitializedException extends Exception {
  
	private static final long serialVersionUID = -4802022806456103450L;

}
