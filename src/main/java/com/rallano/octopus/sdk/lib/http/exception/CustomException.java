/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.rallano.octopus.sdk.lib.http.exception;

/**
 * Thrown by a request handler for its own error cases.
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;
}
