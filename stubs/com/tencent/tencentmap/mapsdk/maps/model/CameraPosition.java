/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): where the camera looks.
 * The target may be null (the map then keeps its current target). Tilt and bearing are taken but
 * not kept: the stand-in draws a flat, north-up map.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public class CameraPosition {

    public LatLng target;
    /** Read by the stand-in's MapView to scale the projection. */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
    }
}
