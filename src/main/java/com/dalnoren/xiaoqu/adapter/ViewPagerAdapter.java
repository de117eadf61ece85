/*
 * Pages a list of ready-made views, adding each one to the pager container when asked and removing
 * it when released. Each page's key object is the view itself, which isViewFromObject compares by
 * identity. Titles come from a string array when one is set and non-empty, and otherwise from a
 * string list.
 */
package com.dalnoren.xiaoqu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private ArrayList<View> mList = new ArrayList<>();
    private ArrayList<String> mTitleList = new ArrayList<String>();
    private String[] mVPTitles;

    public ViewPagerAdapter(ArrayList<View> pagerList) {
        mList = pagerList;
    }

    public ViewPagerAdapter(ArrayList<View> pagerList, ArrayList<String> titleList) {
        mList = pagerList;
        mTitleList = titleList;
    }

    public ViewPagerAdapter(ArrayList<View> list, String[] titles) {
        mList = list;
        mVPTitles = titles;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list change the pages.
     */
    public void setList(ArrayList<View> pagerList) {
        mList = pagerList;
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place and drops the title array, so titles fall back to mTitleList; it
     * does not call notifyDataSetChanged.
     */
    public void clearList() {
        if (mList != null) {
            mList.clear();
        }

        if (mVPTitles != null) {
            mVPTitles = null;
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the view itself as the page key, so destroyItem and isViewFromObject receive the
        // view back.
        container.addView(mList.get(position));
        return mList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view itself, so the page shown is what is removed, even after
        // setList replaced the list or clearList emptied it.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A non-empty array takes precedence, and the source chosen needs an entry at every
        // position.
        if(mVPTitles!=null && mVPTitles.length>0) {
            return (mVPTitles==null || mVPTitles.length<=0) ? "" : mVPTitles[position];
        }
        else {
            return mTitleList.get(position);
        }
    }
}
