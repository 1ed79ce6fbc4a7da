/*
 * Parcelable value object for one API call, so it can ride inside an Intent as RequestManager
 * sends it. identity turns type, action and key-sorted parameters into one string. hashCode and
 * equals both derive from that string, so cache flags, cache time and mode never affect equality.
 * writeToParcel and the Parcel constructor must keep the same seven fields in the same order.
 */
package com.rallano.octopus.sdk.lib.http.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A request to the API server: a type id picking the handler, the action (path) and the
 * parameters, plus the cache settings. hashCode is the cache key, so it is built only from the
 * type, the action and the sorted parameters, and gives the same value in every run.
 */
public final class HttpRequest implements Parcelable {

	/**
	 * Not final because the Parcel constructor assigns it.
	 */
	private int type;
	private String action;
	/**
	 * Starts empty; the Parcel constructor replaces it with the bundle read back.
	 */
	private Bundle params = new Bundle();

	private boolean dataCache = false;
	private boolean memoryCache = false;
	// 缓存时间（秒）
	private int cacheTime = 0;
	private int cacheMode = 1;

	public HttpRequest(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Same value as getAction.
	 */
	public String getName() {
		return action;
	}

	public void put(String key, String value) {
		params.putString(key, value);
	}

	/**
	 * Both put overloads share one key space, so a later put replaces an earlier value for that
	 * key, even one of another type.
	 */
	public void put(String key, int value) {
		params.putInt(key, value);
	}

	public String getString(String key) {
		return params.getString(key);
	}

	/**
	 * Bundle returns 0 for a missing key or for a key holding a String.
	 */
	public int getInt(String key) {
		return params.getInt(key);
	}

	public boolean getDataCache() {
		return dataCache;
	}

	public void setDataCache(boolean dataCache) {
		this.dataCache = dataCache;
	}

	public boolean getMemoryCache() {
		return memoryCache;
	}

	public void setMemoryCache(boolean memoryCache) {
		this.memoryCache = memoryCache;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	/**
	 * Reads only dataCache; memoryCache does not count.
	 */
	public boolean isCacheEnabled() {
		return dataCache;
	}

	/**
	 * Example: type 3, action "list", put("page",2), put("id","a") gives "3|list|id=a|page=2". A
	 * String "2" and an int 2 yield the same text, and a null action appends "null".
	 */
	private String identity() {
		ArrayList<String> keys = new ArrayList<String>(params.keySet());
		// Sorting makes the order of put calls irrelevant to the key.
		Collections.sort(keys);
		StringBuilder builder = new StringBuilder();
		builder.append(type).append('|').append(action);
		for (String key : keys) {
			builder.append('|').append(key).append('=').append(params.get(key));
		}
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// String.hashCode is fixed by the Java language spec, so equal identities hash alike
		// across runs, unlike Object.hashCode.
		return identity().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Consistent with hashCode because both use identity. Each call re-sorts the keys and
		// rebuilds both strings.
		return o instanceof HttpRequest && identity().equals(((HttpRequest) o).identity());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes must mirror the Parcel constructor's reads exactly; booleans travel as 1 or 0.
		dest.writeInt(type);
		dest.writeString(action);
		dest.writeBundle(params);
		dest.writeInt(dataCache ? 1 : 0);
		dest.writeInt(memoryCache ? 1 : 0);
		dest.writeInt(cacheTime);
		dest.writeInt(cacheMode);
	}

	HttpRequest(Parcel source) {
		type = source.readInt();
		action = source.readString();
		// HttpRequest's class loader is given so the bundle's values are rebuilt with the app's
		// classes.
		params = source.readBundle(HttpRequest.class.getClassLoader());
		dataCache = source.readInt() == 1;
		memoryCache = source.readInt() == 1;
		cacheTime = source.readInt();
		cacheMode = source.readInt();
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances, e.g. when an Intent extra is
	 * read back.
	 */
	public static final Parcelable.Creator<HttpRequest> CREATOR = new Parcelable.Creator<HttpRequest>() {

		@Override
		public HttpRequest createFromParcel(Parcel source) {
			return new HttpRequest(source);
		}

		@Override
		public HttpRequest[] newArray(int size) {
			return new HttpRequest[size];
		}
	};
}
