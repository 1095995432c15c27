/*
 * Stand-in for CameraUpdate of the Google Maps Android API (play-services-maps), whose map runs
 * only inside the Google Play services app: a camera move, applied by GoogleMap.moveCamera or
 * animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera after the move, for a map of the given size in pixels (0 before layout).
     */
    abstract CameraPosition apply(CameraPosition from, int width, int height, float density);
}
