/*
 * Declares eleven callbacks that receive AppInfo lists or single items, a NavAppInfo, a package
 * string or a UserBaseInfo. The interface has no default methods, so every implementer must define
 * all eleven.
 */
package com.miritia.market.model.interfaceholder;

import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;

import java.util.ArrayList;

public interface OnBroadcastReviceListener {
	public void downlistnum(ArrayList<AppInfo> infos);
	public void downloadProgress(AppInfo info);
	public void downRefesh(AppInfo info);
	public void addApp(NavAppInfo info);
	public void removeApp(String packageString);
	public void AppUpgradeNum(ArrayList<AppInfo> infos);
	public void netchange(ArrayList<AppInfo> infos);
	public void deletAPK(AppInfo appInfo);
	public void loginOK(UserBaseInfo info);
	/**
	 * The only callback with two arguments, pairing a string with the user info.
	 */
	public void modif(String string,UserBaseInfo info);
	public void unlogin();
}
