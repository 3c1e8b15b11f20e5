package com.ixvarel.gateway.pushnotification.sdk.android.answer;

import com.ixvarel.gateway.pushnotification.sdk.android.enums.ParameterViolationType;

/**
 * One entry of a RESTAnswer's errors: the parameter or rule that the gateway refused.
 */
public class ValidationError {

	private ParameterViolationType violationType;

	public ParameterViolationType getViolationType() {
		return violationType;
	}

	public void setViolationType(ParameterViolationType violationType) {
		this.violationType = violationType;
	}
}
