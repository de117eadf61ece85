/*
 * File helpers for images: a blocking HTTP download into a file, saving a Bitmap to a path, and a
 * request to the media scanner so a saved file shows in the gallery.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    /**
     * 同步下载图片到 dirPath/fileName，返回保存的路径，失败返回null；需在子线程调用
     */
    public static String downloadBitmap(String url, String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        HttpURLConnection conn = null;
        try {
            // The result of mkdirs is ignored; if the folder cannot be made, opening the file
            // fails and the method returns null.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for HTTP error codes, which also ends in null; a failure
            // partway through leaves the partly written file on disk.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the streams are closed, on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 通知媒体库扫描文件，使其出现在相册中
     */
    public static void scanPhoto(Context context, String path) {
        if (TextUtils.isEmpty(path)) return;
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * 保存图片到 filePath，目录不存在时创建
     */
    public static void saveImageToSD(Context context, String filePath, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The boolean result of compress is ignored; errors from writing or closing the stream
            // reach the caller as IOException.
            bitmap.compress(format, quality, out);
        }
    }
}
