/*
 * Stand-in for the Tencent location SDK (a device): receives fixes on the main thread. The
 * stand-in sends no status updates.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {

    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
