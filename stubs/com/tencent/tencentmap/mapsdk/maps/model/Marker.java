/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): a marker is the
 * clickable ImageView the MapView holds for it, showing its icon. The tag (setTag/getTag) is the
 * view's own. The MapView places it by its position; remove() takes it off the map.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Marker extends ImageView {

    private final LatLng position;

    /** Made by TencentMap.addMarker. */
    public Marker(Context context, MarkerOptions options) {
        super(context);
        this.position = options.position;
    }

    /** Read by the MapView to place the marker. */
    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        setImageBitmap(icon.getBitmap(getResources()));
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
