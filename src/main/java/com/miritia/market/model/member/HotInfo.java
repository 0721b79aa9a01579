/*
 * Plain holder of a title and an adid, with no parsing or parcel support.
 */
package com.miritia.market.model.member;

public class HotInfo {
	public String title ;
	public int adid ;
		
	
}
