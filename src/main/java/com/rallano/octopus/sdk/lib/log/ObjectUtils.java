/*
 * Null-safe equality: two nulls are equal, and otherwise a.equals(b) decides.
 */
package com.rallano.octopus.sdk.lib.log;

public final class ObjectUtils {
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
