package com.ge.dspnet.umf.fcs.rest.model;

/**
 * One property that failed validation: its error code, its key and the error description.
 */
public class ConfigValidationError {

	private int errorCode;
	private String propertyKey;
	private String description;

	public ConfigValidationError() {
	}

	public ConfigValidationError(int errorCode, String propertyKey, String description) {
		this.errorCode = errorCode;
		this.propertyKey = propertyKey;
		this.description = description;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public String getDescription() {
		return description;
	}
}
