/*
 * Shows the signed-in user's profile header and a menu of entries, each of which opens another
 * screen. onCreate styles the status bar and inflates the layout, and initView binds the views and
 * routes all their clicks to onClick. Every onResume calls getUserInfo, which replaces
 * Global.USERINFOMAP with the server response while carrying over the stored login credentials,
 * then fillUserData draws name, ID and avatar from that map. Menu entries open WebActivity with a
 * URL looked up in Global.H5Map, open TabViewWebActivity or ShareActivity, or confirm logout,
 * which clears global data, starts LoginActivity and finishes every activity held in CONTEXTLIST.
 */
package com.dalnoren.xiaoqu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.bean.TabWebUrlDataBean;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.view.TopBarView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class MiMeActivity extends BaseActivity implements View.OnClickListener {
	
	private TopBarView mTopBar;
	private RelativeLayout mRelativeUserinfo;
	// 用户头像
	private ImageView mImageAvatar;
	private TextView mTxtUsername;
	private TextView mTxtUserID;
	
	private TextView mTxtDynamic;
	private TextView mTxtMyCity;
	private TextView mTxtService;
	private TextView mTxtStrategy;
	private TextView mTxtAward;
	private TextView mTxtInvite;
	private TextView mTxtLogout;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so a white bar with dark
		// icons is set only there; older devices keep the default bar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
		// The layout must be inflated before initView, since every findViewById there would
		// otherwise return null.
		setContentView(R.layout.activity_mime);
		
		initView();
	}
	
	private void initView(){
		mTopBar = (TopBarView)findViewById(R.id.topbar_mime);
		mTopBar.setTitle("我的");
		
		mRelativeUserinfo = (RelativeLayout)findViewById(R.id.relative_mime_userinfo);
		mImageAvatar = (ImageView)findViewById(R.id.image_mime_avatar);
		mTxtUsername = (TextView)findViewById(R.id.tv_mime_username);
		mTxtUserID = (TextView)findViewById(R.id.tv_mime_id);
		
		mTxtDynamic = (TextView)findViewById(R.id.tv_mime_dynamic);
		mTxtMyCity = (TextView)findViewById(R.id.tv_mime_city);
		mTxtService = (TextView)findViewById(R.id.tv_mime_service);
		mTxtStrategy = (TextView)findViewById(R.id.tv_mime_strategy);
		mTxtAward = (TextView)findViewById(R.id.tv_mime_award);
		mTxtInvite = (TextView)findViewById(R.id.tv_mime_invite);
		mTxtLogout = (TextView)findViewById(R.id.tv_mime_logout);
		
		mRelativeUserinfo.setOnClickListener(this);
		mTxtDynamic.setOnClickListener(this);
		mTxtMyCity.setOnClickListener(this);
		mTxtService.setOnClickListener(this);
		mTxtStrategy.setOnClickListener(this);
		mTxtAward.setOnClickListener(this);
		mTxtInvite.setOnClickListener(this);
		mTxtLogout.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on each resume, not just in onCreate, refreshes the header after the user
		// returns from a page that may have changed the profile.
		getUserInfo();
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.relative_mime_userinfo:
			intoWebActivity(Global.H5Map.get("memberinfo"));
			break;
		case R.id.tv_mime_dynamic:
			// Unlike the other entries, this one does nothing at all when the map is empty or the
			// key has no URL.
			if(Global.H5Map!=null && Global.H5Map.size()>0){
				String url = Global.H5Map.get("myhongbao");
				if(!TextUtils.isEmpty(url)){
					// the query part of the url holds the tab page data as JSON
					url = url.substring(url.indexOf("?")+1);
					TabWebUrlDataBean tabWebUrlDataBean = new Gson().fromJson(url,TabWebUrlDataBean.class);
					Intent webIntent = new Intent(this,TabViewWebActivity.class);
					webIntent.putExtra("title",tabWebUrlDataBean.title);
					webIntent.putExtra("target",tabWebUrlDataBean.target);
					webIntent.putExtra("content",tabWebUrlDataBean.content);
					startActivity(webIntent);
				}
			}
			break;
		case R.id.tv_mime_city:
			intoWebActivity(Global.H5Map.get("myzhucheng"));
			break;
		case R.id.tv_mime_service:
			intoWebActivity(Global.H5Map.get("online_service"));
			break;
		case R.id.tv_mime_strategy:
			intoWebActivity(Global.H5Map.get("hunt_treasure"));
			break;
		case R.id.tv_mime_award:
			intoWebActivity(Global.H5Map.get("treasure_big_pize"));
			break;
		case R.id.tv_mime_invite:
			startActivity(new Intent(this, ShareActivity.class));
			break;
		case R.id.tv_mime_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定退出？");
			builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Global.clearAllData(MiMeActivity.this);
					Intent intent = new Intent(MiMeActivity.this, LoginActivity.class);
					startActivity(intent);
					
					// Activities are finished one by one and the list is then cleared, so it holds
					// no references to finished activities once the user is back at login.
					if (CONTEXTLIST!=null)
					{
						for(int n=0;n<CONTEXTLIST.size();n++)
						{
							((Activity)CONTEXTLIST. get(n)).finish();
						}
						CONTEXTLIST.clear();
					}
				}
			}).setNegativeButton(getResources().getString(R.string.cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
			
		default:
			break;
		}
	}
	
	private void intoWebActivity(String url){
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	private void fillUserData(){
		mTxtUsername.setText(Global.USERINFOMAP.get("nickname"));
		mTxtUserID.setText("ID：" + Global.USERINFOMAP.get("id"));
		
		GlideApp.with(this)
				.load(Global.USERINFOMAP.get("avatar"))
				.placeholder(R.mipmap.pic_default_avatar_icon)
				.error(R.mipmap.pic_default_avatar_icon).into(mImageAvatar);
	}
	
	
	public void getUserInfo(){
		final HashMap<String, String> map = new HashMap<>();

		// No request parameters are added; the empty map is still passed to the presenter before
		// the call is made.
		MyBasePresenter.getInstance(this).progressShow(false, "").addRequestParams(map).getUserInfo(new BaseListener() {

			@Override
			public void onSuccess(BaseDataBean data) {
				// keep the login credentials across the user info refresh
				String token = Global.USERINFOMAP.get("access_token");
				String openid = Global.USERINFOMAP.get("openid");
				String unionid = Global.USERINFOMAP.get("unionid");

				Global.USERINFOMAP  = (Map) data.response;
				Global.updateLoginUserInfo(MiMeActivity.this, token, openid, unionid);
				fillUserData();
			}

			@Override
			public void onFailure(BaseDataBean data) {
			}

			@Override
			public void onError(String msg) {
			}
		});
	}
	
	
}
