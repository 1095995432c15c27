package com.talreria.core.ble.utils;

import android.util.Log;

/**
 * Finds the beacon services of the optional BLE library by name, so that the app builds and runs
 * without it.
 */
public class BLELibWrapper {

    private static final String TAG = "BLELibWrapper";
    private static final String BLE_LIB_PACKAGE = "com.talreria.core.ble.";

    /**
     * The service class with this simple name, or null when the BLE library is absent.
     */
    public static Class<?> getClass(String simpleName) {
        try {
            return Class.forName(BLE_LIB_PACKAGE + simpleName);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "BLE library class not found: " + simpleName);
            return null;
        }
    }
}
