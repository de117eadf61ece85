/*
 * A Glide bitmap transformation that rounds the corners of a bitmap by a radius given in dp.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.dalnoren.xiaoqu.data.Global;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 圆角图片，radius 单位 dp
 */
public class GlideRoundTransform extends BitmapTransformation {
    private static final String ID = "com.dalnoren.xiaoqu.utils.GlideRoundTransform";
    private final int radius;

    public GlideRoundTransform(Context context, int radius) {
        // Stored in pixels: 5dp at density 3 is 15px. Equality and cache keys use this pixel
        // value, so two dp radii that round to the same px count as one transformation.
        this.radius = Global.dipTopx(context, radius);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The target width and height are not used; the bitmap keeps its size and only its corners
        // change.
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The radius is part of the key (ID followed by 15 in the example above), so each radius
        // is cached separately.
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }
}
