/*
 * Parses a record of server id, title and thumbnail URL from a Gson object.
 */
package com.miritia.market.model.member;

import com.google.gson.JsonObject;

public class TypeInfo {
	public long serverId;
	public String titleString;
	public String thumbString;

	/**
	 * All three keys are required; a missing key makes get return null and the chained call throw.
	 */
	public static TypeInfo getTypeInfoByJson(JsonObject jsonObject) {
		TypeInfo typeInfo = new TypeInfo();

		typeInfo.serverId = jsonObject.get("serverid").getAsLong();
		typeInfo.titleString = jsonObject.get("title").getAsString();
		typeInfo.thumbString = jsonObject.get("thumb").getAsString();

		return typeInfo;
	}
}
