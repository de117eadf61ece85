/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): a camera move, made by
 * CameraUpdateFactory and handed to TencentMap.animateCamera.
 */
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
