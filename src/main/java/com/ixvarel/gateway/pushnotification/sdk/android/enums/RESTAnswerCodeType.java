/*
 * Outcome codes held by RESTAnswer; only SUCCESS makes isSuccess true.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.enums;

public enum RESTAnswerCodeType {
	
	SUCCESS,
	VALIDATION_FAILED,
	CONNECTION_FAILED,
	IO_ERROR,
	ANSWER_MAPPING_FAILED;
}
