// Stand-in for Umeng push's UMessage (the message entity), written from this project's callers:
// new UMessage(JSONObject), the public field custom and getRaw().
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

	/** The custom payload of the message ("更新", "单推", "推广", "0", "1" ... in this app). */
	public String custom;

	private final JSONObject raw;

	/**
	 * Reads a push body. The custom text is taken from body.custom when the message has a "body"
	 * object, otherwise from a top-level "custom" key; the whole object stays readable by getRaw()
	 * (e.g. getRaw().getJSONObject("extra")).
	 */
	public UMessage(JSONObject json) throws JSONException {
		if (json == null) {
			throw new JSONException("no message");
		}
		raw = json;
		JSONObject body = json.optJSONObject("body");
		if (body != null && body.has("custom")) {
			custom = body.optString("custom", null);
		} else if (json.has("custom")) {
			custom = json.optString("custom", null);
		}
	}

	public JSONObject getRaw() {
		return raw;
	}
}
