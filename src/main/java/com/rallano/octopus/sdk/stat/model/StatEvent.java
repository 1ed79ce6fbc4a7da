/*
 * Plain data holder pairing an event value with a time and an integer type.
 */
package com.rallano.octopus.sdk.stat.model;

public class StatEvent {
	public String value;
	public long time;

	public int type = -1;

	public StatEvent(String value, long time, int type) {
		this.value = value;
		this.time = time;
		this.type = type;
	}
}
