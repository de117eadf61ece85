/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): a point in degrees.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public class LatLng {

    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
