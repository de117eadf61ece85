/*
 * Small working replacement for the picture-picker library's media item (not served in this
 * API), with the project's own isChooseCover flag.
 */
package com.luck.picture.lib.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {
    private String path;
    private String compressPath;
    private String cutPath;
    private boolean compressed;
    private boolean cut;
    private String pictureType;
    private long duration;
    public boolean isChooseCover;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isCut() {
        return cut;
    }

    public String getPictureType() {
        return pictureType;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = pictureType;
    }

    public long getDuration() {
        return duration;
    }
}
