/*
 * Small working replacement for the picture-picker library's constants (not served in this API).
 */
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
}
