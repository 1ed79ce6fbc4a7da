/*
 * Checked exception pairing a message with an HTTP status; BaseRequest throws it with the status
 * it got, or -1 after an IOException.
 */
package com.rallano.octopus.sdk.lib.http.exception;

/**
 * The request could not reach the server or got a non-200 answer. The status code is -1 when no
 * answer came back.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public ConnectionException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
