package com.talreria.core;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the content service about push registration.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    /**
     * Sends the push registration id of this instance to the content service. It blocks on the
     * network, so callers run it on a background thread, as GCMIntentService and
     * CachingResourceManager do. Failures are logged.
     */
    public static void register(Context context, String regId, String instanceId) {
        try {
            String requestString = BaseAppHelper.getInstance(context).getServiceUrl() + "Push/Register?i="
                    + URLEncoder.encode(instanceId, "UTF-8") + "&regId=" + URLEncoder.encode(regId, "UTF-8");
            HttpURLConnection urlConn = (HttpURLConnection) new URL(requestString).openConnection();
            urlConn.setRequestProperty("User-Agent", App.getUserAgent());
            urlConn.setRequestProperty("x-bally-useragent", App.getUserAgent());
            Log.i(TAG, "register " + regId + ": " + urlConn.getResponseCode());
            urlConn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "register", e);
        }
    }
}
