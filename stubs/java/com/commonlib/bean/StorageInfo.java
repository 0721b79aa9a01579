// Stand-in for com.commonlib's StorageInfo bean, written from this project's callers: total and
// available bytes of one storage volume, as FormatUtils.get(In|Ex)ternalStorageInfo measures them.
package com.commonlib.bean;

public class StorageInfo {

	public long totalSize;
	public long availableSize;

	public StorageInfo(long totalSize, long availableSize) {
		this.totalSize = totalSize;
		this.availableSize = availableSize;
	}
}
