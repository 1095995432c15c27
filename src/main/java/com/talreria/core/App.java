/*
 * Holds app-wide state in static fields and sets up services when the process starts. onCreate
 * stores the instance first. The static getters getDeviceFeatures, getUserAgent, getManufacturer
 * and getAppContext depend on that instance and fail if called before onCreate. Each of the first
 * three computes its value on first use and then caches it. The user agent is built from the
 * device features and the manufacturer. onCreate also reads build-time string resources for the
 * data source, sandbox mode and forced AMAZON manufacturer, then registers for GCM push unless the
 * manufacturer is AMAZON.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.ext.AdjustService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.DeviceFeatures;

import java.util.ArrayList;
import java.util.HashMap;

public class App extends MultiDexApplication {
    /**
     * Category content lists keyed by string. onCreate replaces the map with an empty one, so it
     * holds nothing until other code fills it.
     */
    public static HashMap<String,CategoryContentList> ccHashMap ;
    public static BaseAppActivityFragmentHelper baseHelper = null;
    public static String appKey;
    public static String serviceURL;
    public static ApplicationConfiguration ac;
    private static String TAG = "App";
    public static String currentCategoryKey = "NA";
    public static String instanceId = null;
    private static App instance;
    private static DeviceFeatures deviceFeatures;
    private static String userAgent;
    private static String manufacturer;
    public static String GOOGLE = "google";
    public static String AMAZON = "amazon";
    public static boolean isNewVersionChecked = false;
    public static boolean enableAnimations = false;
    public static boolean isNestList = false;
    public static int activityCount= 0;
    public static boolean isAppStartPopupsDisplayed = false;
    public static boolean isScheduledPopupsDisplayed = false;
    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();
    public static boolean forceGetInstanceId = false;
    public static String datasource = "";
    public static String changeSetID = "";
    public static boolean forceGetInsanceId = false;
    public static String supportedContentTypes = "";
    public static boolean isSandboxApp = false;
    public static boolean isSandboxLoaded = false;
    public static boolean isFragmentInitiated = false;

    public static boolean isTrackingEnabled = false;

    /**
     * @return the deviceFeatures
     */
    public static DeviceFeatures getDeviceFeatures() {
        // Built on first call and reused afterwards. getInstance must already be non-null, so this
        // only works after onCreate has run.
        if (deviceFeatures == null) {
            App app = getInstance();
            deviceFeatures = new DeviceFeatures(app.getPackageManager(), app);
        }
        return deviceFeatures;
    }

    public static App getInstance() {
        return instance;
    }

    public static String getUserAgent() {
        if (userAgent == null) {
            App app = getInstance();
            userAgent = "mvl-"+app.getString(R.string.app_name).replaceAll(" ","").replaceAll("'","").toLowerCase()+"/7.10.0.9";
            if(getDeviceFeatures().isTablet()) {
                userAgent += "/atablet";
            } else {
                // Lowercasing first lets a device-reported "Amazon" match the lowercase constant.
                if(getManufacturer().toLowerCase().equals(App.AMAZON)) {
                    userAgent += "/amazon";
                } else {
                    userAgent += "/aphone";
                }
            }
        }
        return userAgent;
    }

    public static String getManufacturer() {
        if (manufacturer == null) {
            manufacturer = Build.MANUFACTURER;
            // The isBuildForAmazon resource overrides the real Build.MANUFACTURER. parseBoolean
            // treats any value other than "true" (case-insensitive) as false, so the device value
            // stays.
            if(Boolean.parseBoolean(getInstance().getString(R.string.isBuildForAmazon))) {
                manufacturer = AMAZON;
            }
        }
        return manufacturer;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    @SuppressLint({"NewApi", "DefaultLocale"})
    public void onCreate() {
        super.onCreate();
        // Must be set before anything below, because getManufacturer and getAppContext read it
        // through getInstance.
        instance = this;
        ccHashMap = new HashMap<String,CategoryContentList>();
        if(getResources().getString(R.string.adjustAppToken) != null)
            AdjustService.init(getApplicationContext(), getResources().getString(R.string.adjustAppToken));

        AppSharedPreferences.init(getApplicationContext());
        TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        datasource = this.getString(R.string.app_datasource);
        // Only the exact value "DenormalizedStore" turns tracking on. Every other data source
        // leaves it false.
        if(datasource.equals("DenormalizedStore")){
            isTrackingEnabled = true;
        }
        isSandboxApp = Boolean.parseBoolean(getResources().getString(R.string.isSandboxApp));
        // GCM push registration is skipped on Amazon devices
        if(getManufacturer().toLowerCase().equals(AMAZON)) {
            // Returning here also skips the broadcast receiver and the stored registration-id
            // check below, not just the push registration.
            return;
        }

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(this);

        // Register a receiver for message broadcasts
        BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newMessage = intent.getExtras().getString("message");

            }
        };
        // The receiver is registered on the application context, so it stays registered for the
        // life of the process.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
        final String regId = GCMRegistrar.getRegistrationId(this);
        // An empty id means nothing is stored yet. Registration is requested only then, and later
        // launches reuse the stored id.
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
    }

}
