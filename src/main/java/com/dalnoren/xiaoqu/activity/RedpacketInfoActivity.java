/*
 * Shows one diamond ad, whose id comes from the launching intent, either claiming it (action 0) or
 * previewing it (action 1), with its details in a list header and a paged comment list below.
 * onCreate reads the extras, initView binds the header and listeners, then openRedpacket or
 * previewRedpacket fetches the record into mCurrRedpacketInfo. fillData renders that record and
 * getRedPacketCommentList loads the first page of comments. Later comment, like and paging calls
 * read the id back out of mCurrRedpacketInfo, so they do nothing until that first fetch succeeds.
 * In claim mode a short countdown replaces the top-bar back control and blocks the back key until
 * it runs out.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.adapter.RedPacketInfoAdapter;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.utils.GlideCircleTransform;
import com.dalnoren.xiaoqu.view.BannerView;
import com.dalnoren.xiaoqu.view.MyRecyclerView;
import com.dalnoren.xiaoqu.view.SharePopupWindow;
import com.dalnoren.xiaoqu.view.TimingView;
import com.dalnoren.xiaoqu.view.TopBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 钻石信息 activity
 */
public class RedpacketInfoActivity extends BaseActivity implements View.OnClickListener {
    private MyRecyclerView myRecyclerView;
    private RedPacketInfoAdapter mAdapter;
    private EditText mEditContent;
    /**
     * mLinearAvatar receives one small round avatar per entry of the record's receives list,
     * appended in fillData.
     */
    private LinearLayout mLinearAvatar,mLinearHeaderRoot;
    private TextView mTxtRPZan,mTxtZans,mTxtCai,mTxtShare,mTxtNickname,mTxtPacket,
            mTxtCityName,mTxtCityID,mTxtPrice, mTxtRange,mTxtRate,mTxtGetCount,mTxtCityContent,mTxtBdDesc,mTxtbdTitle,mTxtCommentNum;
    private ImageView mImageAvatar,mImageCityAvatar,mImageSubAvatar,mImageAttention,mImageGuangGaoChange,mImageGuangGao;
    private TopBarView mTopbar;
    private View mHeaderView;
    private TimingView mTimingTxt;

    private BannerView  mBannerView;
    /**
     * Response map from openRedpacket or previewRedpacket; stays null until one of them succeeds,
     * and its id entry is what the comment and like requests send.
     */
    private Map<String,Object> mCurrRedpacketInfo;
    /**
     * Read from the redpacket_id intent extra and sent as the id of the open or preview request.
     */
    private String mRedpacketID = "";
    /**
     * The field starts at 0, but onCreate overwrites it with the action extra defaulting to 1, so
     * an intent without that extra opens in preview mode.
     */
    private int currAction = 0; // 0是领取红包，1是预览红包

    private InputMethodManager imm = null;

    /**
     * One-based comment page; load-more raises it before fetching, and a failed or empty page
     * lowers it again so the same page is requested next time.
     */
    private int mCurrPage = 1;

    /**
     * Set only inside the countdown's onTick and read by onKeyDown to decide whether back may
     * leave the screen.
     */
    private boolean isCountDownFinished = false; // 倒计时是否已结束
    private CountDownTimer mCountDownTime; // claim-mode countdown, cancelled at destroy

    private RelativeLayout mRelativeGuangGaoChange;
    private SharePopupWindow mSharePopupWindow;

    /**
     * Layout params of the sub avatar, resized once in initView to a 2:1 box.
     */
    private RelativeLayout.LayoutParams lpSubThumnb = null;

