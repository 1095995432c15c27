package com.talreria.core;

import android.content.Context;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

/**
 * The app-wide helper: one per application, owning the CachingResourceManager and the loaded
 * application configuration. A configuration is loaded on a worker thread in the order instance
 * id, session, configuration; each result (the cached copy first, then the fresh one) goes to the
 * caller's handler, and null when loading failed.
 */
public class BaseAppHelper {

    private static final String TAG = "BaseAppHelper";

    /**
     * Set once the offline statistics upload has stored an instance id.
     */
    public static boolean offlineStatsComplete = false;

    private static BaseAppHelper instance;

    private final Context context;
    private CachingResourceManager resourceManager;
    private volatile ApplicationConfiguration applicationConfiguration;

    public interface ApplicationConfigurationCallbackHandler {
        void onResult(ApplicationConfiguration applicationConfiguration);
    }

    private BaseAppHelper(Context context) {
        this.context = context;
    }

    /**
     * A new application (a new process, or a new test) gets a new helper.
     */
    public static synchronized BaseAppHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new BaseAppHelper(appContext);
        }
        return instance;
    }

    public static synchronized CachingResourceManager getResourceManager() {
        BaseAppHelper helper = getInstance(App.getAppContext());
        if (helper.resourceManager == null) {
            helper.resourceManager = new CachingResourceManager(helper.context, helper.getServiceUrl());
        }
        return helper.resourceManager;
    }

    /**
     * Returns the configuration in memory, null before the first load. A load starts when none is
     * in memory or forceLoad is set; a request that the memory answers gets no callback.
     */
    public ApplicationConfiguration getApplicationConfiguration(final boolean useOldSession,
            final ApplicationConfigurationCallbackHandler handler, final boolean forceLoad) {
        ApplicationConfiguration result = applicationConfiguration;
        if (result == null || forceLoad) {
            new Thread() {
                public void run() {
                    try {
                        if (App.instanceId == null) {
                            App.instanceId = getInstanceId();
                        }
                        getResourceManager().getApplicationConfiguration(getSessionId(useOldSession), new XmlResourceLoadedCallback<ApplicationConfiguration>() {
                            public void xmlResourceLoaded(ApplicationConfiguration resource) {
                                if (resource != null) {
                                    applicationConfiguration = resource;
                                    App.ac = resource;
                                }
                                handler.onResult(resource);
                            }
                        }, forceLoad);
                    } catch (Exception e) {
                        Log.e(TAG, "getApplicationConfiguration", e);
                        handler.onResult(null);
                    }
                }
            }.start();
        }
        return result;
    }

    public String getServiceUrl() {
        return App.isSandboxApp ? App.serviceURL : context.getString(R.string.service_url);
    }

    /**
     * The session of App.instanceId, or null when none can be had.
     */
    public String getSessionId(boolean useOldSession) {
        try {
            return getResourceManager().getSessionId(App.instanceId);
        } catch (Exception e) {
            Log.e(TAG, "getSessionId", e);
            return null;
        }
    }

    /**
     * The sandbox app key when one is set, else the package name identifies the app.
     */
    public String getInstanceId() throws Exception {
        String appKey = App.appKey != null ? App.appKey : context.getPackageName();
        return getResourceManager().getInstanceId(appKey, Utils.appVersion());
    }
}
