/*
 * Shared key under which operations put the response State in their result Bundle.
 */
package com.rallano.octopus.sdk.net.bundle;

public class BundleKeys {
	public static String stateKey = "bundle_state";// 网路请求状态Key
}
