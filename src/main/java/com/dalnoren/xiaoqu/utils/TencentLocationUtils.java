/*
 * Gets one location fix from the Tencent location SDK and hands it to a listener supplied by the
 * caller. startLocation registers this object for updates every 2000 ms. The first successful,
 * non-null fix is passed on through onComplete, and then stopLocation unregisters and clears the
 * manager, the request and the context. Failed updates are only logged, so updates keep arriving
 * until a fix comes in or stopLocation is called.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class TencentLocationUtils implements TencentLocationListener {

    private TencentLocationManager mLocationManager;
    private TencentLocationRequest mLocationRequest;


    private Context mContext;
    public TencentLocationUtils(Context context) {
        this.mContext = context;

        /* 定位管理器的获取 */
        mLocationManager = TencentLocationManager.getInstance(context);

        /* 构建定位请求参数 */
        mLocationRequest = TencentLocationRequest.create();
        mLocationRequest
                .setInterval(2000)
                .setRequestLevel(3);

    }
    public void startLocation() {
        mLocationManager.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {

        if (error == TencentLocation.ERROR_OK) {

            if (location != null) {

                double latitude   = location.getLatitude();
                double longitude = location.getLongitude();
                String city = location.getCity();
                String citycode = location.getCityCode();
                String address =location.getAddress();

                onComplete(latitude,longitude, city,citycode,address);

                // Stopping right after the first delivery is what limits the listener to one call
                // per start.
                stopLocation();
            }
        } else {
            Log.e("maplocation", "failure ---- reason:" + reason+ "  error:" + error);
        }

    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    /** 定位回调接口  **/
    public interface OnLocationComplete{
        void onComplete(double latitude, double longitude, String city, String cityCode, String address);
    }
    private OnLocationComplete onlocationcomplete;
    /**
     * Set the listener before calling startLocation. A fix that arrives with no listener set is
     * dropped, and updates still stop.
     */
    public TencentLocationUtils setOnLoactionListener(OnLocationComplete complete){
        onlocationcomplete = complete;
        return this;
    }


    /**
     * The null check makes repeated calls harmless. After the first call the manager is cleared,
     * so startLocation must not be called again on this instance.
     */
    public void stopLocation(){

        /* 移除监听，请在页面退出，不需要定位服务的时候执行 */
        if (mLocationManager == null) {
            return;
        }
        mLocationManager.removeUpdates(this);
        mContext = null;
        mLocationManager = null;
        mLocationRequest = null;

    }


    private void onComplete(double latitude, double longitude,  String city,String cityCode,String address){

        if(onlocationcomplete != null){

            onlocationcomplete.onComplete(latitude,longitude,city,cityCode,address);
        }

    }


}