    /**
     * The info map of the last ad returned by getGuangGao; null until that call succeeds, and read
     * by the ad click for its androidurl.
     */
    private
    Map<String,String> mGuangGaoMap;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited CONTEXTLIST is created lazily on first use, and each instance of this
        // screen adds itself to it.
        if (CONTEXTLIST==null){CONTEXTLIST = new ArrayList<>();}
        CONTEXTLIST.add(this);
        // Drawing the system bar background with the translucent flag cleared lets the solid
        // status bar colour set below take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Both the colour and the light-status-bar flag (dark icons on a light bar) are applied
        // only from API 23, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(RedpacketInfoActivity.this, R.color.text_color_red_4));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_redpacket_info);
        currAction = getIntent().getIntExtra("action",1);
        mRedpacketID = getIntent().getStringExtra("redpacket_id");
         initView();
        // The countdown is started before the claim request so the back key is locked from the
        // moment the screen opens; any action value other than 0 or 1 fetches nothing.
        if (currAction == 0){
            startCountDownTime();
            openRedpacket();
        }else if (currAction == 1){
            previewRedpacket();
        }
    }


    /**
     * 初始化界面
     */
    private void initView() {
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        myRecyclerView = (MyRecyclerView) findViewById(R.id.recyclerview_redpacket_detail);
        mEditContent = (EditText)  findViewById(R.id.edit_redpacket_info_comment);
        mTxtRPZan = (TextView)findViewById(R.id.tv_redpacket_info_rp_zan);
        mTopbar = (TopBarView) findViewById(R.id.topbar_redpacket_info);
        mTopbar.setTitle("钻石信息");
        mTopbar.setBackgroundRes(R.color.text_color_red_4);
        mTopbar.setTitleColor(R.color.white);
        //添加header
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.view_redpacket_detail_header, null);
        mLinearHeaderRoot = (LinearLayout) mHeaderView.findViewById(R.id.linear_redpacket_info_header_root);
        mLinearHeaderRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        mImageAvatar = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_info_avatar);
        mImageCityAvatar = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_info_city_avatar);
        mImageSubAvatar = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_info_sub_avatar);
        // Sub avatar width is the screen width minus 20dp, height half of that; e.g. a 1080px
        // screen at density 3 gives 1080-60=1020 by 510.
        lpSubThumnb = (RelativeLayout.LayoutParams) mImageSubAvatar.getLayoutParams();
        lpSubThumnb.width = Global.screenWidth - Global.dipTopx(RedpacketInfoActivity.this,20);
        lpSubThumnb.height = lpSubThumnb.width/2;
        mImageSubAvatar.setLayoutParams(lpSubThumnb);
        mImageAttention = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_info_city_attention);
        mImageGuangGao = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_detail_guanggao);
        mImageGuangGaoChange = (ImageView) mHeaderView.findViewById(R.id.image_redpacket_detail_change_guanggao);
        mLinearAvatar = (LinearLayout) mHeaderView.findViewById(R.id.linear_redpacket_info_get_avatar);
        mTxtNickname = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_name);
        mTxtPacket = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_packet);
        mTxtCityName = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_name);
        mTxtCityID = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_id);
        mTxtPrice = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_price);
        mTxtShare = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_share);
        mTxtRate = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_rate);
        mTxtRange = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_rang);
        mTxtGetCount = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_get_count);
        mTxtCityContent = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_content);
        mTxtZans = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_zans);
        mTxtCai = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_city_cai);
        mTxtBdDesc = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_bd_desc);
        mRelativeGuangGaoChange = (RelativeLayout) mHeaderView.findViewById(R.id.relatvie_redpacket_detail_change);
        mTxtbdTitle = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_bd_title);
        mBannerView = (BannerView) mHeaderView.findViewById(R.id.banner_redpacket_info_bd);
        mTxtCommentNum = (TextView) mHeaderView.findViewById(R.id.tv_redpacket_info_comment_num);

        mImageAttention.setOnClickListener(this);
        mTxtPacket.setOnClickListener(this);
        mTxtZans.setOnClickListener(this);
        mTxtCai.setOnClickListener(this);
        mTxtRPZan.setOnClickListener(this);
        mTxtShare.setOnClickListener(this);
        mImageGuangGao.setOnClickListener(this);
        mImageGuangGaoChange.setOnClickListener(this);
        // 提交评论
        mEditContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so a single key press (down plus up) submits once.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
                    String content = mEditContent.getText().toString().trim();
                    // Blank input, or no record fetched yet to attach it to, returns false, leaving
                    // the enter event unconsumed and sending nothing.
                    if (TextUtils.isEmpty(content) || mCurrRedpacketInfo == null) { return false; }
                    setComment(content);
                    return true;
                }
                return false;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        myRecyclerView.setLayoutManager(layoutManager);
        myRecyclerView.setEnabled(false);
        myRecyclerView.setLoadingMoreEnabled(true);
        // The header must be attached before the adapter is set so it sits above the comment rows.
        myRecyclerView.addHeaderView(mHeaderView);
        mAdapter = new RedPacketInfoAdapter(RedpacketInfoActivity.this);
        myRecyclerView.setAdapter(mAdapter);
        myRecyclerView.setOnRefreshListener(new MyRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh only resets the page counter to 1; it issues no request of its
                // own.
                mCurrPage = 1;

            }

            @Override
            public void onLoadMore() {
                // Load-more asks for the next page with isPull false, so the results are appended
                // instead of replacing the list. Without a fetched record there is no id to ask by.
                if (mCurrRedpacketInfo == null) {myRecyclerView.onLoadComplete(); return;}
                mCurrPage++;
                getRedPacketCommentList(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The countdown text view also uses this listener but has no id, so it matches no case and
        // clicking it does nothing. The follow and like controls send the fetched record's id, so
        // they do nothing until the record has come back.
        switch (v.getId()){
            case R.id.image_redpacket_info_city_attention: // 关注
                if (mCurrRedpacketInfo == null) break;
                 attentionOrCancel();
                break;
            case R.id.tv_redpacket_info_packet: // 前往钱包查看
                 Intent intent = new Intent(this,WebActivity.class);
                intent.putExtra("url", Global.H5Map.get("mywallet"));
                startActivity(intent);
                break;
            case R.id.tv_redpacket_info_rp_zan: // 广告点赞
                // Likes the ad itself using the id from the fetched record, with type 1 and kind
                // 1; only the icon of mTxtRPZan is refreshed.
                if (mCurrRedpacketInfo == null) break;
                setZanOrDislikeByRedpacket((String) mCurrRedpacketInfo.get("id"),"1","1");
                break;
            case R.id.tv_redpacket_info_city_zans: // 点赞
                if (mCurrRedpacketInfo == null) break;
                setZanOrDislike((String) mCurrRedpacketInfo.get("id"), "2", "1");
                break;
            case R.id.tv_redpacket_info_city_cai: // 踩
                if (mCurrRedpacketInfo == null) break;
                setZanOrDislike((String) mCurrRedpacketInfo.get("id"), "2", "2");
                break;
            case R.id.tv_redpacket_info_city_share: // 分享
                mSharePopupWindow = new SharePopupWindow(this, (Map<String, String>) null);
                mSharePopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.image_redpacket_detail_change_guanggao: // 点击换一个广告
                getGuangGao();
                break;
            case R.id.image_redpacket_detail_guanggao:// 点击广告
                // Nothing happens until an ad has been fetched and it carries a non-empty
                // androidurl.
                if (mGuangGaoMap == null || TextUtils.isEmpty(mGuangGaoMap.get("androidurl")))return;
                // Opening an arbitrary URI can throw, for example when no installed app handles
                // it, so the error is only logged.
                try {
                    String uriImage = mGuangGaoMap.get("androidurl");
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriImage));
                    startActivity(linkIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    //关注或取消
    public  void attentionOrCancel(){
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("id", (String) mCurrRedpacketInfo.get("id"));
        MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(requestMap).
                attentionOrCancel(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        mImageAttention.setSelected(!mImageAttention.isSelected());
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }

                    @Override
                    public void onFailure(BaseDataBean bean) {
                    }
                });
    }
    // 领取一个红包
    public void openRedpacket(){
        // Claim request: sends the intent's id, with the progress indicator shown.
        Map<String,String> requestMap = new HashMap<>();
        requestMap.put("id",mRedpacketID);
        MyBasePresenter.getInstance(this).progressShow(true,"").addRequestParams(requestMap).
                openRedpacket(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        mCurrRedpacketInfo = (Map<String,Object>) bean.response;
                        // With no response body nothing is rendered and no comments are loaded.
                        if (mCurrRedpacketInfo == null)return;
                        fillData();
                        getRedPacketCommentList(true);
                    }

                    @Override
                    public void onError(String errorMsg) {}
                    @Override
                    public void onFailure(BaseDataBean bean) { }
                });
    }
    /**
     * 预览一个钻石
     */
    public void previewRedpacket(){
        Map<String,String> requestMap = new HashMap<>();
        requestMap.put("id",mRedpacketID);
        MyBasePresenter.getInstance(this).progressShow(true,"").addRequestParams(requestMap).
                previewRedpacket(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        mCurrRedpacketInfo = (Map<String,Object>) bean.response;
                        // Preview renders the header and asks for the first comment page only
                        // when a record came back.
                        if (mCurrRedpacketInfo != null ){fillData(); getRedPacketCommentList(true); }
                    }

                    @Override
                    public void onError(String errorMsg) {}
                    @Override
                    public void onFailure(BaseDataBean bean) { }
                });
    }

    /**
     *  填充数据
     */
    private void fillData(){
        // The whole render is wrapped so that a bad cast or missing value logs the error and
        // leaves the remaining header fields unset.
        try {
            GlideApp.with(RedpacketInfoActivity.this).load(mCurrRedpacketInfo.get("avatar")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(mImageAvatar);
            mTxtNickname.setText(mCurrRedpacketInfo.get("nickname") + "的广告");
            mTxtRange.setText(mCurrRedpacketInfo.get("kindname") + "");
            // String.valueOf accepts whatever type the response holds for myamount, so no cast is
            // needed.
            mTxtPrice.setText(String.valueOf(mCurrRedpacketInfo.get("myamount")));
            mTxtRate.setText("+" + mCurrRedpacketInfo.get("stocks") + "钻石");
            mTxtGetCount.setText(String.valueOf(mCurrRedpacketInfo.get("getcount")));

            ArrayList<String> receives = (ArrayList<String>) mCurrRedpacketInfo.get("receives");
            if (receives != null && receives.size() > 0){
                // One 30dp square params object with a 10dp right margin is shared by every
                // avatar, giving a fixed-size, evenly spaced row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Global.dipTopx(RedpacketInfoActivity.this,30),
                        Global.dipTopx(RedpacketInfoActivity.this,30));
                lp.rightMargin = Global.dipTopx(RedpacketInfoActivity.this,10);
                // Avatars are added to mLinearAvatar without removing existing children, so each
                // fillData run appends another set.
                for (int i = 0;i < receives.size();i++){
                    // 填充广告获得用户头像
                    ImageView mImage = new ImageView(RedpacketInfoActivity.this);
                    mImage.setLayoutParams(lp);
                    GlideApp.with(RedpacketInfoActivity.this).load(receives.get(i)).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).
                            transform(new GlideCircleTransform(RedpacketInfoActivity.this)).//圆形
                                    into(mImage);
                   mLinearAvatar.addView(mImage);
                }
            }
            // typeid 3 shows a single ad image fetched separately, plus a change control; any
            // other type shows the record's own images in the banner with its title as the
            // description.
            if (TextUtils.equals((String) mCurrRedpacketInfo.get("typeid"),"3")){ // 显示广告图片
                getGuangGao();
                // The ad image is full width and half the screen width tall, a 2:1 box that
                // matches the sub avatar's shape.
                RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Global.screenWidth/2);
                mImageGuangGao.setLayoutParams(lpImage);
                mImageGuangGao.setVisibility(View.VISIBLE);
                mBannerView.setVisibility(View.GONE);
                mRelativeGuangGaoChange.setVisibility(View.VISIBLE);

            }else {
                mBannerView.setVisibility(View.VISIBLE);
                mImageGuangGao.setVisibility(View.GONE);
                mRelativeGuangGaoChange.setVisibility(View.GONE);
                mBannerView.setScreenRatio(2);
                mTxtBdDesc.setText((String) mCurrRedpacketInfo.get("title"));
                ArrayList<String> images = (ArrayList<String>) mCurrRedpacketInfo.get("images");
                // With no images the banner is hidden again, so only the title text remains.
                if (images != null &&  images.size() > 0){
                    mBannerView.setVisibility(View.VISIBLE);
                    mBannerView.loadData(images,"thumbnail");
                }else { // 没有图片时隐藏轮播
                    mBannerView.setVisibility(View.GONE);
                }
            }

            Drawable drawable = null;
            // iszan equal to 1 selects the b icon, anything else (including a missing value)
            // selects the a icon.
            if (TextUtils.equals((String) mCurrRedpacketInfo.get("iszan"),"1")){
                drawable = ContextCompat.getDrawable(RedpacketInfoActivity.this, R.mipmap.pic_zans_icon_b);
            }else {
                drawable = ContextCompat.getDrawable(RedpacketInfoActivity.this, R.mipmap.pic_zans_icon_a);
            }
            // setCompoundDrawables draws a drawable at its bounds without sizing it, so the bounds
            // are set to the drawable's own minimum size first.
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            mTxtRPZan.setCompoundDrawables(null,null,drawable,null);



        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 获取广告图片
     */
    public void getGuangGao(){
        Map<String,String> requestMap = new HashMap<>();
        // Requests an ad with typeid 0 and the login token read from serialized storage under the
        // given key.
        requestMap.put("typeid","0");
        requestMap.put("token",(String) Global.readSerializeData(RedpacketInfoActivity.this,"com_dalnoren_xiaoqu_token"));
        // No progress indicator here, because this also runs quietly each time the change button
        // is tapped.
        MyBasePresenter.getInstance(RedpacketInfoActivity.this).progressShow(false,"").addRequestParams(requestMap).
                getGuangGao(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        Map<String,Object> response = (Map<String,Object>) bean.response;
                        if (response == null)return;

                        // Each success replaces the stored ad, so the change button swaps the
                        // image, the title, the description and the link opened on click.
                        mGuangGaoMap = (Map<String,String>) response.get("info");
                        GlideApp.with(RedpacketInfoActivity.this).load(mGuangGaoMap.get("image")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(mImageGuangGao);
                        mTxtbdTitle.setText(mGuangGaoMap.get("title"));
                        mTxtBdDesc.setText(mGuangGaoMap.get("descrip"));
                    }

                    @Override
                    public void onError(String errorMsg) {}
                    @Override
                    public void onFailure(BaseDataBean bean) { }
                });
    }

    /**
     * 评论列表
     */
    public void getRedPacketCommentList(final boolean isPull) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("id", (String) mCurrRedpacketInfo.get("id"));
        // Clamps the page to at least 1, since failures and empty pages decrement it and could
        // otherwise send 0.
        if (mCurrPage < 1) {
            mCurrPage = 1;
        }
        requestMap.put("page", mCurrPage + "");
        MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(requestMap).
                getRedPacketCommentList(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        // Clearing happens only on success, so the old rows stay visible if the
                        // request fails.
                        if (isPull) {
                            mAdapter.clearList();
                        }
                        try {
                            ArrayList<Map<String, String>> response = (ArrayList<Map<String, String>>) bean.response;
                            if (response != null && response.size() > 0) {
                                // An empty adapter gets the list set, a non-empty one has the page
                                // appended.
                                if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                                    mAdapter.addList(response);
                                } else {
                                    mAdapter.setList(response);
                                }
                                // The count shown is how many comments the list holds across pages.
                                mTxtCommentNum.setText(mAdapter.getList().size() + "");
                            }else {
                                // An empty page rolls the counter back; e.g. page 3 empty returns
                                // it to 2, so the next load-more asks for page 3 again.
                                mCurrPage--;
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The list's loading state is ended on every path, including the empty and
                        // exception cases.
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onFailure(BaseDataBean bean) {
                        // A failed request rolls back the page raised by onLoadMore so it will be
                        // retried.
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }
                });
    }


    /**
     * 发表评论
     *
     * @param content
     */
    public void setComment(String content) {
        Map<String, String> requestMap = new HashMap<>();
        // The comment is attached to the fetched record's id, with type 1, together with the
        // trimmed text from the enter key handler.
        requestMap.put("id", (String) mCurrRedpacketInfo.get("id"));
        requestMap.put("content", content);
        requestMap.put("type", "1");
        MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(requestMap).
                setComment(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        // After posting, the input is emptied and page 1 is reloaded with isPull
                        // true so the list is rebuilt and shows the new comment.
                        mEditContent.setText("");
                        mCurrPage = 1;
                        getRedPacketCommentList(true);

                    }

                    @Override
                    public void onError(String errorMsg) {
                    }

                    @Override
                    public void onFailure(BaseDataBean bean) {
                    }
                });
    }

    /**
     * 点赞 踩
     *
     * @param id
     * @param type
     * @param kind 1点赞 其他为踩
     */
    public void setZanOrDislike(String id, String type, final String kind) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("id", id);
        requestMap.put("type", type);
        requestMap.put("kind", kind);
        MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(requestMap).
                setZanOrDislike(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        Map<String, String> response = (Map<String, String>) bean.response;
                        Drawable drawable = null;
                        boolean isZan = TextUtils.equals(response.get("iszan"), "1");
                        if (TextUtils.equals(kind, "1")) { // 点赞
                            // The filled b icon marks an active like when iszan is 1, otherwise
                            // the a icon is shown.
                            drawable = ContextCompat.getDrawable(RedpacketInfoActivity.this, isZan ? R.mipmap.pic_zans_icon_b : R.mipmap.pic_zans_icon_a);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mTxtZans.setCompoundDrawables(null, null, drawable, null);
                            mTxtZans.setText(response.get("zans") + "");
                        } else { // 踩
                            // The dislike view also uses iszan and zans from the response to pick
                            // its icon and its count.
                            drawable = ContextCompat.getDrawable(RedpacketInfoActivity.this, isZan ? R.mipmap.pic_cai_icon_b : R.mipmap.pic_cai_icon_a);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mTxtCai.setCompoundDrawables(null, null, drawable, null);
                            mTxtCai.setText(response.get("zans") + "");
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }

                    @Override
                    public void onFailure(BaseDataBean bean) {
                    }
                });
    }


    /**
     * Sends the same request as setZanOrDislike, but only swaps the icon on mTxtRPZan; no count is
     * shown for the ad-level like.
     */
    public void setZanOrDislikeByRedpacket(String id, String type, final String kind) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("id", id);
        requestMap.put("type", type);
        requestMap.put("kind", kind);
        MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(requestMap).
                setZanOrDislike(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        Map<String, String> response = (Map<String, String>) bean.response;
                        Drawable drawable = null;
                        boolean isZan = TextUtils.equals(response.get("iszan"), "1");
                          drawable = ContextCompat.getDrawable(RedpacketInfoActivity.this, isZan ? R.mipmap.pic_zans_icon_b : R.mipmap.pic_zans_icon_a);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mTxtRPZan.setCompoundDrawables(null, null, drawable, null);


                    }

                    @Override
                    public void onError(String errorMsg) {
                    }

                    @Override
                    public void onFailure(BaseDataBean bean) {
                    }
                });
    }

    // 计时器
    private void startCountDownTime() {
        // A white number label replaces the top bar's left view while the countdown runs, and it
        // starts showing 5.
        final TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this,R.color.white));
        textView.setTextSize(18);
        textView.setText("5");
        textView.setPadding(Global.dipTopx(this, 15),0,0,0);
        textView.setOnClickListener(this);
        mTopbar.setLeftView(textView);
        long second = 1000;
        // Seven seconds in one-second ticks; the unlock happens inside onTick, which then cancels
        // the timer so onFinish, left empty, is not reached.
        mCountDownTime = new CountDownTimer(second*7, second) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 6999ms remaining gives 6 and the label shows 5;
                // each later tick shows one less.
                int second = (int) (millisUntilFinished / 1000);
                if (second == 1) {

                    // When one whole second remains the countdown is treated as over: back is
                    // allowed and the label becomes a back arrow.
                    isCountDownFinished = true;
                    cancel();
                    ImageView imageView = new ImageView(RedpacketInfoActivity.this);
                    imageView.setImageResource(R.mipmap.pic_arrow_white_left);
                    int paddingSize = Global.dipTopx(RedpacketInfoActivity.this,10);
                    imageView.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
                    // The arrow replaces the number label, and tapping it closes the screen.
                    mTopbar.setLeftView(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

                } else {
                    textView.setText((second - 1) + "");
                }
                Log.e("日志", "倒计时" + second);
            }

            @Override
            public void onFinish() {
            }
        };
        mCountDownTime.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountDownTime != null) {mCountDownTime.cancel();}
    }

    // 倒计时结束前禁止通过返回键返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only claim mode is locked; until the countdown ends a back press shows a toast and is
        // not passed on to super, so the default back handling does not run.
        if (currAction == 0 && keyCode == KeyEvent.KEYCODE_BACK && !isCountDownFinished) {
            Global.showToast("请观看片刻！", this);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
