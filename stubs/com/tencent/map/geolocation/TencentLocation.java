/*
 * Stand-in for the Tencent location SDK (a device): one fix with its place, made by
 * TencentLocationManager from the device's last known location and the Geocoder.
 */
package com.tencent.map.geolocation;

public final class TencentLocation {

    public static final int ERROR_OK = 0;

    private final double latitude;
    private final double longitude;
    private final String city;
    private final String cityCode;
    private final String address;

    TencentLocation(double latitude, double longitude, String city, String cityCode, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.cityCode = cityCode;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAddress() {
        return address;
    }
}
