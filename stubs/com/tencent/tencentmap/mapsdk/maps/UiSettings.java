/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): the gesture switches.
 * The stand-in's map only pans (drag) and zooms (camera moves), so rotate and tilt are kept only.
 */
package com.tencent.tencentmap.mapsdk.maps;

public final class UiSettings {

    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
