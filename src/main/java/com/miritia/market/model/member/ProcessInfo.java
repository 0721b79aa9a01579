/*
 * Plain holder for one process row: pid, package name, app name, icon, memory size and a selected
 * flag, each read and written through its own getter and setter. No checks are made, and unset
 * fields stay 0, null or false.
 */
package com.miritia.market.model.member;

import android.graphics.drawable.Drawable;

/** A running app process of the clean-up and speed-up screens. */
public class ProcessInfo {
	private int pid;
	private String packname;
	private String appname;
	private Drawable icon;
	/** private dirty memory in bytes */
	private long memsize;
	private boolean selected;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getMemsize() {
		return memsize;
	}

	public void setMemsize(long memsize) {
		this.memsize = memsize;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
