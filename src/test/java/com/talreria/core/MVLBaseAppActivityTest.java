/*
 * Checks what screens built on MVLBaseAppActivity do: popups on timers and on request, the update
 * prompt, the HTML loader, and the start of the Play4Fun game. serve copies the sample content
 * into a temporary folder and edits its configuration by literal replacement. Most tests then
 * follow the launcher to FragmentTabsPager and inspect the dialogs ShadowDialog has recorded.
 * popups keeps the popup dialogs of one screen, and updatePrompt finds the alert that carries
 * new_version_available. Host is a bare subclass for calling the base methods directly, and setUp
 * and tearDown both reset the process state.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evnerel.sgp4f.P4fAndroidHelper;
import com.evnerel.sgp4f.UnityPlayerUniter;
import com.talreria.contentservice.ContentService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tools.AppSharedPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the main screens get from their base: the popups, the update prompt and the way into the
 * play-for-fun game.
 */
@RunWith(RobolectricTestRunner.class)
public class MVLBaseAppActivityTest {
    /**
     * Gives each test a new folder, so serve's "content" name never clashes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentService service;
    private Application app;

    @Before
    public void setUp() {
        SplashScreenActivityTest.resetProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The Play4Fun test starts no service, so the field can be null.
        if (service != null) service.stop();
        SplashScreenActivityTest.resetProcess();
    }

    /** Serves the sample content with edits to its configuration: from, to, from, to... */
    private ContentService serve(String... edits) throws Exception {
        File root = tmp.newFolder("content");
        FileUtils.copyDirectory(new File("src/main/content"), root);
        File config = new File(root, "ContentService/App/Config");
        String xml = FileUtils.readFileToString(config, "UTF-8");
        for (int i = 0; i < edits.length; i += 2) {
            // Every from-string must be present; replace is literal and changes every occurrence.
            assertTrue(xml.contains(edits[i]));
            xml = xml.replace(edits[i], edits[i + 1]);
        }
        FileUtils.writeStringToFile(config, xml, "UTF-8");
        return new ContentService(8765, root);
    }

