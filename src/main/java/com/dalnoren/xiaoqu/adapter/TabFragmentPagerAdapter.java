/*
 * Pages a fixed list of fragments and titles them from either a string array or a string list,
 * depending on which constructor built the adapter.
 */
package com.dalnoren.xiaoqu.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mlist;
    private FragmentManager mfragmentManager;
    private ArrayList<String> mTitleList = new ArrayList<String>();
    private String[] mVPTitles;

    public TabFragmentPagerAdapter(FragmentManager fm, List<Fragment> mlist, ArrayList<String> mTitleList) {
        super(fm);
        this.mlist = mlist;
        this.mTitleList = mTitleList;
    }

    public TabFragmentPagerAdapter(FragmentManager fm, List<Fragment> mlist, String[] mVPTitles) {
        super(fm);
        this.mlist = mlist;
        this.mVPTitles = mVPTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array wins when it is non-empty; otherwise mTitleList is used. Whichever source is
        // used needs an entry for every position up to getCount.
        if(mVPTitles!=null && mVPTitles.length>0) {
            return (mVPTitles==null || mVPTitles.length<=0) ? "" : mVPTitles[position];
        }
        else {
            return mTitleList.get(position);
        }
    }

    /**
     * Left empty, so the base class's detach is skipped and fragments scrolled away stay attached
     * to the manager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
