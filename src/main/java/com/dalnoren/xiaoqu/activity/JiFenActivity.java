/*
 * Shows the user's jifen totals and a paged list of jifen records, with a floating diamond
 * animation above them. initView binds the views, fills the header and the three totals from
 * Global.USERINFOMAP, and sends the first list request. Later requests come from the recycler's
 * refresh and load-more callbacks, which share mCurrPage with the success handler that advances
 * it. Sizes that depend on measured heights are applied in onWindowFocusChanged, which then
 * restarts the animation held in mAnimator. Taps on the two text views open web pages whose
 * addresses come from Global.H5Map, and the back image closes the screen.
 */
package com.dalnoren.xiaoqu.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.adapter.JiFenAdapter;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 金钻界面
 */
public class JiFenActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTxtJifen, mTxtGetJifen, mTxtData1, mTxtData2, mTxtData3;
    private RelativeLayout mRelativeJiFenAnim;
    private ImageView mImageBack, mImageBG, mImageDiamond;

    private LinearLayout mLinearData;
    private MyRecyclerView mRecyclerView;
    private JiFenAdapter mAdapter;

    /**
     * Page sent with the next list request, kept as a string because it goes straight into the
     * request map; it starts at "1", is reset to "1" on refresh, and is replaced by the "page"
     * value the server returns after each success.
     */
    private String mCurrPage = "1";
    private RelativeLayout.LayoutParams lpRecycler, lpThumbBG, lpThumbDiamond = null;
    /**
     * The diamond's endless float last started; cancelled when the next one starts, and at destroy.
     */
    private ObjectAnimator mAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifen);
        initView();
    }

    private void initView() {
        mTxtJifen = (TextView) findViewById(R.id.tv_jifen);
        mTxtGetJifen = (TextView) findViewById(R.id.tv_get_jifen);
        mTxtData1 = (TextView) findViewById(R.id.tv_jifen_data_1);
        mTxtData2 = (TextView) findViewById(R.id.tv_jifen_data_2);
        mTxtData3 = (TextView) findViewById(R.id.tv_jifen_data_3);
        mRelativeJiFenAnim = (RelativeLayout) findViewById(R.id.relative_jifen_anim);
        mImageBack = (ImageView) findViewById(R.id.image_jifen_back);
        mImageBG = (ImageView) findViewById(R.id.image_jifen_thumb_bg);
        mImageDiamond = (ImageView) findViewById(R.id.image_jifen_thumb_diamond);
        mLinearData = (LinearLayout) findViewById(R.id.linear_jifen_data);
        mRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_jifen_data);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Refresh starts over from page one and empties the adapter before requesting, so the
        // reply replaces the rows instead of being appended; load-more reuses whatever page value
        // the last success stored.
        mRecyclerView.setOnRefreshListener(new MyRecyclerView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mCurrPage = "1";
                mAdapter.clearList();
                getJifenList();
            }

            @Override
            public void onLoadMore() {
                getJifenList();
            }
        });

        mAdapter = new JiFenAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        mImageBack.setOnClickListener(this);
        mTxtJifen.setOnClickListener(this);
        mTxtGetJifen.setOnClickListener(this);

        // Totals are filled before the first request, which goes out with page "1".
        initData();
        getJifenList();

    }

    private void initData() {
        // Values are concatenated into text, so a key missing from the map shows as the word null
        // in the view.
        mTxtJifen.setText(Global.USERINFOMAP.get("jifen") + "金钻");
        mTxtData1.setText(Global.USERINFOMAP.get("recom_jifen") + "");
        mTxtData2.setText(Global.USERINFOMAP.get("buy_castellan_jifen") + "");
        mTxtData3.setText(Global.USERINFOMAP.get("register_jifen") + "");
    }

    /**
     * 在oncreate方法中获取的是控件初始高度
     * 获取控件实时高度需要放在此处
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measured sizes are only real once the window has focus, so the layout is recomputed here
        // on every focus change. The data panel gets a third of the screen below the status bar
        // and is pinned to the bottom: a 1920 px screen with a 75 px converted status bar gives
        // (1920 - 75) / 3 = 615 px.
        lpRecycler = (RelativeLayout.LayoutParams) mLinearData.getLayoutParams();
        lpRecycler.height = (Global.screenHeight - Global.dipTopx(this, Global.mStatusBarHeight)) / 3;
        lpRecycler.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mLinearData.setLayoutParams(lpRecycler);

        // Places the diamond so four fifths of its height sits above the background image at the
        // bottom of the container: a 600 px container, a 400 px background and a 100 px diamond
        // give a top margin of 600 - 400 - 80 = 120 px.
        int marginTop = mRelativeJiFenAnim.getMeasuredHeight()
                - mImageBG.getMeasuredHeight()
                - mImageDiamond.getMeasuredHeight() * 4 / 5;
        lpThumbDiamond = (RelativeLayout.LayoutParams) mImageDiamond.getLayoutParams();
        lpThumbDiamond.topMargin = marginTop;
        mImageDiamond.setLayoutParams(lpThumbDiamond);
        // Each call starts a new infinite animator on the same view, cancelling the previous one.
        startAnim();
    }

    /**
     * 获取金钻明细数据
     */
    public void getJifenList() {
        HashMap<String, String> params = new HashMap<>();
        // Only the page number is sent.
        params.put("page", mCurrPage);
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params).getJifenList(new BaseListener() {

            @Override
            public void onSuccess(BaseDataBean baseBean) {
                // onLoadComplete is called first in each of the three callbacks, whatever the
                // outcome.
                mRecyclerView.onLoadComplete();
                ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) baseBean.response;
                // Appends when the adapter already holds rows, as on load-more. Otherwise it sets
                // the list, which happens on the first load or after a refresh has cleared the
                // adapter.
                if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                    mAdapter.addList(list);
                } else {
                    if (mAdapter == null) {
                        mAdapter = new JiFenAdapter(JiFenActivity.this);
                    }
                    mAdapter.setList(list);
                }
                // The next page comes from the reply's other map instead of a local increment, so
                // the server decides which page load-more asks for.
                Map<String, String> map = (Map<String, String>) baseBean.other;
                mCurrPage = map.get("page");
            }

            @Override
            public void onFailure(BaseDataBean baseBean) {
                mRecyclerView.onLoadComplete();
            }

            @Override
            public void onError(String errorMsg) {
                mRecyclerView.onLoadComplete();
            }
        });
    }

    private void startAnim() {
        if (mAnimator != null) {mAnimator.cancel();}
        // Moves the diamond 25 px down and back in each 2000 ms cycle. With the linear
        // interpolator that is 25 px per second each way, and the cycle restarts until the
        // animator is cancelled.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mImageDiamond, "translationY", 0.0f, 25f, 0f);
        animator.setDuration(2000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        LinearInterpolator interpolator = new LinearInterpolator();
        animator.setInterpolator(interpolator);//LinearInterpolator
        //AccelerateInterpolator加速，DecelerateInterpolator减速
        //AccelerateDecelerateInterpolator先加速后减速
        //LinearInterpolator匀速
        animator.start();
        mAnimator = animator;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endless animator once the screen is destroyed.
        if (mAnimator != null) {mAnimator.cancel();}
    }

    @Override
    public void onClick(View v) {
        // Both web links read their address from Global.H5Map, the map MainActivity.fetchH5Web
        // stores on success.
        switch (v.getId()) {
            case R.id.image_jifen_back:
                finish();
                break;
            case R.id.tv_get_jifen:
                Intent intentGet = new Intent(this, WebActivity.class);
                intentGet.putExtra("url", Global.H5Map.get("jifen_stock_detail"));
                startActivity(intentGet);
                break;
            case R.id.tv_jifen:
                Intent intentJiFen = new Intent(this, WebActivity.class);
                intentJiFen.putExtra("url", Global.H5Map.get("my_jifen_record"));
                startActivity(intentJiFen);
                break;
        }
    }
}
