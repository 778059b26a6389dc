/*
 * Carries the outcome of a failed API call: an HTTP status, the raw response entity if there is
 * one, a JSON error body and the exception that caused it. Because it extends IOException, code
 * that catches IOException also catches it.
 */
package com.veltalix.sso.apirest.datatype;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class KeeperApiException extends IOException {
	private static final long serialVersionUID = 1L;
	
	private final int httpResponseCode;
	private final HttpEntity httpEntity;
	private final JSONObject errorJson;
	private final Exception originalException;
	
	/**
	 * The cause is not handed to super, so getCause() is null here; the source exception is
	 * reachable through getOriginalException instead.
	 */
	public KeeperApiException(String message, int httpResponseCode, HttpEntity httpEntity, JSONObject errorJson, Exception ex) {
		super(message);
		this.errorJson = errorJson;
		this.httpEntity = httpEntity;
		// A status of zero or below is replaced with 500, so getHttpResponseCode never returns a
		// non-positive value; for example 0 becomes 500 while 401 is kept.
		this.httpResponseCode = httpResponseCode > 0 ? httpResponseCode : HttpStatus.SC_INTERNAL_SERVER_ERROR;
		this.originalException = ex;
	}
	
	public KeeperApiException(Exception ex) {
		super(ex);
		this.errorJson = null;
		this.httpEntity = null;
		this.httpResponseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		this.originalException = ex;
	}
	
	public KeeperApiException(String message, Exception ex) {
		super(message, ex);
		this.errorJson = null;
		this.httpEntity = null;
		this.httpResponseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		this.originalException = ex;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}
	
	public HttpEntity getHttpEntity() {
		return this.httpEntity;
	}
	
	public JSONObject getErrorJson() {
		return this.errorJson;
	}

	public Exception getOriginalException() {
		return originalException;
	}
}
