/*
 * Checked exception carrying a message that describes why parsing failed.
 */
package com.rallano.octopus.sdk.lib.http.exception;

/**
 * The answer could not be parsed.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String msg) {
		super(msg);
	}
}
