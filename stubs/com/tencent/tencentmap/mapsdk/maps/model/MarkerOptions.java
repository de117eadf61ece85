/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): where a new marker sits.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public class MarkerOptions {

    final LatLng position;

    public MarkerOptions(LatLng position) {
        this.position = position;
    }
}
