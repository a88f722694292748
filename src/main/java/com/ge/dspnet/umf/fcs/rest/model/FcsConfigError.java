/*
 * Gives every error answer a code, a short description and a message, all fixed at construction,
 * plus an optional list of per-property validation failures.
 */
package com.ge.dspnet.umf.fcs.rest.model;

import java.util.List;

/**
 * The JSON body of every REST error answer.
 */
public class FcsConfigError {

	private int errorCode;
	private String errorDescription;
	private String errorMessage;
	/**
	 * No constructor fills this list, so it stays null until setValidationErrors is called.
	 */
	private List<ConfigValidationError> validationErrors;

	public FcsConfigError() {
	}

	public FcsConfigError(int errorCode, String errorDescription, String errorMessage) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<ConfigValidationError> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ConfigValidationError> validationErrors) {
		this.validationErrors = validationErrors;
	}
}
