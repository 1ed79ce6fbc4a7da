/*
 * JSONObject that wraps a client object under the client key; the string constructor parses an
 * existing request instead.
 */
package com.rallano.octopus.sdk.protocol.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求基类
 */
public class ClientRequest extends JSONObject {

    public ClientRequest(String json) throws JSONException {
        super(json);
    }

    /**
     * ClientRequest对象，用于统一所有接口的公共部分对象
     *
     * @param client client对象
     */
    public ClientRequest(JSONObject client) throws JSONException {
        this.put("client", client);
    }
}
