/*
 * Hosts several web pages as swipeable tabs, driven by a "content" list in the intent where each
 * map gives a tab's title, url and optional param list. One MyWebView is made per entry and shared
 * with MyPagerAdapter, and XTabLayout is linked to the ViewPager. Pages load lazily: the starting
 * tab loads at once and the others on their first selection. getCurrUrl builds each address by
 * appending query parameters and passing it through Global.addTokenAndTime. Toolbar buttons from
 * "rightBtnList" open WebActivity, result code 1011 reloads the current tab, and onDestroy
 * unregisters each web view's broadcast.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidkun.xtablayout.XTabLayout;
import com.bumptech.glide.Glide;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.view.MyWebView;
import com.dalnoren.xiaoqu.view.OptionOfToolBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabViewWebActivity extends BaseToolBarActivity {
    private ImageView mImageBack;
    XTabLayout mTabLayout;
    ViewPager mViewPager;
    /**
     * Each map in this list describes one tab, with a "title", a "url" and an optional "param"
     * list.
     */
    ArrayList<HashMap<String,Object>> mListData = new ArrayList<>();
    /**
     * Each map here gives a toolbar button's "title", which is either text or an image URL, and
     * the "url" it opens.
     */
    ArrayList<HashMap<String,String>> mTopbarRightData = new ArrayList<>();
    String mTitle = "";
    String mTarget = "";
    String mCurrPosition = "0";
    private String userid;
    private String[] mVPTitles;
    /**
     * This list holds one MyWebView per content entry in the same order, and the adapter uses this
     * same list.
     */
    private ArrayList<View> mViewList = new ArrayList<>();
    /**
     * This is the selected tab index, used by onActivityResult to choose which page to reload.
     */
    private int currentPosition = 0;
    private boolean isMyself = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getIntent().getStringExtra("title");
        // A missing or empty title hides the toolbar.
        if(TextUtils.isEmpty(mTitle)){
            hideToolbar();
        }
        // The title and right buttons are set here, so the default options must not replace them.
        // Set as the activity title, which the support action bar shows after onCreate as well.
        setTitle(mTitle);
        hasSetTitle = true;
        mTarget = getIntent().getStringExtra("target");
        userid = getIntent().getStringExtra("userid");

        mCurrPosition = getIntent().getStringExtra("position");
        // When present, the position extra must be a decimal integer within the range of the tabs.
        if(!TextUtils.isEmpty(mCurrPosition)){
            currentPosition = Integer.parseInt(mCurrPosition);
        }
        mListData = (ArrayList<HashMap<String,Object>>)getIntent().getSerializableExtra("content");
        mTopbarRightData = (ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("rightBtnList");
        // Titles and views are built in parallel here. With no content, neither is built.
        if(mListData != null && mListData.size() > 0){
            int length = mListData.size();
            mVPTitles = new String[length];
            for(int i = 0; i < length; i++){
                mVPTitles[i] = (String)mListData.get(i).get("title");
                // The views are created up front, but no URL is loaded until their tab is shown.
                MyWebView myWebView = new MyWebView(this,null);
                mViewList.add(myWebView);
            }
        }
        initView();
    }

    private void initView(){
        if(mTopbarRightData != null){
            setTopbarRightView(mTopbarRightData);
        }
        mImageBack = (ImageView)findViewById(R.id.image_tabview_web_back);
        mTabLayout = (XTabLayout)findViewById(R.id.tablayout_fragment_web);
        mViewPager = (ViewPager)findViewById(R.id.viewpager_fragment_web);

        // The adapter receives mViewList itself, so the pager and this activity see the same view
        // instances.
        MyPagerAdapter adapter = new MyPagerAdapter(mViewList,mVPTitles);
        mViewPager.setAdapter(adapter);
        //xTablayout设置ViewPager联动
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                MyWebView myWebView = (MyWebView)mViewList.get(position);
                // 页面首次选中时才加载
                if(TextUtils.isEmpty(myWebView.getCurrentUrl())){
                    String pageUrl = getCurrUrl(mListData.get(currentPosition));
                    myWebView.loadUrl(pageUrl);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // When the target is 0 the pager is already there and no page change occurs, so the
        // listener would not load it. The next line loads the starting page directly.
        mViewPager.setCurrentItem(currentPosition, true);
        ((MyWebView)mViewList.get(currentPosition)).loadUrl(getCurrUrl(mListData.get(currentPosition)));
        mImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabViewWebActivity.this.finish();
            }
        });

    }

    //用于设置toolbar右侧的按钮
    public void setTopbarRightView(ArrayList<HashMap<String,String>>myList){
        if(myList == null)return;
        // Each entry adds one view to the right of the toolbar through toolbarOption.
        for(int i=0; i<myList.size(); i++){
            Map<String,String> temp = myList.get(i);
            String title = temp.get("title");
            final String url = temp.get("url");
            if(title.startsWith("http://") || title.startsWith("https://")){
                // Both kinds of button are squares one eighth of the screen width, e.g. 135 px on
                // a 1080 px screen.
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Global.screenWidth / 8, Global.screenWidth / 8);
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                int padding = Global.dipTopx(TabViewWebActivity.this, 10);
                imageView.setPadding(padding, padding, Global.dipTopx(TabViewWebActivity.this,18), padding);
                Glide.with(this).load(title).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TabViewWebActivity.this, WebActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });
                OptionOfToolBar optionOfToolBar = new OptionOfToolBar();
                optionOfToolBar.rightView = imageView;
                toolbarOption(optionOfToolBar);
            }else{
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Global.screenWidth / 8, Global.screenWidth / 8);
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                TextView textView = new TextView(this);
                textView.setText(title);
                textView.setTextSize(14);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.WHITE);
                textView.setPadding(0, Global.dipTopx(TabViewWebActivity.this,3), Global.dipTopx(TabViewWebActivity.this,10), Global.dipTopx(TabViewWebActivity.this,3));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TabViewWebActivity.this, WebActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });
                OptionOfToolBar optionOfToolBar = new OptionOfToolBar();
                optionOfToolBar.rightView = textView;
                toolbarOption(optionOfToolBar);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1011 reloads only the page in the current tab, and other result codes are
        // ignored.
        if(resultCode == 1011){
            MyWebView myWebView = (MyWebView)mViewList.get(currentPosition);
            myWebView.reLoadUrl();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabview_web;
    }

    //获取webview的url地址
    public  String getCurrUrl(Map<String,Object> myMap){
        // Only the first map in "param" is used. A Double value is truncated to an int and a
        // String is used as is, while any other type gives an empty value. For example, url "a/b"
        // with {id=3.0, type="x"} becomes "a/b?id=3&type=x", with the order following the map's
        // iteration. The flag passed to addTokenAndTime is true only when no query was appended.
        String pageUrl = (String)myMap.get("url");
        ArrayList<Map<String,Object>> param = (ArrayList<Map<String,Object>>)myMap.get("param");
        if(param == null || param.size() <= 0){
            return Global.addTokenAndTime(TabViewWebActivity.this,true,pageUrl,userid);
        }
        String temp = "";
        int count = 0;
        Map<String,Object> map = param.get(0);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            temp = "";
            if(entry.getValue() instanceof Double){
                temp = "" + (int)((double)entry.getValue());
            }else if(entry.getValue() instanceof String){
                temp = (String)entry.getValue();
            }

            if(count == 0){
                pageUrl += "?" + entry.getKey() +"=" + temp;
            }else{
                pageUrl += "&" + entry.getKey() +"=" + temp;
            }
            count++;
        }
        return Global.addTokenAndTime(TabViewWebActivity.this,false,pageUrl,userid);
    }

    /**
     * The pages are the View instances themselves, so isViewFromObject compares by identity.
     * Because instantiateItem adds the same view again, destroyItem must remove it first.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private ArrayList<View> mList = new ArrayList<>();
        private String[] tabTitles;
        public MyPagerAdapter(ArrayList<View> myList,String[] mytabTitles) {
            mList = myList;
            tabTitles = mytabTitles;
        }

        /**
         * Replacing the list and notifying makes the pager ask again for its count and pages.
         */
        public void setList(ArrayList<View> list){
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mList.get(position));
            return mList.get(position);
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
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bound check skips removal when a shorter list set by setList no longer holds
            // this position.
            if(position < mList.size()){
                container.removeView(mList.get(position));
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are indexed in parallel with the views, so both arrays need the same
            // length.
            return tabTitles[position];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each web view's broadcast is unregistered when the activity is destroyed.
        if(mViewList != null){
            for(int i=0; i < mViewList.size(); i++){
                MyWebView webView = (MyWebView)mViewList.get(i);
                webView.unRegisterBroadcast();
            }
        }
    }
}
