/*
 * Stand-in for BitmapDescriptor of the Google Maps Android API (play-services-maps), whose map
 * runs only inside the Google Play services app: a marker icon, here the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
