/*
 * Small working replacement for the picture-picker library's file helpers (not served in this
 * API). The picker's cache dir is "picture_cache" under the app's external cache dir, or under
 * its cache dir when there is no external one.
 */
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public final class PictureFileUtils {

    /** The picker's cache dir, created when missing. */
    public static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "picture_cache");
        dir.mkdirs();
        return dir;
    }

    /** A new IMG_<time>.jpg file (not yet written) in the picker's cache dir; type and outputCameraPath are not used. */
    public static File createCameraFile(Context context, int type, String outputCameraPath) {
        return new File(getCacheDir(context), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** Deletes every file in the picker's cache dir. */
    public static void deleteCacheDirFile(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
