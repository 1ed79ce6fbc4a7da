/*
 * Parcelable holder for a response's state code and msg, used to pass the server state through a
 * Bundle. writeToParcel and the Parcel constructor must use the same order, code then msg.
 */
package com.rallano.octopus.sdk.protocol.json;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 状态结果实体
 * 
 */
public class StateResult implements Parcelable {

	public int code;

	public String msg;


	/**
	 * Same success code that ApiResponse.isSuccess checks; the default code 0 fails.
	 */
	public boolean isSuccess() {
		return 2000000 == code;
	}


	/**
	 * Returns null for a missing or JSON-null state; otherwise a missing code defaults to 0 and a
	 * missing or null msg stays null.
	 */
	public static StateResult parse(JSONObject state) throws JSONException{
		StateResult result = null;
		if (state != null && state != JSONObject.NULL) {
			result = new StateResult();
			result.code = state.optInt("code", 0);
			result.msg = state.isNull("msg") ? null : state.optString("msg", null);
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(msg);
		
	}

	StateResult(Parcel source){
		this.code = source.readInt();
		this.msg = source.readString(); 
	}
	
	public StateResult() {
		super();
	}

	public static final Parcelable.Creator<StateResult> CREATOR = new Creator<StateResult>() {

		@Override
		public StateResult[] newArray(int size) {
			return new StateResult[size];
		}

		@Override
		public StateResult createFromParcel(Parcel source) {
			return new StateResult(source);
		}
	}; 
}
