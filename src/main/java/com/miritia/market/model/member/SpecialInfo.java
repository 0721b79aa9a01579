package com.miritia.market.model.member;

/**
 * A topic (special) banner: id, title, picture and the ad id counted when it is opened.
 */
public class SpecialInfo {
	public String specialid;
	public String title;
	public String thumb;
	public int adid;
}
