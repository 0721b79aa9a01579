/*
 * Groups five string fields as public mutable data with no methods or checks.
 */
package com.miritia.market.model.member;

public class CollectionInfo {
	public String id;
	public String serverId;
	/**
	 * 模块id
	 */
	public String modelid;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 缩略图
	 */
	public String thumb;
}
