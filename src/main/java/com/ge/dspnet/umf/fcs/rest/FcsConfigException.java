/*
 * An unchecked exception that carries an FcsConfigError built from a numeric code, a description
 * and a message, while the Throwable cause is held by RuntimeException. Callers look up the
 * description under a key made of the prefix, the code and the suffix, then pass it in with the
 * code.
 */
package com.ge.dspnet.umf.fcs.rest;

import com.ge.dspnet.umf.fcs.rest.model.FcsConfigError;

/**
 * Exception thrown to indicate that an error has occurred with the Field Configuration Service.
 */
public class FcsConfigException extends RuntimeException 
{
	/**
	 * With the suffix below, it wraps a code into a key such as
	 * FcsRestImpl.error.1002.description.
	 */
	public static final String ERROR_DESCRIPTION_KEY_PREFIX = "FcsRestImpl.error.";
	public static final String ERROR_DESCRIPTION_KEY_SURFFIX = ".description";
	
    public static final int ERROR_CODE_UNEXPECTED = 1001;
    public static final int ERROR_CODE_NO_SUCH_FILE = 1002;
    public static final int ERROR_CODE_INVALID_NAME = 1003;
    public static final int ERROR_CODE_NAME_CONFLICT = 1004;
    public static final int ERROR_CODE_INVALID_CONFIG_TYPE = 1005;
    public static final int ERROR_CODE_INVALID_CONFIG_MODEL = 1006;
    public static final int ERROR_CODE_INVALID_CONFIG_PROPERTIES = 1021;
    public static final int ERROR_CODE_CONFIG_PROPERTY_UNKNOWN = 1022;
    public static final int ERROR_CODE_CONFIG_PROPERTY_MISSING_REQUIRED = 1023;
    public static final int ERROR_CODE_CONFIG_PROPERTY_INVALID_TYPE = 1024;
    
    public static final int ERROR_REST_DISABLED = 2001;
	
	private FcsConfigError configError;
	
	public FcsConfigException(int errorCode, String errorDescription, String errorMessage, Throwable cause)
	{
		// The exception's own message becomes cause.toString(), or null when there is no cause;
		// errorMessage is stored only in configError.
		super(cause);
		configError = new FcsConfigError(errorCode, errorDescription, errorMessage);
	}

	public FcsConfigError getConfigError()
	{
		return configError;
	}

	public void setConfigError(FcsConfigError configError)
	{
		this.configError = configError;
	}
}
