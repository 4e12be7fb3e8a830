package com.google.android.gms.maps.model;

/**
 * Plain stand-in for play-services-maps' LatLng (not served by Maven Central): a point in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
