/*
 * Holds the outcome of one REST call: a status code, an optional list of validation errors and an
 * optional map of string extras. The status code drives both query methods, so it must be set,
 * through the two-argument constructor or setStatusCode, before either is called.
 */
package com.ixvarel.gateway.pushnotification.sdk.android.answer;

import com.ixvarel.gateway.pushnotification.sdk.android.enums.RESTAnswerCodeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTAnswer {
	
	private RESTAnswerCodeType statusCode;
	private List<ValidationError> errors;
	private Map<String, String> extras;
	
	
	public RESTAnswer() {
		
	}

	public RESTAnswer(RESTAnswerCodeType statusCode, List<ValidationError> errors) {
		this.statusCode = statusCode;
		this.errors = errors;
	}

	public void setStatusCode(RESTAnswerCodeType statusCode) {
		this.statusCode = statusCode;
	}

	public void setErrors(List<ValidationError> errors) {
		this.errors = errors;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	public Map<String,String> getExtras() {
		return extras;
	}

	/**
	 * Creates the map on first use, so extras stays null until an extra is added or a map is set;
	 * a repeated key replaces the earlier value.
	 */
	public void addExtra(String key, String value) {
		if (extras == null) {
			extras = new HashMap<String, String>();
		}
		extras.put(key, value);
	}
	
	public RESTAnswerCodeType getStatusCode() {
		return statusCode;
	}

	public List<ValidationError> getErrors() {
		return errors;
	}
	
	/**
	 * Throws NullPointerException if statusCode was never set, as after the no-argument
	 * constructor.
	 */
	public boolean isSuccess() {
		return statusCode.equals(RESTAnswerCodeType.SUCCESS);
	}
	
	/**
	 * Returns false only for IO_ERROR and CONNECTION_FAILED; VALIDATION_FAILED, for example, still
	 * returns true.
	 */
	public boolean connectionSucceeded() {
		return !(statusCode.equals(RESTAnswerCodeType.IO_ERROR) ||
				 statusCode.equals(RESTAnswerCodeType.CONNECTION_FAILED));
	}
}
