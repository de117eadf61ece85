/*
 * Shows the user's balance and a map of nearby red packets around the device's position, and runs
 * the flows that open them. A location result from TencentLocationUtils is written into Global
 * (coordinates, address, area code), then fetchNearbyRedpacket sends it to the server and rebuilds
 * the markers in mAllMarkerList. Each marker carries its server map as a tag, so openDialog can
 * read the packet's id and isencrypt; encrypted packets pass through showInputPwdDialog and
 * checkoutPwd before RedpacketInfoActivity opens. A second after the view is created the notice is
 * fetched, and 700 ms after it is shown an unbound user is pushed into authAlipay, whose
 * background result returns through mHandler to fetchAlipayAuthInfo.
 */
package com.dalnoren.xiaoqu.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.activity.JiFenActivity;
import com.dalnoren.xiaoqu.activity.MiMeActivity;
import com.dalnoren.xiaoqu.activity.RedpacketInfoActivity;
import com.dalnoren.xiaoqu.activity.SendRedpacketActivity;
import com.dalnoren.xiaoqu.activity.TabViewWebActivity;
import com.dalnoren.xiaoqu.activity.WebActivity;
import com.dalnoren.xiaoqu.alipay.OrderInfoUtil2_0;
import com.dalnoren.xiaoqu.alipay.SignUtils;
import com.dalnoren.xiaoqu.bean.TabWebUrlDataBean;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.utils.GlideCircleTransform;
import com.dalnoren.xiaoqu.utils.MapUtilsHelp;
import com.dalnoren.xiaoqu.utils.RequestPermissionUtils;
import com.dalnoren.xiaoqu.utils.TencentLocationUtils;
import com.dalnoren.xiaoqu.view.DialPadView;
import com.google.gson.Gson;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener so that one switch in onClick handles the six buttons that
 * initView registers: send, update, avatar, my packets, message and fenhong.
 */
