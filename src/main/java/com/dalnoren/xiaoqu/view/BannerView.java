package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalnoren.xiaoqu.adapter.ViewPagerAdapter;
import com.dalnoren.xiaoqu.utils.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图片轮播
 * A ViewPager of images that turns to the next page every few seconds while attached to a window,
 * going back to the first after the last. With setScreenRatio the height is width / ratio.
 */
public class BannerView extends RelativeLayout {

    private static final long PAGE_DELAY = 3000;

    private Context mContext;
    private ViewPager mViewPager;
    private ArrayList<View> mImageViews = new ArrayList<>();
    private int mScreenRatio = 0;
    private Handler mHandler = new Handler();

    private Runnable mPageRunnable = new Runnable() {
        @Override
        public void run() {
            int count = mImageViews.size();
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
            }
            mHandler.postDelayed(this, PAGE_DELAY);
        }
    };

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mViewPager = new ViewPager(mContext);
        addView(mViewPager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 宽高比
     *
     * @param ratio height = width / ratio, e.g. 2 for a 2:1 box
     */
    public void setScreenRatio(int ratio) {
        mScreenRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mScreenRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width / mScreenRatio, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 加载轮播图片
     *
     * @param list each item is an image url, or a map holding the url under key (the server's
     *             image records, cast unchecked to ArrayList&lt;String&gt; by the caller)
     * @param key  the url's key in a map item
     */
    public void loadData(ArrayList<String> list, String key) {
        List<?> items = list;
        mImageViews = new ArrayList<>();
        for (Object item : items) {
            String url = item instanceof Map ? String.valueOf(((Map<?, ?>) item).get(key)) : String.valueOf(item);
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            GlideApp.with(mContext).load(url).into(imageView);
            mImageViews.add(imageView);
        }
        mViewPager.setAdapter(new ViewPagerAdapter(mImageViews));
        startPaging();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPaging();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mPageRunnable);
    }

    /**
     * 自动翻页，只在显示在窗口上时进行
     */
    private void startPaging() {
        mHandler.removeCallbacks(mPageRunnable);
        if (isAttachedToWindow()) {
            mHandler.postDelayed(mPageRunnable, PAGE_DELAY);
        }
    }
}
