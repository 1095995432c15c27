/*
 * Tests how NetworkMonitor tracks being offline and how it queues requests made offline, against a
 * local ContentService serving src/main/content on port 8765. setUp clears the monitor singleton
 * and the force-cache flag, and statsEnabled wraps the app so that the isOfflineStatsEnabled
 * string reads true. FileManager stores the queue under offlineStatsArray as a JSON string.
 * saveOfflineStats and CachingResourceManager add requests to it while offline, and
 * sendOfflineStats replays them to the service once success has been reported, then empties it.
 */
package com.talreria.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talreria.contentservice.ContentService;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.Launcher;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.CachingResourceManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    /** The queue: a JSON array of {date:"/Date(<ms><+hhmm>)/", req:<relative URL>}. */
    private static final String FORMAT = "\\[(\\{\"date\":\"\\\\/Date\\(\\d+[+-]\\d{4}\\)\\\\/\",\"req\":\"[^\"]+\"\\},?)+\\]";
    private ContentService service;

    @Before
    public void setUp() throws Exception {
        // A static flag that forces offline mode; reset here and in tearDown so a test that sets
        // it cannot affect the others.
        ApplicationConfiguration.isForceCacheOnlyMode = false;
        // Clears the static instanceRef so getInstance creates a new monitor with no record of
        // earlier failures.
        CachingResourceManagerTest.reset(NetworkMonitor.class, "instanceRef", null);
        service = new ContentService(8765, new File("src/main/content"));
    }

    @After
    public void tearDown() {
        service.stop();
        ApplicationConfiguration.isForceCacheOnlyMode = false;
    }

    /** The app as built with isOfflineStatsEnabled set to "true". */
    static Context statsEnabled() {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        @SuppressWarnings("deprecation")
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.isOfflineStatsEnabled ? "true" : super.getString(id);
            }
        };
        // The wrapper hands out the patched Resources, so code that reads the flag through this
        // context sees true.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void learnsThatTheServiceCannotBeReachedFromTheAppsLoads() throws Exception {
        String sid = CachingResourceManagerTest.sid();
        assertFalse(NetworkMonitor.getInstance().isOffline());
        // With the service stopped, one real load of a content item must fail and so mark the
        // shared monitor offline.
        service.stop();
        CachingResourceManagerTest.Got<ContentItem> got = new CachingResourceManagerTest.Got<ContentItem>();
        BaseAppHelper.getResourceManager().getContentItem(sid, "welcome", got);
        got.last(1);
        assertTrue(NetworkMonitor.getInstance().isOffline());
    }

    @Test
    public void isOfflineInForceCacheModeAndForTenSecondsAfterAFailure() throws Exception {
        NetworkMonitor monitor = new NetworkMonitor(RuntimeEnvironment.getApplication());
        ApplicationConfiguration.isForceCacheOnlyMode = true;
        assertTrue(monitor.isOffline());
        ApplicationConfiguration.isForceCacheOnlyMode = false;
        // fail records when the failure happened; isOffline stays true for ten seconds after it.
        monitor.fail();
        assertTrue(monitor.isOffline());
        Field last = NetworkMonitor.class.getDeclaredField("lastOfflineTime");
        last.setAccessible(true);
        // Moves the failure 10001 ms into the past, just past the ten-second window, so the
        // monitor reads online again.
        last.set(monitor, new Date(System.currentTimeMillis() - 10001));
        assertFalse(monitor.isOffline());
    }

    @Test
    public void queuesOfflineStatsAndSendsThemWhenReachableTakingTheAnswerAsInstanceId() throws Exception {
        NetworkMonitor monitor = new NetworkMonitor(statsEnabled());
        monitor.fail();
        // Two requests made while offline; the loop below polls the stored queue until both appear
        // in it.
        monitor.saveOfflineStats("App/Session?i=inst-7&csid=1");
        monitor.saveOfflineStats("App/Config?hash=null&df=1");
        String queued = null;
        for (int i = 0; i < 50 && (queued == null || !queued.contains("Config") || !queued.contains("Session")); i++) {
            Launcher.settle(100);
            queued = (String) FileManager.getInstance().loadObjectFromFile("offlineStatsArray");
        }
        assertTrue(queued, queued.matches(FORMAT));
        assertTrue(queued, queued.contains("\"req\":\"App\\/Config?hash=null&df=1\""));

        // success clears the offline state so that the replay can reach the service.
        monitor.success();
        monitor.sendOfflineStats();
        // The replayed Config request has hash=null replaced by OFFLINE_SESSION_HERE, while the
        // Session request goes out as saved; the sets ignore order.
        assertEquals(new HashSet<String>(Arrays.asList("App/Session?i=inst-7&csid=1", "App/Config?hash=OFFLINE_SESSION_HERE&df=1")),
                new HashSet<String>(service.stats()));
        // The service's answer to the Session request becomes the versioned instance id.
        assertEquals("inst-7", AppSharedPreferences.Macroview.getVersionedInstanceId());
        // After sending, the queue is stored as an empty string rather than removed.
        assertEquals("", FileManager.getInstance().loadObjectFromFile("offlineStatsArray"));

        // CachingResourceManager queues the requests that it makes offline in the same file, alike.
        ApplicationConfiguration.isForceCacheOnlyMode = true;
        // In force-cache mode this request cannot go out, so it is queued; the match checks only
        // the start of its query.
        new CachingResourceManager(statsEnabled(), "http://localhost:8765/ContentService/").getSessionId("inst-8");
        queued = (String) FileManager.getInstance().loadObjectFromFile("offlineStatsArray");
        assertTrue(queued, queued.matches(FORMAT) && queued.contains("\"req\":\"App\\/Session?i=inst-8&"));

        // A sandbox app asks for its instance with the sandbox's key.
        App.instanceId = null;
        // Static app settings for a sandbox app, restored in finally so that later tests see a
        // normal app.
        App.isSandboxApp = true;
        App.appKey = "sandbox";
        try {
            new CachingResourceManager(statsEnabled(), "http://localhost:8765/ContentService/").getInstanceId("app", "1");
        } finally {
            App.isSandboxApp = false;
            App.appKey = null;
        }
        queued = (String) FileManager.getInstance().loadObjectFromFile("offlineStatsArray");
        // The queued instance request carries the sandbox key as ecid.
        assertTrue(queued, queued.contains("ecid=sandbox&"));
    }

    @Test
    public void pingReachesTheServiceThroughTheAppsVolleyQueue() throws Exception {
        // The ping goes through the app's request queue; the service records the action's query
        // parameters as a map.
        NetworkMonitor.getInstance().ping("http://localhost:8765/ContentService/Content/AddAction?cid=ping");
        for (int i = 0; i < 50 && service.actions().isEmpty(); i++) Launcher.settle(100);
        Map<String, String> action = service.actions().get(0);
        assertEquals("ping", action.get("cid"));
    }
}
