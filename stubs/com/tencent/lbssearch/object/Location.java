/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: a point
 * in degrees.
 */
package com.tencent.lbssearch.object;

public class Location {

    public float lat;
    public float lng;

    public Location() {
    }

    public Location(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public Location lat(float lat) {
        this.lat = lat;
        return this;
    }

    public Location lng(float lng) {
        this.lng = lng;
        return this;
    }
}
