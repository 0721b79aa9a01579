/*
 * Groups several AppInfo slots and a list; the constructor creates only appInfo_downloadprogress,
 * so the other slots start null.
 */
package com.miritia.market.model.member;

import java.util.ArrayList;

public class UiSataeInfo {

	public AppInfo appInfo_downloadprogress;
	
	public AppInfo appInfo_remove;
	public AppInfo appInfo_add;
	public AppInfo appInfo_status;
	public ArrayList<AppInfo> updataAppInfos;
	public UiSataeInfo() {
		appInfo_downloadprogress = new AppInfo();
	}
}
