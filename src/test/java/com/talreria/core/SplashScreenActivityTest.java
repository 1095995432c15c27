/*
 * Tests the routes the app can take through SplashScreenActivity. These are: first run and version
 * change, bundled passkeys and media index parsing, push routing on phones and tablets, a saved
 * push message, starts with the service down, a sandbox build, and a play-for-fun-only build.
 * resetProcess clears static App fields and manager singletons before and after each test, so each
 * test starts as a new process would. nextStarted idles the main looper and sleeps until the
 * shadow application records a started activity, and started turns that intent into its activity
 * class. Private splash steps are called through reflection on an activity built without setup.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnerel.sgp4f.UnityPlayerUniter;
import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.contentservice.ContentService;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The ways the app starts through its splash screen: first run and version change, push routing,
 * a push message, the offline start, a sandbox build and a play-for-fun-only build.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private ContentService service;
    private Application app;

    /** Process-wide state that a new process would start without. */
    static void resetProcess() {
        // Each name must match a static field of App, or ReflectionHelpers throws and every test
        // using this reset fails.
        for (String f : new String[]{"deviceFeatures", "manufacturer", "userAgent", "instanceId", "appKey", "serviceURL"}) {
            ReflectionHelpers.setStaticField(App.class, f, null);
        }
        // Chained assignment sets all three flags to false.
        App.isSandboxApp = App.isSandboxLoaded = App.isNewVersionChecked = false;
        App.isAppStartPopupsDisplayed = App.isScheduledPopupsDisplayed = false;
        // Nulling the singleton fields makes the next getInstance build a new manager.
        // DownloadManager keeps its singleton in "instance", the other managers in "INSTANCE".
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PasskeysManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(NotificationManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(CachingResourceManager.class, "lastOfflineTime", null);
    }

    /** Idles the main looper until an activity is started, or null after timeoutMs. */
    static Intent nextStarted(long timeoutMs) {
        // The deadline is wall-clock time, and each pass idles the looper and then sleeps 50 ms so
        // background threads can post work. With timeoutMs 0 the deadline has already passed, so
        // the shadow is checked once and null comes back if nothing was started.
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            Launcher.idle();
            Launcher.sleep(50);
        }
        return next;
    }

    static Class<?> started(Intent intent) {
        // Passes null through, so an assertion on a missing start reports null rather than
        // throwing NullPointerException.
        return intent == null ? null : Launcher.activityClass(intent);
    }

    @Before
    public void setUp() throws Exception {
        resetProcess();
        app = RuntimeEnvironment.getApplication();
        service = new ContentService(8765, new File("src/main/content"));
    }

    @After
    public void tearDown() {
        // Tests that stop the service set it to null, so it is only stopped here when still
        // running.
        if (service != null) service.stop();
        resetProcess();
    }

    private Intent startSplash(Intent intent) {
        // setup runs the activity through create, start and resume. The helper then waits up to 20
        // seconds for the next activity.
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        return nextStarted(20000);
    }

    @Test
    public void firstRunUnpacksAndRegistersTheBundleAndALaterStartOfTheSameVersionUnpacksNothing() throws Exception {
        assertNotNull(Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000));
        File index = new File(app.getFilesDir(), "index.plist");
        HashMap<String, ?> media = new XmlDataLoader().parse(new FileInputStream(index));
        assertFalse(media.isEmpty());
        for (Map.Entry<String, ?> e : media.entrySet()) {
            DownloadedFile df = DownloadManager.getInstance(app).getDownloadedFile(e.getKey());
            assertNotNull(e.getKey(), df);
            Map<?, ?> meta = (Map<?, ?>) e.getValue();
            // Each unpacked media file must be registered with the index's ETag. Its stored
            // content type must be the major part of the index's Content-Type: "image/png" in the
            // index matches a stored "image".
            assertEquals(meta.get("ETag"), df.geteTag());
            assertTrue(((String) meta.get("Content-Type")).startsWith(df.getContentType() + "/"));
        }

        // With the index deleted, a second start of the same version must not recreate it, which
        // shows nothing was unpacked again.
        assertTrue(index.delete());
        assertEquals(FragmentTabsPager.class, started(startSplash(AppStartTest.launcher())));
        assertFalse("same version unpacked again", index.exists());

        // Storing lastVersion 0 makes the next start see a version change, so the bundle is
        // unpacked and index.plist comes back.
        app.getSharedPreferences("DEEP_FIELD", Context.MODE_PRIVATE).edit().putInt("lastVersion", 0).commit();
        assertEquals(FragmentTabsPager.class, started(startSplash(AppStartTest.launcher())));
        assertTrue("a new version unpacks the bundle", index.exists());
    }

    @Test
    public void eachKeyOfTheBundledPasskeysIsStored() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Passkeys.plist"));
        // The array holds three strings, one of them the empty <string/>. Only two passkeys are
        // expected, so that element is not stored.
        out.write(("<plist version=\"1.0\"><array><string>VIP</string><string/><string>_staff</string></array></plist>").getBytes("UTF-8"));
        out.close();
        // get() without setup leaves onCreate unrun, so only the reflected step touches the file.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).get();
        Method handlePasskeys = SplashScreenActivity.class.getDeclaredMethod("handlePasskeys");
        handlePasskeys.setAccessible(true);
        handlePasskeys.invoke(splash);
        assertTrue(PasskeysManager.getInstance().havePasskey("VIP"));
        assertTrue(PasskeysManager.getInstance().havePasskey("_staff"));
        assertEquals(2, PasskeysManager.getInstance().getAllPasskeys().size());
    }

    @Test
    public void anUnparsableMediaIndexOrPasskeysFileRegistersNothing() throws Exception {
        for (String name : new String[]{"index.plist", "Passkeys.plist"}) {
            FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name));
            out.write("not a plist".getBytes("UTF-8"));
            out.close();
        }
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).get();
        // invoke wraps any exception in InvocationTargetException, so reaching the assertion shows
        // that both steps survived the bad files.
        for (String step : new String[]{"handleMedia", "handlePasskeys"}) {
            Method handle = SplashScreenActivity.class.getDeclaredMethod(step);
            handle.setAccessible(true);
            handle.invoke(splash);
        }
        assertTrue(PasskeysManager.getInstance().getAllPasskeys().isEmpty());
    }

    @Test
    public void aPushNotForContentOpensTheMainScreenOnItsListAndTabletsGetTheirOwn() {
        Intent push = AppStartTest.launcher().putExtra(GCMIntentService.FROM_PUSH, true);
        // A push whose isContent is false carries its list name in entryId. It must reach the main
        // screen with FROM_PUSH still set.
        Intent next = startSplash(new Intent(push).putExtra("isContent", false).putExtra("entryId", "places"));
        assertEquals(FragmentTabsPager.class, started(next));
        assertTrue(next.getBooleanExtra(GCMIntentService.FROM_PUSH, false));
        FragmentTabsPager main = Launcher.follow(next, FragmentTabsPager.class, 30000);
        // The news page is expected to show "Maritime museum" and not "Welcome to Harbour Town".
        String shown = Launcher.texts(FragmentTabsPagerTest.page(main, "news").getView(), new StringBuilder());
        assertTrue(shown, shown.contains("Maritime museum") && !shown.contains("Welcome to Harbour Town"));

        // Later starts in this test see the tablet qualifiers. A plain start opens the tablet main
        // screen, and a push with an entryId and no isContent extra opens the entry.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertEquals(TabletFragmentTabsPager.class, started(startSplash(AppStartTest.launcher())));
        assertEquals(EntryViewFragmentActivity.class, started(startSplash(push.putExtra("entryId", "welcome"))));
    }

    @Test
    public void aPushMessageIsSavedAndNotifiedAndItsTapOpensTheEntry() {
        // The message has no title extra, only its text and the entryId "ferry".
        Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClass(app, GCMIntentService.class)
                .putExtra("message", "The ferry leaves at noon").putExtra("entryId", "ferry");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();

        assertEquals("ferry", NotificationManager.getInstance().getAllNotifications().get(0).getId());
        android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(system).getAllNotifications().get(0);
        assertEquals("The ferry leaves at noon", shadowOf(shown).getContentText().toString());

        // The notification's tap intent targets the splash screen, and following it must end on
        // the entry named in the message.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class, started(tap));
        EntryViewFragmentActivity entry = Launcher.follow(tap, EntryViewFragmentActivity.class, 30000);
        assertNotNull(entry);
        assertEquals("ferry", entry.getIntent().getStringExtra("entryId"));
    }

    @Test
    public void withTheServiceDownTheStartUsesTheBundledCopy() {
        // Set to null so tearDown does not stop the service a second time. The 60-second limit
        // allows for the offline fallback.
        service.stop();
        service = null;
        Activity main = Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 60000);
        assertNotNull("main screen did not open offline", main);
        // Launcher.printed keeps dumped screen texts; the last one is from the main screen that
        // opened offline.
        String texts = Launcher.printed.get(Launcher.printed.size() - 1);
        assertTrue(texts, texts.contains("Explore"));
    }

    @Test
    public void withNeitherServiceNorCopyTheStartEndsInsteadOfWaiting() {
        service.stop();
        service = null;
        // Not a first run, and nothing unpacked or cached.
        assertTrue(new File(app.getFilesDir(), "CheckFirstRun.txt").mkdirs());
        app.getSharedPreferences("DEEP_FIELD", Context.MODE_PRIVATE).edit().putInt("lastVersion", 1).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, AppStartTest.launcher()).setup().get();
        // Some activity must start within 60 seconds, and the splash must be finishing, with no
        // configuration written under ContentService/App/Config.
        assertNotNull("the start waited for ever", nextStarted(60000));
        assertTrue(splash.isFinishing());
        assertFalse(new File(app.getFilesDir(), "ContentService/App/Config").exists());
    }

    @Test
    public void aSandboxBuildAsksForItsValuesWhichThenDriveTheRequests() throws Exception {
        // resetProcess clears this flag again after the test.
        App.isSandboxApp = true;
        Intent next = startSplash(AppStartTest.launcher());
        assertEquals(SandboxActivity.class, started(next));
        Launcher.settle(500);
        // After settling, nothing else has started and no first-run marker exists, so the splash
        // paused at the sandbox form.
        assertNull("the splash went on loading", nextStarted(0));
        assertFalse(new File(app.getFilesDir(), "CheckFirstRun.txt").exists());

        // A second service on port 8766 lets the test tell which service created the session.
        ContentService sandbox = new ContentService(8766, new File("src/main/content"));
        try {
            Activity form = Robolectric.buildActivity(SandboxActivity.class, next).setup().get();
            // The form is read by position: field index 1 takes the service URL, and the last
            // child is the submit button.
            LinearLayout fields = (LinearLayout) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) fields.getChildAt(1)).setText("http://localhost:8766/ContentService/");
            ((Button) fields.getChildAt(fields.getChildCount() - 1)).performClick();
            assertNotNull(Launcher.follow(nextStarted(1000), FragmentTabsPager.class, 30000));
            String session = app.getSharedPreferences("macroview", Context.MODE_PRIVATE).getString("session_id", null);
            // The session id stored in the "macroview" preferences must be known to the sandbox
            // service and not to the one on port 8765.
            assertNotNull("no session from the sandbox service", sandbox.instanceOf(session));
            assertNull(service.instanceOf(session));
        } finally {
            sandbox.stop();
        }
    }

    /** A build whose playForFunOnly flag is "true". */
    public static class PlayForFunOnlySplash extends SplashScreenActivity {
        /**
         * Built once and cached, so every call returns the same Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (resources == null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden. Every other id, and every other way
                        // of reading resources, goes to the base values.
                        return id == R.string.playForFunOnly ? "true" : base.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void aPlayForFunOnlyBuildOpensTheGameAndItsReturnsGoBackToTheSplashScreen() {
        Robolectric.buildActivity(PlayForFunOnlySplash.class, AppStartTest.launcher()).setup();
        // Nothing starts right away. The game starts only after one second of main-looper time has
        // passed, and without the first-run marker.
        assertNull(nextStarted(0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent game = nextStarted(0);
        assertEquals(UnityPlayerUniter.class, started(game));
        assertFalse(new File(app.getFilesDir(), "CheckFirstRun.txt").exists());

        // The sgp4f handler's return goes back to the splash screen, and starting the splash from
        // that intent runs the full start to the main screen.
        com.evnerel.sgp4f.ReturnToNativeHandler.returnToNative();
        Intent back = nextStarted(0);
        assertEquals(SplashScreenActivity.class, started(back));
        Robolectric.buildActivity(PlayForFunOnlySplash.class, back).setup();
        assertEquals("the return takes the full start", FragmentTabsPager.class, started(nextStarted(20000)));

        // The snoq handler's return also goes back to the splash screen, but after a second of
        // idling that start opens the game again.
        com.ellara.snoq.ReturnToNativeHandler.returnToNative();
        back = nextStarted(0);
        assertEquals(SplashScreenActivity.class, started(back));
        Robolectric.buildActivity(PlayForFunOnlySplash.class, back).setup();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("as written, this return opens the game again", UnityPlayerUniter.class, started(nextStarted(0)));
    }
}
