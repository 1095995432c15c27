/*
 * Stand-in for MapView of the Google Maps Android API (play-services-maps), whose map runs only
 * inside the Google Play services app: a view that draws no map; its lifecycle calls are logged,
 * and getMapAsync calls back on the main thread with its GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String TAG = "MapView";
    private static final String CAMERA_STATE = "MapView.camera";

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates the map, back at the camera that onSaveInstanceState kept, if any.
     */
    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_STATE);
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
        Log.d(TAG, "onCreate");
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            throw new IllegalStateException("MapView.onCreate was not called");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(CAMERA_STATE, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
