/*
 * Serializable bean of three strings and one int, each reached only through a plain getter and
 * setter pair.
 */
package com.miritia.market.model.member;

import java.io.Serializable;

public class SplashInfo implements Serializable {
	/**
	 * Fixed so serialized copies stay loadable after recompiling, instead of relying on a computed
	 * default.
	 */
	private static final long serialVersionUID = -5545362818448510629L;
	private String pic_url;
	private String pic_title;
	/**
	 * Reads as 0 when never set, while unset strings are null.
	 */
	private int adid;
	private String id;

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getPic_title() {
		return pic_title;
	}

	public void setPic_title(String pic_title) {
		this.pic_title = pic_title;
	}

	public int getAdid() {
		return adid;
	}

	public void setAdid(int adid) {
		this.adid = adid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
