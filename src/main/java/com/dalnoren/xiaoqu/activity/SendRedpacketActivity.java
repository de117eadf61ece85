/*
 * Screen for sending a red packet. It builds one SendRedpacketView page per entry in mTitles and
 * shows them in a ViewPager linked to an XTabLayout. It keeps track of the selected page so that
 * results coming back from other activities reach the page now shown. A picture-pick result
 * (request 188 with RESULT_OK) goes to selectPicCallback. A location result, recognised by result
 * code 10030, is unpacked and passed to setLocationData.
 */
package com.dalnoren.xiaoqu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.androidkun.xtablayout.XTabLayout;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.adapter.ViewPagerAdapter;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;
import com.dalnoren.xiaoqu.view.SendRedpacketView;
import com.luck.picture.lib.config.PictureConfig;

import java.util.ArrayList;

public class SendRedpacketActivity extends BaseActivity implements View.OnClickListener {

    private XTabLayout mTabLayout;
    private ViewPager mViewPager;
    private TextView mTxtCancel;

    /**
     * Titles for the tabs and the number of pages. Each index also becomes the second constructor
     * argument of its SendRedpacketView.
     */
    private String[] mTitles = {"发钻石"};
    private ViewPagerAdapter mAdapter;
    private ArrayList<View> mViewList = new ArrayList<>();
    /**
     * Updated only by onPageSelected. With the single title it stays 0, so results always go to
     * the first page.
     */
    private int mCurrPagerIndex = 0;
    private ArrayList<String> mSelectPicList = new ArrayList<>();
    private ArrayList<UploadAttachmentUtils.ImageAdapterMode> mSelectUploadList = new ArrayList<>();
    private ProgressDialog mUploadProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_redpacket);

        initView();
    }

    private void initView() {
        mTabLayout = findViewById(R.id.tablayout_send_redpacket);
        mViewPager = findViewById(R.id.viewpager_send_redpacket);
        mTxtCancel = findViewById(R.id.tv_send_redpacket_cancel);
        for (int i = 0; i < mTitles.length; i++) {
            // The pages are kept in mViewList so onActivityResult can cast them back to
            // SendRedpacketView by index.
            View child = new SendRedpacketView(this, i);
            mViewList.add(child);
        }
        mAdapter = new ViewPagerAdapter(mViewList, mTitles);
        mViewPager.setAdapter(mAdapter);
        // Linked after the adapter is set, so the tabs take their titles from the adapter's page
        // titles.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrPagerIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTxtCancel.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10030 is checked in its own branch, whatever the request code, because it is
        // a custom code set by SearchPositionActivity's confirm action. It expects a non-null
        // intent that carries a "data" bundle.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    ((SendRedpacketView)mViewList.get(mCurrPagerIndex)).selectPicCallback(data);
                    break;
            }
        } else if (resultCode == 10030) {
            Bundle bundle = data.getBundleExtra("data");
            ((SendRedpacketView)mViewList.get(mCurrPagerIndex)).setLocationData(bundle.getString("range"),bundle.getFloat("lat"),bundle.getFloat("lng"),bundle.getString("address"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_send_redpacket_cancel:
                finish();
                break;
        }
    }
}
