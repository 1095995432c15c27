/*
 * Stand-in for OnMapReadyCallback of the Google Maps Android API (play-services-maps), whose map
 * runs only inside the Google Play services app: told when the map of MapView.getMapAsync is
 * ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
