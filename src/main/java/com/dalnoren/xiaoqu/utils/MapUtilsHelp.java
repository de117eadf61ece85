/*
 * Helpers for the Tencent map SDK that animate the camera to a point and build circle and marker
 * options for it. They also compute a latitude lying south of a radius plus a fixed 100 m margin.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.util.Log;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

public class MapUtilsHelp {

    private Context mContext;
    public MapUtilsHelp(Context context) {
        mContext = context;
    }

    //地图移动到设置位置
    public void moveMapToLocation(TencentMap tencentMap,LatLng latLng){
        // Zoom level 15.6 with zero tilt and zero bearing; animateCamera moves the view smoothly
        // rather than jumping.
        CameraPosition position=new CameraPosition(latLng,15.6f,0,0);
        tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public CircleOptions getCircle(LatLng latLng,int radius){
        CircleOptions circleOptions = new CircleOptions();
        // Fill and stroke are black ARGB colors with low alpha, so the map stays visible through
        // the circle.
        circleOptions.center(latLng)
                .radius(radius)
                .fillColor(0x0b000000)
                .strokeColor(0x30000000)
                .strokeWidth(1);
        return circleOptions;
    }

    public MarkerOptions getMarker(LatLng latLng){

        MarkerOptions markerOptions = new MarkerOptions(latLng);
        return markerOptions;
    }

    //半径(米)加偏移后换算成纬度差，返回减去该差值后的纬度
    public static double getShareMarkerLat(double latitude,double radius){
        double offset = 100d;
        double metersPerDegree = 111000d;
        radius += offset;
        // For example, a radius of 500 becomes 600 m, and 600 / 111000 ≈ 0.0054 degrees, so a
        // latitude of 30.0 returns about 29.9946.
        double latDelta = (radius/ metersPerDegree);
        Log.e("日志", " %%%%"+latitude+" **:"+latDelta);
        return latitude - latDelta;
    }
}
