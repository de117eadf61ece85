/*
 * Map-based place picker. It locates the device, centres a Tencent map there and lists up to 20
 * points of interest within 3000 m, using the city name as the search keyword. Dragging the map
 * sets handDrop. Each camera stop after that reverse-geocodes the new centre to find its city and
 * reloads the nearby list. Tapping the search box swaps the main layout for a keyword list filled
 * from Tencent suggestions, and picking a suggestion moves the map there. The confirm control
 * returns the selected nearby place and the chosen range type to the caller with result code
 * 10030.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.adapter.SearchPositionAdapter;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.MapUtilsHelp;
import com.dalnoren.xiaoqu.utils.TencentLocationUtils;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.lbssearch.object.result.SuggestionResultObject;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.util.ArrayList;
import java.util.List;

public class SearchPositionActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewKeyword;
    private MapView mMapView;
    private TencentMap mTencentMap;

    private LinearLayout mLinearMain;
    private LinearLayout mLinearTopbar;
    private RelativeLayout mRelativePosition;
    private ImageView mImageArrow;
    private EditText mEditSearch;
    private TextView mTxtConfirm;
    private TextView mTxtPositionDis;
    private TextView mTxtPositionArea;
    private TextView mTxtPositionCity;

    /**
     * Helper used for every camera move, both after locating and when a list item is picked.
     */
    private MapUtilsHelp mMapUtilsHelp;
    private TencentLocationUtils mLocationUtils;
    /**
     * mAdapter holds the nearby results under the map, and its current selection is what confirm
     * returns. mAdapterKeyword holds converted suggestion results for the keyword list.
     */
    private SearchPositionAdapter mAdapter;
    private SearchPositionAdapter mAdapterKeyword;
    /**
     * Range choice sent back as a string. The city control gives 1 (the default, and selected in
     * initView), the area control gives 0 and the distance control gives 3.
     */
    private int mCurrRangeType = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_position);
        mMapUtilsHelp = new MapUtilsHelp(this);
        mLocationUtils = new TencentLocationUtils(this);
        mAdapter = new SearchPositionAdapter(this);
        mAdapterKeyword = new SearchPositionAdapter(this);

        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the activity lifecycle to the MapView, which the Tencent map requires for its
        // rendering.
        mMapView.onStart();
    }


    /**
     * Filled in only inside the delayed resize task, and null before it first runs.
     */
    private RelativeLayout.LayoutParams lpMap = null;

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        /*设置 mapView 的 宽高状态 */
        new Handler().postDelayed(new Runnable() {
            public void run() {
                lpMap = (RelativeLayout.LayoutParams) mMapView.getLayoutParams();
                int realHeight = Global.screenHeight / 2 - mLinearTopbar.getMeasuredHeight() - mRelativePosition.getMeasuredHeight();
                lpMap.height = realHeight;
                mMapView.setLayoutParams(lpMap);
            }
        }, 300);


    }

    /**
     * True once the user has dragged the map, and only then do camera stops trigger a reload.
     * Nothing resets it after a drag except a tap on a nearby item, so later camera stops keep
     * reloading until such a tap.
     */
    private boolean handDrop = false;

    private void initView() {
        mLinearMain = findViewById(R.id.linear_search_position_main);
        mLinearTopbar = findViewById(R.id.linear_search_position_top);
        mRelativePosition = findViewById(R.id.relative_search_position_item);
        mImageArrow = findViewById(R.id.image_search_position_topleft);
        mEditSearch = findViewById(R.id.edit_search_position_topmiddle);
        mTxtConfirm = findViewById(R.id.tv_search_position_topright);
        mTxtPositionDis = findViewById(R.id.tv_search_position_item_dis);
        mTxtPositionArea = findViewById(R.id.tv_search_position_item_area);
        mTxtPositionCity = findViewById(R.id.tv_search_position_item_city);

        mRecyclerView = findViewById(R.id.recycler_search_position);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewKeyword = findViewById(R.id.recycler_search_position_keyword);
        mRecyclerViewKeyword.setLayoutManager(new LinearLayoutManager(this));
        mMapView = findViewById(R.id.map_search_position);
        mTencentMap = mMapView.getMap();
        // Rotation and tilt are turned off, so camera changes come only from panning and zooming.
        mTencentMap.getUiSettings().setRotateGesturesEnabled(false);
        mTencentMap.getUiSettings().setTiltGesturesEnabled(false);

        // The location callback centres the map on the device and loads the first nearby list,
        // using the city it reports as the keyword. The coordinates are narrowed to float because
        // getNearByData and the search Location take floats.
        mLocationUtils.setOnLoactionListener(new TencentLocationUtils.OnLocationComplete() {
            @Override
            public void onComplete(double lat, double lng, String city, String cityCode, String address) {
                mMapUtilsHelp.moveMapToLocation(mTencentMap, new LatLng(lat, lng));
                getNearByData((float) lat, (float) lng, city);
            }
        }).startLocation();

        mTencentMap.addTencentMapGestureListener(new TencentMapGestureListener() {
            @Override
            public boolean onDown(float x, float y) {
                return false;
            }

            @Override
            public boolean onUp(float x, float y) {
                return false;
            }

            @Override
            public void onMapStable() {

            }

            @Override
            public boolean onScroll(float x, float y) {
                // Any scroll gesture marks the next camera stop as user-driven.
                handDrop = true;
                return true;
            }

            @Override
            public boolean onFling(float x, float y) {
                return false;
            }

            @Override
            public boolean onSingleTap(float x, float y) {
                return false;
            }

            @Override
            public boolean onDoubleTap(float x, float y) {
                return false;
            }

            @Override
            public boolean onLongPress(float x, float y) {
                return false;
            }
        });

        mTencentMap.setOnCameraChangeListener(new TencentMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {

            }

            @Override
            public void onCameraChangeFinished(CameraPosition position) {
                // Runs only after a user drag, or after a keyword pick sets the flag. The city of
                // the new centre is needed because getNearByData searches with the city name as
                // its keyword, so the list is then reloaded around the new point within that city.
                if (handDrop) {
                    final float lat = (float) position.target.latitude;
                    final float lng = (float) position.target.longitude;

                    Geo2AddressParam param = new Geo2AddressParam().location(new Location().lat(lat).lng(lng));
                    TencentSearch search = new TencentSearch(SearchPositionActivity.this);
                    search.geo2address(param, new HttpResponseListener() {
                        @Override
                        public void onSuccess(int i, BaseObject baseObject) {
                            Geo2AddressResultObject geoResult = (Geo2AddressResultObject) baseObject;
                            // Reads the city from the reverse-geocode result. A failed
                            // reverse-geocode leaves the current list unchanged.
                            getNearByData(lat, lng, geoResult.result.ad_info.city);
                        }

                        @Override
                        public void onFailure(int i, String s, Throwable throwable) {

                        }
                    });
                }
            }
        });

        //给适配器设置项目点击事件
        mAdapter.setOnItemClickListener(new SearchPositionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Cleared before the move, so the camera stop caused by jumping to a listed place
                // does not reload the list the user is choosing from.
                handDrop = false;
                SearchResultObject.SearchResultData obj = (SearchResultObject.SearchResultData) view.getTag();
                mMapUtilsHelp.moveMapToLocation(mTencentMap, new LatLng(obj.location.lat, obj.location.lng));
            }
        });

        mAdapterKeyword.setOnItemClickListener(new SearchPositionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Set so that, once the map stops at the picked suggestion, the nearby list is
                // reloaded around it.
                handDrop = true;
                //设置主界面可见
                mLinearMain.setVisibility(View.VISIBLE);
                mRecyclerViewKeyword.setVisibility(View.GONE);
                // Clearing the text and moving focus to the top bar takes focus off the search
                // box. Its focus listener can then fire again, and hide the main layout again, the
                // next time the box is tapped.
                mEditSearch.setText("");
                mLinearTopbar.requestFocus();
                mLinearTopbar.findFocus();
                mLinearTopbar.setFocusable(true);
                mLinearTopbar.setFocusableInTouchMode(true);
                SearchResultObject.SearchResultData obj = (SearchResultObject.SearchResultData) view.getTag();
                mMapUtilsHelp.moveMapToLocation(mTencentMap, new LatLng(obj.location.lat, obj.location.lng));
            }
        });

        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is handled. The main layout comes back only when a keyword
                // result is picked.
                if (hasFocus) {
                    //设置主界面隐藏
                    mLinearMain.setVisibility(View.GONE);
                    mRecyclerViewKeyword.setVisibility(View.VISIBLE);
                }
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled and consumed (returns true). Other editor
                // actions return false, so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) mEditSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the window token of the view that currently has
                    // focus.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String str = v.getText().toString();
                    TencentSearch tencentSearch = new TencentSearch(SearchPositionActivity.this);
                    SuggestionParam params = new SuggestionParam().keyword(str);
                    tencentSearch.suggestion(params, new HttpResponseListener() {
                        @Override
                        public void onSuccess(int i, BaseObject baseObject) {
                            // Each suggestion is copied into a SearchResultData so the same
                            // adapter class can show both lists. SearchResultData is an inner
                            // class, which is why a SearchResultObject is created just to
                            // construct it. If data is null, the keyword list keeps whatever it
                            // showed before.
                            SuggestionResultObject suggestionResult = (SuggestionResultObject) baseObject;
                            if (null != suggestionResult.data) {
                                List<SuggestionResultObject.SuggestionData> list = suggestionResult.data;
                                //创建适配器集
                                List<SearchResultObject.SearchResultData> records = new ArrayList<SearchResultObject.SearchResultData>();
                                //循环创建 集
                                for (int j = 0; j < list.size(); j++) {
                                    SearchResultObject obj = new SearchResultObject();
                                    SearchResultObject.SearchResultData data = obj.new SearchResultData();
                                    data.address = list.get(j).address;
                                    data.title = list.get(j).title;
                                    data.location = list.get(j).location;
                                    records.add(data);
                                }
                                //适配器加载集数据
                                mAdapterKeyword.setList(records);
                                mRecyclerViewKeyword.setAdapter(mAdapterKeyword);
                            }
                        }

                        @Override
                        public void onFailure(int i, String s, Throwable throwable) {

                        }
                    });
                    return true;
                }
                return false;
            }
        });

        mTxtPositionCity.setSelected(true);
        mImageArrow.setOnClickListener(this);
        mTxtConfirm.setOnClickListener(this);
        mTxtPositionDis.setOnClickListener(this);
        mTxtPositionArea.setOnClickListener(this);
        mTxtPositionCity.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_search_position_topleft:
                finish();
                break;
            case R.id.tv_search_position_topright:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Sends the range type, the selected item's coordinates as floats and its address
                // in a bundle under "data". SendRedpacketActivity unpacks these same keys when it
                // sees result code 10030. Until the nearby list holds the adapter's current index
                // there is no place to return, and the tap does nothing.
                if (mAdapter.getmList() == null || mAdapter.getCurrSelectIndex() >= mAdapter.getmList().size()) break;
                bundle.putString("range", "" + mCurrRangeType);
                SearchResultObject.SearchResultData obj = mAdapter.getmList().get(mAdapter.getCurrSelectIndex());
                bundle.putFloat("lat", obj.location.lat);
                bundle.putFloat("lng", obj.location.lng);
                bundle.putString("address", obj.address);
                intent.putExtra("data", bundle);
                setResult(10030, intent);
                finish();
                break;
            case R.id.tv_search_position_item_dis:
                // Each range control selects itself and deselects the other two, so exactly one is
                // shown as selected and mCurrRangeType matches it.
                mCurrRangeType = 3;
                mTxtPositionDis.setSelected(true);
                mTxtPositionArea.setSelected(false);
                mTxtPositionCity.setSelected(false);
                break;
            case R.id.tv_search_position_item_area:
                mCurrRangeType = 0;
                mTxtPositionDis.setSelected(false);
                mTxtPositionArea.setSelected(true);
                mTxtPositionCity.setSelected(false);
                break;
            case R.id.tv_search_position_item_city:
                mCurrRangeType = 1;
                mTxtPositionDis.setSelected(false);
                mTxtPositionArea.setSelected(false);
                mTxtPositionCity.setSelected(true);
                break;
        }
    }

    /**
     * Searches within a circle of radius 3000 around the point, with the city name as the keyword.
     * It asks for 20 results ordered by the search service, limited to a fixed set of categories.
     * A null response or null data returns early, so the previous list stays on screen. Failures
     * are only logged.
     */
    private void getNearByData(float lat, float lng, String city) {
        TencentSearch tencentSearch = new TencentSearch(this);
        Location location = new Location(lat, lng);
        SearchParam.Nearby nearby_query = new SearchParam.Nearby().point(location);
        nearby_query.r(3000);
        SearchParam searchParam = new SearchParam().keyword(city)
                .page_size(20)
                .orderby(true)
                .boundary(nearby_query)
                .filter("美食", "购物", "娱乐休闲", "医疗保健", "酒店宾馆",
                        "旅游景点", "房产小区");

        tencentSearch.search(searchParam, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, BaseObject baseObject) {
                if (baseObject == null) {
                    return;
                }
                SearchResultObject result = (SearchResultObject) baseObject;
                if (result.data == null) {
                    return;
                }
                mAdapter.setList(result.data);
                // The adapter is attached again after each new list, which also covers the first
                // load, when no adapter had yet been set.
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, Throwable e) {
                Log.e("onFailure", errorMsg);
            }
        });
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
        mLocationUtils.stopLocation();
        mMapView.onDestroy();
        // My-location is switched off after the MapView has been destroyed, and only if it had
        // been turned on.
        if (mTencentMap.isMyLocationEnabled()) {
            mTencentMap.setMyLocationEnabled(false);
        }
    }
}
