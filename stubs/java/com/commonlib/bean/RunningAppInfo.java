// Stand-in for com.commonlib's RunningAppInfo bean, written from this project's callers: one running
// process as ProcessUtils.getRunningApps reports it (process name, system app or not).
package com.commonlib.bean;

public class RunningAppInfo {

	public String processName;
	public int pid;
	public boolean isSystemApp;

	public RunningAppInfo(String processName, int pid, boolean isSystemApp) {
		this.processName = processName;
		this.pid = pid;
		this.isSystemApp = isSystemApp;
	}
}
