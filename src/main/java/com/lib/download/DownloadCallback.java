package com.lib.download;

import com.lib.download.contact.FileInfo;

/**
 * Hears what happens to one download (registered per URL with DownloadDirectory.setCallback):
 * every start, progress step, pause, failure and completion arrives here with the FileInfo's
 * status, length, bytes written and speed. Called on the download threads.
 */
public interface DownloadCallback {
    void onStatusChanged(FileInfo fileInfo);
}
