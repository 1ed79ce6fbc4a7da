package com.rallano.octopus.sdk.stat.model;

/**
 * One script_stat row: id holds the _id column and data the stored string.
 */
public class StatRecord {

	public StatRecord() {
	}

	// * _id
	public int id;

	// * STAT VALUE
	public String data;
}
