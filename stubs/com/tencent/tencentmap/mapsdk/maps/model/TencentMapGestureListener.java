/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): gestures on the map.
 * The stand-in's MapView reports onDown, onScroll and onUp for a drag.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public interface TencentMapGestureListener {

    boolean onDown(float x, float y);

    boolean onUp(float x, float y);

    boolean onScroll(float x, float y);

    boolean onFling(float x, float y);

    boolean onSingleTap(float x, float y);

    boolean onDoubleTap(float x, float y);

    boolean onLongPress(float x, float y);

    void onMapStable();
}
