/*
 * Starts Adjust only when it is given a usable app token. init rejects a blank token, builds a
 * config for the sandbox or production environment depending on whether the build is debuggable,
 * and stops if the SDK reports the config invalid. Otherwise it starts Adjust and registers
 * app-wide activity callbacks that pass every resume and pause to the SDK. It marks the service
 * initialized only after all of that.
 */
package com.talreria.core.ext;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * Starts Adjust attribution tracking with the app token and reports activity resumes and pauses
 * to it. An empty or invalid token leaves Adjust off, and events are then not tracked.
 */
public class AdjustService {
    private static final String TAG = AdjustService.class.getSimpleName();

    /**
     * Set only at the end of a successful init and left false after every early return.
     */
    private static boolean initialized = false;

    public static void init(Context context, String appToken) {
        // A null, empty or whitespace-only token, such as "  ", returns before anything is
        // created.
        if (appToken == null || appToken.trim().equals("")) {
            Log.i(TAG, "No Adjust app token, Adjust stays off.");
            return;
        }
        // A debuggable build reports to Adjust's sandbox.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The token is trimmed here as well, so surrounding whitespace never reaches the SDK.
        AdjustConfig config = new AdjustConfig(context, appToken.trim(),
                debuggable ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        // The SDK's own validity check runs before onCreate, so an invalid config never starts
        // tracking or registers the callbacks.
        if (!config.isValid()) {
            Log.w(TAG, "Invalid Adjust app token, Adjust stays off.");
            return;
        }
        Adjust.onCreate(config);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resumes and pauses from every activity of the application reach Adjust, which
                // uses them for session tracking.
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            // The remaining lifecycle events are left empty because only resume and pause are
            // passed to Adjust.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // This runs last, so isInitialized returns true only once both the SDK and the callbacks
        // are in place.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
