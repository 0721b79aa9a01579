/*
 * Holds a version name, a URL and a force-update flag, false by default.
 */
package com.miritia.market.model.member;

public class VersionInfo {
	public String versionnameString;
	public String urlString;
	public boolean forceUpdate = false;

}
