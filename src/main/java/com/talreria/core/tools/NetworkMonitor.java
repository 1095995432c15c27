/*
 * Tracks whether the server is reachable and, when a string resource enables it, records requests
 * made while offline and later posts them to an analytics endpoint. Callers report request
 * outcomes with fail() and success(). isOffline() reports offline for 10 seconds after the last
 * fail(), or always in force-cache-only mode, and each time it reports online it calls
 * sendOfflineStats. Offline entries live in an in-memory JSON array that is mirrored to a file
 * through FileManager. The constructor resets that file, and a successful post clears both copies.
 * The instance is held through a SoftReference, so it can be collected and rebuilt, which discards
 * all of this state.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class NetworkMonitor {
    private static final String OFFLINE_STATS_ARRAY = "offlineStatsArray";
    private static final long CHECK_OFFLINE_TIMEOUT_MS = 10 * 1000;
    private static final String TAG = NetworkMonitor.class.getSimpleName();

    /**
     * A rebuilt instance starts with cleared flags and an empty array, and it rewrites the stored
     * file.
     */
    private static SoftReference<NetworkMonitor> instanceRef = null;

    public static NetworkMonitor getInstance() {
        // Rebuilds when there was never an instance or when the garbage collector has cleared the
        // soft reference.
        if ((instanceRef == null) || (instanceRef.get() == null)) {
            instanceRef = new SoftReference<NetworkMonitor>(new NetworkMonitor(App.getAppContext()));
        }
        return instanceRef.get();
    }

    /**
     * Time of the latest fail(); null means no offline window is in effect.
     */
    private Date lastOfflineTime;
    private boolean networkUnreachable;
    private boolean isOfflineStatsEnabled;
    private JSONArray statsJSONArray;

    private Context appContext;

    public NetworkMonitor(Context appContext) {
        this.appContext = appContext;
        networkUnreachable = false;
        lastOfflineTime = null;
        // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
        // resource value disables offline stats.
        isOfflineStatsEnabled = Boolean.parseBoolean(appContext.getString(R.string.isOfflineStatsEnabled));
        statsJSONArray = new JSONArray();
        if (isOfflineStatsEnabled) {
            // Overwrites the stored file with an empty JSON array, so entries saved by an earlier
            // instance are discarded.
            FileManager.getInstance().saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
        }
    }

    public boolean isOfflineStatsEnabled() {
        return isOfflineStatsEnabled;
    }

    public boolean isNetworkUnreachable() {
        return this.networkUnreachable;
    }

    /**
     * Starts a new 10 second window from now; repeated failures keep pushing the window forward.
     */
    public void fail() {
        lastOfflineTime = new Date();
        networkUnreachable = true;
    }

    /**
     * Clears only the flag, not lastOfflineTime, so isOffline() still reports offline until the
     * current window has passed.
     */
    public void success() {
        networkUnreachable = false;
    }

    public boolean isOffline() {
        // Also sets the unreachable flag, which keeps sendOfflineStats from posting while this
        // mode is on.
        if (ApplicationConfiguration.isForceCacheOnlyMode) {
            networkUnreachable = true;
            return true;
        }

        if (lastOfflineTime == null) {
            sendOfflineStats();
            return false;
        } else {
            // Example: fail() at time t, then isOffline() at t+4s gives 4000 ≤ 10000 and returns
            // true; at t+12s it gives 12000 > 10000, clears the window, runs sendOfflineStats on
            // the calling thread and returns false.
            long offlineTimeout = System.currentTimeMillis() - lastOfflineTime.getTime();
            if (offlineTimeout > CHECK_OFFLINE_TIMEOUT_MS) {
                lastOfflineTime = null;
                sendOfflineStats();
                return false;
            }
            return true;
        }
    }

    public void saveOfflineStats(final String relativeURL) {
        if (isOfflineStatsEnabled) {
            final FileManager fileManager = FileManager.getInstance();
            // The loaded value is ignored; the asynchronous load only delays the append and the
            // rewrite of the file until the load completes.
            fileManager.loadObjectFromFileAsync(OFFLINE_STATS_ARRAY, new AsyncTasks.PostExecutor<Object>() {
                @Override
                public void onPostExecute(Object object) {
                    try {
                        TimeZone tz = TimeZone.getDefault();
                        Calendar cal = GregorianCalendar.getInstance(tz);
                        // Builds a ±HHMM offset from the current zone offset. For +5:30
                        // (19,800,000 ms) that is hours 5 and minutes 330%60=30, giving "+0530".
                        // For -3:30 it is abs(-3) and abs(-210%60)=30, giving "-0330".
                        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

                        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
                        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
                        offset = offset.replaceAll(":", "");

                        JSONObject jsonObj = new JSONObject();
                        // Stored as "/Date(" + epoch milliseconds + offset + ")/", for example
                        // "/Date(<epoch ms>+0530)/".
                        jsonObj.put("date", "/Date(" + new Date().getTime() + offset + ")/");
                        jsonObj.put("req", relativeURL);
                        statsJSONArray.add(jsonObj);

                        fileManager.saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
                    } catch (JSONException e) {
                        Log.v(TAG, "Somehow got json error when saving offline stats...", e);
                    }
                }
            });
        }
    }

    public void sendOfflineStats() {
        // Posts only when stats are enabled and the network is not flagged unreachable; an empty
        // in-memory array returns before any file or network work.
        if (isOfflineStatsEnabled && !networkUnreachable) {
            if (statsJSONArray.isEmpty()) {
                return;
            }

            FileManager fileManager = FileManager.getInstance();
            // The file copy is used only for this emptiness check; the request body is built from
            // the in-memory array.
            String statsJSONString = (String) fileManager.loadObjectFromFile(OFFLINE_STATS_ARRAY);
            if (statsJSONString.length() > 0) {
                HttpURLConnection urlConn = null;
                try {
                    String serviceUrl = StringResourceCache.get(appContext, R.string.service_url);
                    // Strips "/ContentService" from the service URL and appends the path directly,
                    // so "base/ContentService/" becomes "base/OfflineApi/PostClientAnalytics".
                    String requestString = serviceUrl.replaceAll("/ContentService", "") + "OfflineApi/PostClientAnalytics";
                    URL url = new URL(requestString);
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestProperty("User-Agent", App.getUserAgent());
                    urlConn.setRequestProperty("x-bally-useragent", App.getUserAgent());
                    urlConn.setRequestMethod("POST");
                    urlConn.setConnectTimeout(15000);
                    urlConn.setReadTimeout(15000);
                    urlConn.setDoOutput(true);

                    // Removes the quotes around the req and date keys, so the body is not strict
                    // JSON, and replaces literal i=null and hash=null inside recorded URLs with
                    // fixed placeholder tokens.
                    String formattedString = statsJSONArray.toJSONString().replaceAll("\"req\"", "req");
                    formattedString = formattedString.replaceAll("\"date\"", "date");
                    formattedString = formattedString.replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED");
                    formattedString = formattedString.replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");

                    // The string is encoded to UTF-8 twice, once for the bytes and once for their
                    // length.
                    urlConn.getOutputStream().write(formattedString.getBytes("UTF8"), 0, formattedString.getBytes("UTF8").length);

                    // HttpURLConnection throws here for error status codes, which lands in the
                    // general catch and keeps the stats for a later attempt.
                    InputStream serviceStream = urlConn.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(serviceStream);
                    StringBuilder sb = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(streamReader);

                    String line = bufferedReader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = bufferedReader.readLine();
                    }

                    // The response body becomes the stored versioned instance id only when none is
                    // stored yet and the status is 200; the completion flag is set in the same
                    // case.
                    String instanceId = AppSharedPreferences.Macroview.getVersionedInstanceId();
                    if (instanceId == null && urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        AppSharedPreferences.Macroview.setVersionedInstanceId(sb.toString());
                        BaseAppHelper.offlineStatsComplete = true;
                    }

                    serviceStream.close();

                    // Clears both copies after a readable response. The file becomes an empty
                    // string, which the length check above treats as nothing to send.
                    statsJSONArray.clear();
                    fileManager.saveObjectInFile("", OFFLINE_STATS_ARRAY);
                    networkUnreachable = false;
                } catch (UnknownHostException e) {
                    // An unresolvable host opens a new 10 second offline window through fail(), so
                    // isOffline() reports offline and no post is tried meanwhile.
                    Log.d(TAG, "network unreachable");
                    fail();
                } catch (Exception ex) {
                    // Other failures only print the trace; the array and file keep their entries
                    // for the next call.
                    ex.printStackTrace();
                } finally {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        }
    }

    public void ping(String url) throws Exception {
        // Queues a Volley GET with no listeners, and only when not offline; the isOffline() check
        // may itself post pending stats first.
        if (!isOffline()) {
            MvlSingleton.getInstance(appContext).getRequestQueue().add(new StringRequest(url, null, null));
        }
    }
}
