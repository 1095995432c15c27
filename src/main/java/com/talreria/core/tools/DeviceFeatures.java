package com.talreria.core.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device offers: its screen class, and a bitmask of the features that the content
 * service may tailor content to (the "df" request parameter).
 */
public class DeviceFeatures {

    /**
     * Bit i of the mask is set when FEATURES[i] is present.
     */
    private static final String[] FEATURES = {PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_BLUETOOTH_LE};

    private final PackageManager packageManager;
    private final Context context;

    public DeviceFeatures(PackageManager packageManager, Context context) {
        this.packageManager = packageManager;
        this.context = context;
    }

    /**
     * A tablet has a smallest screen width of at least 600 dp.
     */
    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int getMask() {
        int mask = 0;
        for (int i = 0; i < FEATURES.length; i++) {
            if (packageManager.hasSystemFeature(FEATURES[i])) {
                mask |= 1 << i;
            }
        }
        return mask;
    }
}
