/*
 * Stand-in for GCMRegistrar of the Google Cloud Messaging client library, which no registry
 * serves and whose push service can't be had. A registration hands the app's
 * <package>.GCMIntentService a new registration id, as the push service would; nothing is sent.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * The stand-in push service runs inside the app, so every device has what it needs.
     */
    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice: the push stand-in needs nothing from the device");
    }

    /**
     * Throws IllegalStateException when the manifest does not declare the app's GCMIntentService.
     */
    public static void checkManifest(Context context) {
        String service = getServiceClassName(context);
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service " + service + " is not declared in the manifest");
        }
    }

    /**
     * Returns the id that the GCMIntentService last received, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Hands the GCMIntentService a new registration id. The id is stored when the service takes
     * it, so a start that fails here is retried at the next registration.
     */
    public static void register(Context context, String... senderIds) {
        Log.d(TAG, "register for senders " + Arrays.toString(senderIds));
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, getServiceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Android 8 and later refuse to start services for an app in the background.
            Log.w(TAG, "registration not delivered", e);
        }
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    private static String getServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