    /** The popups shown on this screen (timers of earlier screens are never cancelled). */
    private static List<Dialog> popups(Activity screen) {
        List<Dialog> popups = new ArrayList<Dialog>();
        // Keeps each dialog at most once, only if it has the popup WebView and its context wraps
        // this screen, so popups left over from earlier screens are not counted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.popupWebview) != null && !popups.contains(d)
                    && ((ContextWrapper) d.getContext()).getBaseContext() == screen) popups.add(d);
        }
        return popups;
    }

    private static AlertDialog updatePrompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches the alert by its message text.
            if (d instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(R.string.new_version_available)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void popupsShowAfterTheirDelayOnlyWhileNotViewedAndTheCloseButtonFreesThem() throws Exception {
        // The scheduled popup "market" after 1 s instead of 120 s; the app-start popup "museum" after 3 s
        // (not "welcome", which the never-cancelled timers of earlier tests' screens may mark viewed).
        service = serve("<integer>120</integer>", "<integer>1</integer>",
                "<key>Cid</key><string>welcome</string>", "<key>Cid</key><string>museum</string>");
        FragmentTabsPager main = Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        // Three more seconds, so that both the 1 s and the 3 s timers have fired.
        Launcher.settle(3000);
        List<Dialog> shown = popups(main);
        assertEquals(2, shown.size());
        assertTrue(AppSharedPreferences.Macroview.isContentIdViewed("museum"));
        // The configuration's latest version is the app's own, so no update prompt shows.
        assertNull("same version, no update prompt", updatePrompt());

        // market fires at 1 s, before museum at 3 s, so it is first in the list.
        Dialog market = shown.get(0);
        main.showPopup("market");
        Launcher.settle(500);
        // Asking for an open popup again adds no dialog.
        assertEquals("an open popup is not shown twice", 2, popups(main).size());
        market.findViewById(R.id.ivClose).performClick();
        assertFalse(market.isShowing());
        main.showPopup("market");
        Launcher.settle(1000);
        // After the close button, the same id shows as a new, third dialog.
        assertEquals(3, popups(main).size());

        // A new process: the app-start popup, once viewed, stays away.
        App.isAppStartPopupsDisplayed = false;
        // The scheduled popups count as shown, so only the app-start popup could appear on the new
        // screen.
        App.isScheduledPopupsDisplayed = true;
        Activity again = Robolectric.buildActivity(FragmentTabsPager.class, main.getIntent()).setup().get();
        // Four seconds, longer than the app-start popup's 3 s delay.
        Launcher.settle(4000);
        assertEquals(0, popups(again).size());
    }

    @Test
    public void popupsShowTheirOwnContentTheBackKeyFreesThemAndTheirTimersEndWithTheScreen() throws Exception {
        service = serve("<integer>120</integer>", "<integer>1</integer>");
        Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.showPopup("museum");
        host.showPopup("lighthouse");
        Launcher.sleep(1500); // both contents arrive before either popup is drawn
        Launcher.idle();
        Dialog museum = null;
        List<String> pages = new ArrayList<String>();
        for (Dialog d : popups(host)) {
            String page = shadowOf((WebView) d.findViewById(R.id.popupWebview)).getLastLoadDataWithBaseURL().data;
            // Labels each popup by the heading in the HTML it loaded, or keeps the page itself if
            // neither heading matches.
            pages.add(page.contains("<h2>Maritime museum</h2>") ? "museum" : page.contains("<h2>The old lighthouse</h2>") ? "lighthouse" : page);
            if (page.contains("<h2>Maritime museum</h2>")) museum = d;
        }
        assertTrue(pages.toString(), pages.contains("museum") && pages.contains("lighthouse"));
        // a link in each popup goes with that popup's own cid
        for (Dialog d : popups(host)) {
            WebView web = (WebView) d.findViewById(R.id.popupWebview);
            // The same link in both popups; the service must record one action for each popup's
            // cid.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://GameRoulette");
        }
        // Waits at most 50 settles of 100 ms for both actions to reach the service.
        for (int i = 0; i < 50 && service.actions().size() < 2; i++) Launcher.settle(100);
        List<String> cids = new ArrayList<String>();
        for (Map<String, String> action : service.actions()) cids.add(action.get("cid"));
        assertTrue(cids.toString(), cids.contains("museum") && cids.contains("lighthouse"));
        // the museum popup has no close button: the back key closes it, and it may show again
        museum.onBackPressed();
        Launcher.idle();
        assertFalse(museum.isShowing());
        host.showPopup("museum");
        Launcher.settle(1000);
        // Shown again after the back key, it adds a third dialog.
        assertEquals(3, popups(host).size());

        host.loadHTMLPage("no-such-entry", new FrameLayout(host), host);
        Launcher.settle(1000);
        // An unknown entry id loads nothing into the WebView.
        assertNull("no item, a blank page", shadowOf(host.htmlWebview).getLastLoadDataWithBaseURL());

        host.showScheduledPopups(host.getApplicationConfiguration());
        controller.pause().stop().destroy();
        Launcher.settle(2000);
        // The timers started just before destroy fire within the 2 s settle, but add no popup, so
        // the count stays at 3.
        assertEquals("no popup after the screen is gone", 3, popups(host).size());
    }

    @Test
    public void aNewerVersionInTheConfigurationAsksForTheUpdate() throws Exception {
        // The configuration's latest version is raised from 1 to 2.
        service = serve("<key>LatestAppVersion</key><integer>1</integer>", "<key>LatestAppVersion</key><integer>2</integer>");
        assertNotNull(Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000));
        AlertDialog prompt = updatePrompt();
        assertNotNull(prompt);
        // The prompt cannot be dismissed without a choice; its positive button opens the store
        // page.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.talreria.core", update.getDataString());
    }

    /** A screen with the app's base and no content of its own. */
    public static class Host extends MVLBaseAppActivity {
        /**
         * Empty, so the screen has no content of its own.
         */
        @Override
        public void initUI(ApplicationConfiguration applicationConfiguration) {
        }
    }

    @Test
    public void play4FunStartsTheGameWithTheStoredTokenAndObservesItsEventsOnce() {
        // The token is stored in the preferences named after the package.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("mc_token", "mc-1").commit();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.openPlay4Fun();
        host.openPlay4Fun();
        // Opening twice still leaves one observer on the game's observable.
        assertEquals(1, P4fAndroidHelper.GetObservableObject().countObservers());

        Intent game = shadowOf(host).getNextStartedActivity();
        assertEquals(UnityPlayerUniter.class.getName(), game.getComponent().getClassName());
        // The game starts in a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
        ShadowLog.clear();
        Robolectric.buildActivity(UnityPlayerUniter.class, game).setup();
        // The message the game screen sends to Unity is logged under the "Unity" tag; the first
        // entry is checked.
        String sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(sent, sent.startsWith("UnitySendMessage StartupObject.p4fStartup("));
        assertTrue(sent, sent.contains("\"mctoken\":\"mc-1\"") && sent.contains("\"start_type\":1")
                && sent.contains("\"app_id\":\"com.talreria.core\""));

        // A loyalty token, where one is stored, goes in its place.
        app.getSharedPreferences("macroview", 0).edit().putString("PlayerPortalToken", "loyal-2").commit();
        ShadowLog.clear();
        Robolectric.buildActivity(UnityPlayerUniter.class, game).setup();
        sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
        // The loyalty token stored under PlayerPortalToken in the "macroview" preferences is sent
        // instead of mc_token.
        assertTrue(sent, sent.contains("\"mctoken\":\"loyal-2\""));
    }
}
