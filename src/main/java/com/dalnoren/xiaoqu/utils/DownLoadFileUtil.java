/*
 * Queues a file download with the system DownloadManager into the app's external Downloads folder,
 * named after the url.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * 通过系统 DownloadManager 下载文件（新版本安装包）
 */
public class DownLoadFileUtil {
    private Context mContext;

    public DownLoadFileUtil(Context context) {
        mContext = context;
    }

    public void addDownLoadUrl(String url) {
        // Usually the last path segment of the url: ".../app-release.apk" gives "app-release.apk".
        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is discarded, so this class cannot query the download's
        // progress later.
        manager.enqueue(request);
    }
}
