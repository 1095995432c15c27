/*
 * Stand-in for CameraPosition of the Google Maps Android API (play-services-maps), whose map runs
 * only inside the Google Play services app: where the camera looks and at which zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "camera: " + target + " zoom " + zoom;
    }
}
