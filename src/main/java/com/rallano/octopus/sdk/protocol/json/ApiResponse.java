/*
 * Parses a server reply into its state object, the numeric code and msg inside that state, and the
 * data object.
 */
package com.rallano.octopus.sdk.protocol.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * api接口数据结构实体
 *
 */
public final class ApiResponse {

	private JSONObject state;

	private int code;

	private String message;

	private JSONObject data;

	private JSONObject json;

	/**
	 * A missing state leaves code at 0, and a state with no code sets it to -1, so both fail
	 * isSuccess; malformed JSON is printed and then rethrown.
	 */
	public ApiResponse(String response) throws JSONException {
		try {
			json = new JSONObject(response);
			this.state = json.has("state") ? json.getJSONObject("state") : null;
			if (state != null) {
				code = state.has("code") ? state.getInt("code") : -1;
				message = state.isNull("msg") ? null : state.getString("msg");
			}
			this.data = json.optJSONObject("data");

		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**获取数据对象
	 */
	public JSONObject getData() {
		return data;
	}

	/**获取状态对象
	 */
	public JSONObject getState() {
		return state;
	}

	/**
	 * Uses the same success code that StateResult.isSuccess checks.
	 */
	public boolean isSuccess(){
		return code == 2000000;
	}
}