public class RedpacketFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; initView looks up every child through it, so it must be set
     * before initView runs.
     */
    private View mView;
    private TextView mTxtTotalBalance, mTxtMessage, mTxtCityNickname, mTxtCityAddress;
    private ImageView mImageSendRedpacket, mImageUpdate, mImageAvatar, mImageMyRedpacket, mImageCityAvatar, mImageFenhong;
    /**
     * mRelativeMenu is resized to a quarter of the screen height in initView, and
     * mRelativeCityInfo is shown only when a fetch returns a non-empty cinfo map.
     */
    private RelativeLayout mRelativeRoot, mRelativeCityInfo, mRelativeMenu;
    // 地图
    private MapView mMapView;
    /**
     * Taken from mMapView in initView; the circle, the position marker, the red packet markers and
     * the marker click listener are all added to this map.
     */
    private TencentMap mTencentMap;
    private MapUtilsHelp mMapUtilsHelp;
    /**
     * Created in onCreateView before initView, because initView registers its listener and starts
     * location on it; it is stopped in onDestroy.
     */
    private TencentLocationUtils mLocationUtils;
    private CountDownTimer timer;

    private final String SHARE_TAG = "shareTag";
    /**
     * Holds only the red packet markers, not the own-position marker, so clearing this list at the
     * start of each successful fetch removes old packets while the position marker stays on the
     * map.
     */
    private ArrayList<Marker> mAllMarkerList = new ArrayList<>();
    /**
     * Time of the last accepted password entry. With FAST_CLICK_DELAY_TIME, an entry 300 ms after
     * one accepted at t=1000 (t=1300) is dropped, while one at t=1600 is accepted.
     */
    private long lastClickTime = 0;
    private static final int FAST_CLICK_DELAY_TIME = 500;  // 快速点击间隔


    public RedpacketFragment() {
    }

    public static RedpacketFragment newInstance() {
        return new RedpacketFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_redpacket, container, false);
        // Both helpers are built from the host activity before initView, which uses them at once.
        mLocationUtils = new TencentLocationUtils(getActivity());
        mMapUtilsHelp = new MapUtilsHelp(getActivity());

        initView();
        // 获取通知
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asked only while the fragment is still attached to its screen.
                if (getActivity() != null) {getNoticeInfo();}
            }
        }, 1000);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView needs each lifecycle call forwarded; onStart, onResume, onPause, onStop and
        // onDestroy all pass theirs on to mMapView.
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        // 获取所有周围红包
        if (Global.LATLNG != null) {
            fetchNearbyRedpacket();
        }
        // 获取个人信息
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserInfo();
            }
        }, 50);

        // Asks for fine and coarse location on each resume.
        requestPermission();
    }

    private void initView() {
        mMapView = (MapView) mView.findViewById(R.id.frag_redpacket_map);
        mRelativeRoot = (RelativeLayout) mView.findViewById(R.id.relative_redpacket_root);
        mRelativeCityInfo = (RelativeLayout) mView.findViewById(R.id.relative_redpacket_city_info);
        mRelativeMenu = (RelativeLayout) mView.findViewById(R.id.relative_redpacket_bottom_menu_bg);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mRelativeMenu.getLayoutParams();
        // The bottom menu is a quarter of the screen height; on a 1920 px tall screen it is 480 px
        // high.
        relativeParams.height = Global.screenHeight / 4;
        mRelativeMenu.setLayoutParams(relativeParams);
        mTxtTotalBalance = (TextView) mView.findViewById(R.id.tv_redpacket_topbar_balance);
        mImageCityAvatar = (ImageView) mView.findViewById(R.id.image_redpacket_city_info_avatar);
        mImageFenhong = (ImageView) mView.findViewById(R.id.image_map_fenhong);
        mImageSendRedpacket = (ImageView) mView.findViewById(R.id.image_redpacket_send);
        RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams) mImageSendRedpacket.getLayoutParams();
        // The send button is a third of the screen width tall; on a 1080 px wide screen it is 360
        // px.
        sendParams.height = Global.screenWidth / 3;
        mImageSendRedpacket.setLayoutParams(sendParams);

        mImageUpdate = (ImageView) mView.findViewById(R.id.image_redpacket_update);
        mImageAvatar = (ImageView) mView.findViewById(R.id.image_redpacket_topbar_avatar);
        mTxtMessage = (TextView) mView.findViewById(R.id.tv_redpacket_topbar_message);
        mImageMyRedpacket = (ImageView) mView.findViewById(R.id.image_redpacket_my);
        mTxtCityNickname = (TextView) mView.findViewById(R.id.tv_redpacket_city_info_name);
        mTxtCityAddress = (TextView) mView.findViewById(R.id.tv_redpacket_city_info_address);

        mTencentMap = mMapView.getMap();
        // Each location result overwrites the shared globals, recentres the map, draws the radius
        // circle and the position marker, and then refetches packets for the new place.
        mLocationUtils.setOnLoactionListener(new TencentLocationUtils.OnLocationComplete() {
            @Override
            public void onComplete(double latitude, double longitude, String name, String cityAdcode, String address) {
                try {
                    Log.e("location", latitude + "--" + longitude + "--" + cityAdcode + "--" + address);
                    Global.LATLNG = new LatLng(latitude, longitude);
                    Global.locationAddress = address;
                    Global.locationCityAdcode = cityAdcode;

                    mMapUtilsHelp.moveMapToLocation(mTencentMap, Global.LATLNG);
                    // 以用户信息中 distance 的一半为半径，在当前位置画圈
                    int distance = Integer.parseInt(Global.USERINFOMAP.get("distance"));
                    mTencentMap.addCircle(mMapUtilsHelp.getCircle(Global.LATLNG, distance / 2));
                    mTencentMap.addMarker(mMapUtilsHelp.getMarker(Global.LATLNG)).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.pic_map_my_position));

                    // 获取所有周围红包
                    fetchNearbyRedpacket();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).startLocation();

        // First shows the cached balance; getUserInfo replaces it once the server answers.
        mTxtTotalBalance.setText("￥" + Global.USERINFOMAP.get("total_amount"));
        mImageSendRedpacket.setOnClickListener(this);
        mImageUpdate.setOnClickListener(this);
        mImageAvatar.setOnClickListener(this);
        mImageMyRedpacket.setOnClickListener(this);
        mTxtMessage.setOnClickListener(this);
        mImageFenhong.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates stop before the map is destroyed, so no later callback draws on a
        // destroyed map.
        mLocationUtils.stopLocation();
        mMapView.onDestroy();
        if (mTencentMap.isMyLocationEnabled()) {
            mTencentMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        int ViewId = view.getId();
        switch (ViewId) {
            case R.id.tv_redpacket_topbar_message:
                // Opens the big_pize page only when H5Map is loaded and non-empty; otherwise the
                // tap does nothing.
                if (Global.H5Map != null && Global.H5Map.size() > 0) {
                    String big_pize = Global.H5Map.get("big_pize");
                    Intent intent1 = new Intent(getActivity(), WebActivity.class);
                    intent1.putExtra("url", big_pize);
                    startActivity(intent1);
                }
                break;

            case R.id.image_redpacket_send:
                startActivity(new Intent(getActivity(), SendRedpacketActivity.class));
                break;

            case R.id.image_redpacket_update:
                // Recentres on the last known position, then refetches packets only if a position
                // exists.
                mMapUtilsHelp.moveMapToLocation(mTencentMap, Global.LATLNG);
                if (Global.LATLNG != null) {
                    fetchNearbyRedpacket();
                }

                break;

            case R.id.image_redpacket_topbar_avatar:
                startActivity(new Intent(getActivity(), MiMeActivity.class));
                break;

            case R.id.image_redpacket_my:
                if (Global.H5Map != null && Global.H5Map.size() > 0) {
                    // 我的红包
                    String myhongbao = Global.H5Map.get("myhongbao");
                    if (!TextUtils.isEmpty(myhongbao)) {
                        // Keeps everything after the first '?' and parses it as JSON. For
                        // "page?{"title":"a"}" the parser gets {"title":"a"}; with no '?', indexOf
                        // gives -1 and the whole string is parsed.
                        String substr = myhongbao.substring(myhongbao.indexOf("?") + 1);
                        TabWebUrlDataBean tabWebUrlDataBean = new Gson().fromJson(substr, TabWebUrlDataBean.class);
                        Intent intent1 = new Intent(getActivity(), TabViewWebActivity.class);
                        intent1.putExtra("title", tabWebUrlDataBean.title);
                        intent1.putExtra("target", tabWebUrlDataBean.target);
                        intent1.putExtra("content", tabWebUrlDataBean.content);
                        startActivity(intent1);

                    }
                }
                break;

            case R.id.image_map_fenhong:
                startActivity(new Intent(getActivity(), JiFenActivity.class));
                break;
        }
    }

    /**
     * Requires Global.LATLNG to be set, since it reads its latitude and longitude directly; the
     * area code from the last location result goes with them. No progress dialog is shown.
     */
    public void fetchNearbyRedpacket() {
        HashMap<String, String> map = new HashMap<>();
        // Concatenating with "" turns each double into its decimal string for the request map.
        map.put("lat", Global.LATLNG.latitude + "");
        map.put("lng", Global.LATLNG.longitude + "");
        map.put("area_code", Global.locationCityAdcode);
        MyBasePresenter.getInstance(getActivity()).progressShow(false, "").addRequestParams(map).
                fetchNearbyRedpacket(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean bean) {
                        // 清空原有小红包Marker
                        if (mAllMarkerList != null) {
                            for (int i = 0; i < mAllMarkerList.size(); i++) {
                                mAllMarkerList.get(i).remove();
                            }
                            mAllMarkerList.clear();
                        }
                        // A list-shaped reply leaves the map empty, because the markers were
                        // already cleared above.
                        if (bean.response instanceof ArrayList) {
                            // 列表形式的返回不作处理
                        } else {
                            Map responseMap = (Map) bean.response;
                            if (responseMap != null) {
                                ArrayList<Map<String, String>> normal = (ArrayList<Map<String, String>>) responseMap.get("normal");
                                ArrayList<Map<String, String>> encrypt = (ArrayList<Map<String, String>>) responseMap.get("encrypt");
                                String next_hb = (String) responseMap.get("next_hb");

                                // Normal packets come first, then encrypted ones; either list may
                                // be missing or empty.
                                ArrayList<Map<String, String>> hongbaolist = new ArrayList<>();
                                if (normal != null && normal.size() > 0) {
                                    hongbaolist.addAll(normal);
                                }
                                if (encrypt != null && encrypt.size() > 0) {
                                    hongbaolist.addAll(encrypt);
                                }

                                if (hongbaolist != null && hongbaolist.size() > 0) {
                                    for (int i = 0; i < hongbaolist.size(); i++) {
                                        // 添加小红包Marker
                                        LatLng latLng = new LatLng(Double.parseDouble(hongbaolist.get(i).get("lat")), Double.parseDouble(hongbaolist.get(i).get("lng")));
                                        Marker marker = mTencentMap.addMarker(mMapUtilsHelp.getMarker(latLng));
                                        mAllMarkerList.add(marker);
                                        // Only the exact string "1" gets the password icon; any
                                        // other value, null included, gets the normal icon.
                                        if (TextUtils.equals(hongbaolist.get(i).get("isencrypt"), "1")) {
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.pic_redpacket_pwd_icon));
                                        } else {
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.pic_redpacket_nomal_icon));
                                        }
                                        // The whole server map is stored on the marker, and
                                        // openDialog later reads title, isencrypt and id back from
                                        // it.
                                        marker.setTag(hongbaolist.get(i));
                                    }

                                    // 点击打开红包
                                    mTencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker) {
                                            openDialog(marker);
                                            return false;
                                        }
                                    });
                                }

                                // 获取地域图标等信息
                                if (responseMap.get("cinfo") instanceof Map) {
                                    final Map<String, String> cityInfo = (Map<String, String>) responseMap.get("cinfo");
                                    if (cityInfo != null && cityInfo.size() > 0) {
                                        mRelativeCityInfo.setVisibility(View.VISIBLE);
                                        GlideApp.with(getActivity()).load(cityInfo.get("avatar")).placeholder(R.mipmap.pic_default_small_icon).error(R.mipmap.pic_default_small_icon).
                                                transform(new GlideCircleTransform(getActivity())).into(mImageCityAvatar);
                                        mTxtCityNickname.setText(cityInfo.get("nickname"));
                                        mTxtCityAddress.setText(cityInfo.get("areaname"));
                                        mRelativeCityInfo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(getActivity(), WebActivity.class);
                                                intent.putExtra("url", cityInfo.get("url"));
                                                startActivity(intent);
                                            }
                                        });

                                    } else {
                                        mRelativeCityInfo.setVisibility(View.GONE);
                                    }
                                } else {
                                    mRelativeCityInfo.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // Errors and failures are ignored here, so the previous markers and city panel
                    // stay as they were.
                    @Override
                    public void onError (String error){
                    }

                    @Override
                    public void onFailure (BaseDataBean bean){
                    }
                }) ;
    }

        /**
         * 打开小红包对话框
         *
         * @param marker
         */
        private void openDialog (Marker marker){
                                            final Map<String, String> maps = (Map<String, String>) marker.getTag();
        final String nickname = maps.get("nickname");
        final String avatar = maps.get("avatar");
        final String title = maps.get("title");
        // 0无密码、1加密
        final String isencrypt = maps.get("isencrypt");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_open_redpacket_info, null);
        final TextView txt_title = (TextView) view.findViewById(R.id.tv_open_redpacket_title);
        txt_title.setText(title);
        ImageView image_top_bg = (ImageView) view.findViewById(R.id.image_open_redpacket_top_bg);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_top_bg.getLayoutParams();

        // An encrypted packet keeps this dialog open and passes it to the password pad, so
        // checkoutPwd can dismiss it after a correct password; an open packet closes it and goes
        // straight to the details screen with action 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        image_top_bg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // 是否加密
        if (TextUtils.equals(isencrypt, "1")) {
        showInputPwdDialog(dialog, maps.get("id"));
        } else {
        // 跳转红包详情页面
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), RedpacketInfoActivity.class);
        intent.putExtra("redpacket_id", maps.get("id"));
        intent.putExtra("action", 0);
        startActivity(intent);
        }
        }
        });
        }

        /**
         * contentMap must be non-null because its content is read at once; the dialog spans the
         * full screen width and two thirds of its height, so a 1080x1920 screen gives 1080x1280.
         */
        private void openNoticeDialog(Map<String, String> contentMap) {

                                                final String content = contentMap.get("content");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_open_notice_dialog, null);
        RelativeLayout relativeNotice = (RelativeLayout) view.findViewById(R.id.relative_open_notice_dialog_main);
        TextView txtNotice = (TextView) view.findViewById(R.id.tv_open_notice_dialog_content);
        TextView txtClose = (TextView) view.findViewById(R.id.tv_open_notice_dialog_close);

        txtNotice.setText(content);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Global.screenWidth, Global.screenHeight * 2 / 3);
        relativeNotice.setLayoutParams(layoutParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        txtClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        dialog.dismiss();
        }
        });
        }

        /**
         * Shows the password pad over the still-open red packet dialog; cancelling closes only the
         * pad, so the user can tap the packet again.
         */
        private void showInputPwdDialog(final AlertDialog redPacketDialog, final String id) {
        final DialPadView dialPadView = new DialPadView(getActivity(), 4, false);
        AlertDialog.Builder iccBuilder = new AlertDialog.Builder(getActivity());
        iccBuilder.setView(dialPadView);
        iccBuilder.setCancelable(true);
        final AlertDialog dialog = iccBuilder.create();
        dialog.show();

        // A finished entry within FAST_CLICK_DELAY_TIME of the previous accepted one is dropped;
        // otherwise the pad closes and the password goes to checkoutPwd together with the red
        // packet dialog.
        dialPadView.setOnInputFinishedListener(new DialPadView.OnInputFinishedListener() {
        @Override
        public void inputFinished(String psw) {
        if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME) {
        return ;
        }
        lastClickTime = System.currentTimeMillis();
        dialog.dismiss();
        checkoutPwd(id, psw, redPacketDialog);

        }

        @Override
        public void onCancel() {
        dialog.dismiss();
        }
        });
        }

        /*
     *  校验红包密码
     */
        public void checkoutPwd(final String id, String psw, final AlertDialog dialog) {
                                            HashMap<String, String> map = new HashMap<>();
        map.put("id", id);
        if (!TextUtils.isEmpty(psw)) {
        map.put("password", psw);
        }

        MyBasePresenter.getInstance(getActivity()).progressShow(false, "").addRequestParams(map).
        checkoutPwd(new BaseListener() {
        @Override
        public void onSuccess(BaseDataBean bean) {
        // 密码正确，跳转到红包详情页面
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), RedpacketInfoActivity.class);
        intent.putExtra("redpacket_id", id);
        intent.putExtra("action", 0);
        startActivity(intent);
        }

        @Override
        public void onError(String error) {

        }
        @Override
        public void onFailure(BaseDataBean bean) {

        }
        });
        }

        // 获取用户信息（总金额）
        public void getUserInfo() {
                                            HashMap<String, String> map = new HashMap<>();

        MyBasePresenter.getInstance(getActivity()).progressShow(false, "").addRequestParams(map).
        getUserInfo(new BaseListener() {
        @Override
        public void onSuccess(BaseDataBean bean) {
        // The three login values are read before Global.USERINFOMAP is replaced by the response,
        // then handed to updateLoginUserInfo so they are stored with the new map.
        String access_token = Global.USERINFOMAP.get("access_token");
        String openid = Global.USERINFOMAP.get("openid");
        String unionid = Global.USERINFOMAP.get("unionid");
        Global.USERINFOMAP = (Map<String, String>) bean.response;
        Global.updateLoginUserInfo(getActivity(), access_token, openid, unionid);

        mTxtTotalBalance.setText("￥" + Global.USERINFOMAP.get("total_amount"));

        }

        @Override
        public void onError(String error) {

        }
        @Override
        public void onFailure(BaseDataBean bean) {

        }
        });
        }

        // 获取公告信息
        public void getNoticeInfo() {
                                            HashMap<String, String> map = new HashMap<>();

        MyBasePresenter.getInstance(getActivity()).progressShow(false, "").addRequestParams(map).
        getNoticeInfo(new BaseListener() {
        @Override
        public void onSuccess(BaseDataBean bean) {
        Map<String, String> responseMap = (Map<String, String>) bean.response;
        openNoticeDialog(responseMap);

        // 校验用户是否绑定支付宝
        new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
        if (Global.USERINFOMAP.get("alipay_accredit").equals("0")) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setMessage("请绑定支付宝");
        // Confirm starts the authorization; cancel finishes the host activity and shows a toast.
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        authAlipay();

        }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
        Global.showToast("支付宝授权失败，请关闭重试！", getActivity());
        }
        });

        AlertDialog dialog = builder.create();
        // Both calls are needed so neither the back key nor an outside tap can close the prompt;
        // the user has to choose one of the two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        }
        }
        }, 700);

        }

        @Override
        public void onError(String error) {

        }
        @Override
        public void onFailure(BaseDataBean bean) {

        }
        });
        }

        // 支付宝授权
        public void authAlipay() {
                                            // 调用支付宝SDK授权
        new Thread() {
        @Override
        public void run() {
        super.run();
        // 对授权参数签名
        String authInfo = OrderInfoUtil2_0.buildOrderParam(OrderInfoUtil2_0.buildAuthInfoMap());
        String authsign = SignUtils.sign(authInfo,
        "YOUR_RSA_PRIVATE_KEY", true);
        String urlsign = "";
        try {
        urlsign = URLEncoder.encode(authsign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        }
        String orderstr = authInfo + "&sign=" + urlsign;
        AuthTask authTask = new AuthTask(getActivity());
        Map<String, String> result = authTask.authV2(orderstr, true);
        Message msg = new Message();
        msg.obj = result;
        mHandler.sendMessage(msg);
        }
        }.start();
        }

        // 调用我方后台接口客户端发送支付宝返回的码
        public void fetchAlipayAuthInfo(String code) {
                                            HashMap<String, String> map = new HashMap<>();
        map.put("auth_code", code);

        MyBasePresenter.getInstance(getActivity()).progressShow(true, "正在授权，请稍等...").addRequestParams(map).
        fetchAlipayAuthInfo(new BaseListener() {
        @Override
        public void onSuccess(BaseDataBean bean) {

        }

        @Override
        public void onError(String error) {
        // 请求出错，提示重新绑定支付宝
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setMessage("请绑定支付宝");
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        authAlipay();
        }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
        Global.showToast("支付宝授权失败，请重试！", getActivity());
        }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        }

        @Override
        public void onFailure(BaseDataBean bean) {
        // 授权失败，提示重新绑定支付宝
        if (bean.code == 400) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setMessage("请绑定支付宝");
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        authAlipay();
        }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
        Global.showToast("支付宝授权失败，请重试！", getActivity());
        }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        }
        }
        });
        }


        /**
        支付宝授权结果
         */
        Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Map<String, String> authResult = (Map<String, String>) msg.obj;
        if (authResult != null) {
        String resultStatus = authResult.get("resultStatus");
        if (resultStatus.equals("9000")) {
        // 判断resultStatus为9000则代表请求调用成功,可以去后台获取信息
        String resultInfo = authResult.get("result");//同步返回需要验证的信息
        if (!TextUtils.isEmpty(resultInfo)) {
        // Takes the first pair that contains auth_code and keeps the text after its first '='. For
        // "success=true&auth_code=abc&user_id=1" the code sent is "abc"; if no pair matches,
        // nothing is sent.
        String[] strs = resultInfo.split("&");

        if (strs != null && strs.length > 0) {
        for (int i = 0; i < strs.length; i ++) {
        final String str = strs[i];
        if (str.contains("auth_code")) {
        final String code = strs[i].split("=")[1];
        fetchAlipayAuthInfo(code);
        break;
        }
        }
        }
        }
        } else {
        // 授权失败后，弹出提示框让用户重新授权
        new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setMessage("请绑定支付宝");
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        authAlipay();

        }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
        Global.showToast("支付宝授权失败，请关闭重试！", getActivity());
        }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Global.showToast("支付宝授权失败，请重试！", getActivity());
        }
        }, 700);

        }
        }
        }
        };

        /**
     * 权限申请
     */

        private void requestPermission () {
                                            new RequestPermissionUtils(getActivity()).aleraPermission(Manifest.permission.ACCESS_FINE_LOCATION, 10004);
        new RequestPermissionUtils(getActivity()).aleraPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 10005);
        }

        }
