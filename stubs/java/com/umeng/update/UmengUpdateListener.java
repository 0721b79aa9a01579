// Stand-in for Umeng update's UmengUpdateListener, written from this project's callers: told the
// answer of an update check (an UpdateStatus, and the new version when there is one).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
