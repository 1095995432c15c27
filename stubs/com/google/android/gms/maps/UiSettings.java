/*
 * Stand-in for UiSettings of the Google Maps Android API (play-services-maps), whose map runs only
 * inside the Google Play services app: the map's controls and gestures; each setting is logged.
 */
package com.google.android.gms.maps;

import android.util.Log;

public final class UiSettings {
    private static final String TAG = "GoogleMap";

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        Log.d(TAG, "zoom controls " + enabled);
    }

    public void setAllGesturesEnabled(boolean enabled) {
        Log.d(TAG, "all gestures " + enabled);
    }

    public void setMapToolbarEnabled(boolean enabled) {
        Log.d(TAG, "map toolbar " + enabled);
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        Log.d(TAG, "my-location button " + enabled);
    }

    public void setCompassEnabled(boolean enabled) {
        Log.d(TAG, "compass " + enabled);
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        Log.d(TAG, "indoor level picker " + enabled);
    }
}
