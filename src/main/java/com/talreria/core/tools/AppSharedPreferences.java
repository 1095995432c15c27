package com.talreria.core.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.talreria.core.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's persisted counters and flags, kept in the "macroview" preferences that
 * CachingResourceManager also uses. init must run first, as App.onCreate does.
 */
public class AppSharedPreferences {

    private static final String PREFS_NAME = "macroview";
    private static final String INSTALL_TIME = "installTime";

    private static SharedPreferences prefs;

    /**
     * The install time is set on the first init only.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(INSTALL_TIME)) {
            prefs.edit().putLong(INSTALL_TIME, System.currentTimeMillis()).apply();
        }
    }

    public static class Macroview {

        private static final String APP_VISIT_COUNT = "appVisitCount";
        private static final String CONTENT_VISIT_COUNT = "contentVisitCount";
        private static final String APP_RATED = "appRated";
        private static final String APP_OPENED = "appOpened";
        private static final String HTML_STRING = "htmlString";
        private static final String VIEWED_CONTENT_IDS = "viewedContentIds";

        private static int increment(String key) {
            int count = prefs.getInt(key, 0) + 1;
            prefs.edit().putInt(key, count).apply();
            return count;
        }

        /**
         * Returns the count including this visit.
         */
        public static int incrementAppVisitCount() {
            return increment(APP_VISIT_COUNT);
        }

        public static int getContentVisitCount() {
            return prefs.getInt(CONTENT_VISIT_COUNT, 0);
        }

        public static int incrementContentVisitCount() {
            return increment(CONTENT_VISIT_COUNT);
        }

        public static long getInstallTime() {
            return prefs.getLong(INSTALL_TIME, 0);
        }

        public static void setInstallTime(long installTime) {
            prefs.edit().putLong(INSTALL_TIME, installTime).apply();
        }

        public static boolean isAppRated() {
            return prefs.getBoolean(APP_RATED, false);
        }

        public static void setAppRated() {
            prefs.edit().putBoolean(APP_RATED, true).apply();
        }

        /**
         * True until setFirstAppOpen has run once.
         */
        public static boolean isFirstAppOpen() {
            return !prefs.getBoolean(APP_OPENED, false);
        }

        public static void setFirstAppOpen() {
            prefs.edit().putBoolean(APP_OPENED, true).apply();
        }

        public static void setHTMLString(String html) {
            prefs.edit().putString(HTML_STRING, html).apply();
        }

        public static boolean isContentIdViewed(String cid) {
            return prefs.getStringSet(VIEWED_CONTENT_IDS, new HashSet<String>()).contains(cid);
        }

        public static void setContentIdViewed(String cid) {
            // The stored set must not be changed in place, so a copy is saved.
            Set<String> viewed = new HashSet<String>(prefs.getStringSet(VIEWED_CONTENT_IDS, new HashSet<String>()));
            viewed.add(cid);
            prefs.edit().putStringSet(VIEWED_CONTENT_IDS, viewed).apply();
        }

        /**
         * The instance id of this app version, under the key that CachingResourceManager reads.
         */
        public static String getVersionedInstanceId() {
            return prefs.getString("instanceId" + Utils.appVersion(), null);
        }

        public static void setVersionedInstanceId(String instanceId) {
            prefs.edit().putString("instanceId" + Utils.appVersion(), instanceId).apply();
        }
    }
}
