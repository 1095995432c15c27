/*
 * Stand-in for Fabric of the Fabric SDK (not served by any registry). with() records the kits
 * it is given and logs them; no crash report or other data is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        singleton.kits.addAll(Arrays.asList(kits));
        Log.d(TAG, "started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
        return singleton;
    }
}
