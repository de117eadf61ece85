/*
 * Small working replacement for the picture-picker library's media types (not served in this
 * API): 1 is image, 2 is video.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static int ofImage() {
        return 1;
    }

    /** 2 for a "video/..." MIME type, 1 for anything else (null included). */
    public static int isPictureType(String pictureType) {
        return pictureType != null && pictureType.startsWith("video") ? 2 : 1;
    }
}
