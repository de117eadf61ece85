/*
 * Shows images in a full-screen dialog as swipeable pages, one ImageView per image, starting at a
 * chosen page; tapping any image closes the dialog.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dalnoren.xiaoqu.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * 大图浏览：全屏左右滑动查看图片，点击图片关闭
 */
public class BrowseImagesUtils {

    public static void browseImages(Context context, ArrayList<Map<String, String>> images, int position) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ArrayList<View> pages = new ArrayList<>();
        for (Map<String, String> image : images) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Only the "thumbnail" entry of each map is loaded; a map without that key passes null
            // to Glide.
            GlideApp.with(context).load(image.get("thumbnail")).into(imageView);
            pages.add(imageView);
        }
        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new ViewPagerAdapter(pages));
        // position is the index in images of the page shown first.
        viewPager.setCurrentItem(position);
        dialog.setContentView(viewPager);
        dialog.show();
    }
}
