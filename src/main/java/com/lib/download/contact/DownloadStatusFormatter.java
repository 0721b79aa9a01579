package com.lib.download.contact;

/**
 * The label of an app's download button for its download status (the status of
 * io.element.AppData.AppInfo, the same numbers as FileInfo's): what a tap on the button does next.
 */
public class DownloadStatusFormatter {

    public static CharSequence getStatusText(int status) {
        switch (status) {
            case 1: // 已点击，等待开始
            case 7: // 排队中
                return "等待";
            case 2: // 下载中，点击暂停
                return "暂停";
            case 3: // 已暂停，点击继续
                return "继续";
            case 4: // 下载失败
                return "重试";
            case 5: // 已下载
                return "安装";
            case 8: // 已安装
                return "打开";
            case 9:
                return "安装中";
            default:
                return "下载";
        }
    }
}
