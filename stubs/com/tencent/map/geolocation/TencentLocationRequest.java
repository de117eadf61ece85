/*
 * Stand-in for the Tencent location SDK (a device): how often to locate. Every fix carries city,
 * city code and address, so the request level is kept only.
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

    long interval = 5000;
    private int requestLevel;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
