/*
 * Turns an FcsConfigException into a JAX-RS error response: HTTP 500 with its FcsConfigError as
 * the JSON body, whatever the error code.
 */
package com.ge.dspnet.umf.fcs.rest;

import com.ge.dspnet.umf.fcs.rest.model.FcsConfigError;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Exception thrown to report back error to FCS client.
 */
public class FcsRestException extends WebApplicationException {
	
	private FcsConfigError fcsConfigError;
	
	public FcsRestException(FcsConfigException configException)
	{
		super(Response
				.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(configException.getConfigError())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.build());
		// The same error object is kept so server-side code that catches this exception can read
		// it.
		this.fcsConfigError = configException.getConfigError();
	}
	
	public FcsConfigError getFcsConfigError()
	{
		return fcsConfigError;
	}
}
