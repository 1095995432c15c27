/*
 * Tests EntryViewFragmentActivity with a ContentService on port 8765 over src/main/content. setUp
 * clears three store singletons by reflection, resets FragmentTabsPager.currentIntent, runs
 * Utils.init and waits for the configuration. Tests open the screen by an entryId or url extra,
 * wait until the web view has loaded HTML, and drive it through its WebViewClient, menu, toolbar
 * views and JavaScript bridge. Started activities are read from the application's shadow, often
 * after drain has emptied it. until polls a condition for up to 15 seconds, and tearDown stops the
 * service unless a test has set it to null.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The entry screen as the app starts it (an intent with entryId once the splash screen's
 * Utils.init has run and the configuration has loaded, the content service stand-in running) and the content actions of its links.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryViewFragmentActivityTest {
    /**
     * Reassigned by the test that restarts it on another directory, and set to null by the offline
     * test so that tearDown skips it.
     */
    private ContentService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = new ContentService(8765, new File("src/main/content"));
        app = RuntimeEnvironment.getApplication();
        // Each store is reset by its field name; DownloadManager's field is instance, the others
        // INSTANCE.
        reset(BookmarkManager.class, "INSTANCE");
        reset(PasskeysManager.class, "INSTANCE");
        reset(DownloadManager.class, "instance");
        FragmentTabsPager.currentIntent = null;
        Utils.init(app);
        final ApplicationConfiguration[] got = new ApplicationConfiguration[1];
        // The return value is stored as well, so a configuration that is already at hand ends the
        // wait at once; otherwise the callback fills the slot later and until waits for it.
        got[0] = BaseAppHelper.getInstance(app).getApplicationConfiguration(false, ac -> got[0] = ac, false);
        until(() -> got[0] != null);
        assertNotNull("no configuration", got[0]);
    }

    @After
    public void tearDown() {
        if (service != null) service.stop();
    }

    @Test
    public void opensAnEntryByIdFromTheServiceAndFromTheCacheOffline() {
        // Opens the entry while the service runs, then again after stopping it. The second open
        // has no service to reach, so the same heading has to come from what the app keeps
        // locally.
        assertTrue(html(open("welcome")).contains("<h2>Welcome</h2>"));
        service.stop();
        // Set to null so that tearDown does not stop it a second time.
        service = null;
        assertTrue(html(open("welcome")).contains("<h2>Welcome</h2>"));
    }

    @Test
    public void opensAUrlADocumentAnImageAndShowsTheEmptyTextForAnUnknownEntry() {
        String page = "http://localhost:8765/media/icon.png";
        EntryViewFragmentActivity byUrl = start(new Intent(app, EntryViewFragmentActivity.class).putExtra("url", page));
        assertEquals(page, shadowOf(web(byUrl)).getLastLoadedUrl());
        // The page request must carry the app's user agent in the x-bally-useragent header.
        assertEquals(App.getUserAgent(), shadowOf(web(byUrl)).getLastAdditionalHttpHeaders().get("x-bally-useragent"));

        open("guide-pdf");
        // For the guide-pdf entry the screen starts an ACTION_VIEW of the document's address, and
        // waitForStart polls until that intent appears.
        Intent viewer = waitForStart();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://localhost:8765/media/guide.pdf", viewer.getDataString());

        EntryViewFragmentActivity image = open("photo");
        // The image entry's address is loaded after setup returns, so the test waits for a loaded
        // URL before comparing it.
        until(() -> shadowOf(web(image)).getLastLoadedUrl() != null);
        assertEquals("http://localhost:8765/media/icon.png", shadowOf(web(image)).getLastLoadedUrl());

        EntryViewFragmentActivity unknown = open("no-such-entry");
        // An unknown entry hides the web view and shows the empty view instead; the wait ends once
        // the web view reaches GONE.
        until(() -> web(unknown).getVisibility() == View.GONE);
        assertEquals(View.GONE, web(unknown).getVisibility());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void bookmarksFromTheToolbarTheActionBarAndABookmarkLink() throws Exception {
        EntryViewFragmentActivity a = open("museum");
        // Called only to wait until the page has loaded before the bookmark buttons are checked.
        html(a);
        View set = a.findViewById(R.id.setBookmarkButton);
        View remove = a.findViewById(R.id.removeBookmarkButton);
        assertTrue(set.isShown());
        assertFalse(remove.isShown());
        // The two buttons swap visibility with each toggle: setting shows remove and hides set,
        // and removing does the reverse.
        set.performClick();
        assertTrue(BookmarkManager.getInstance().isBookmarked("museum"));
        assertEquals(app.getString(R.string.bookmarkAdded), ShadowToast.getTextOfLatestToast());
        assertTrue(remove.isShown());
        assertFalse(set.isShown());
        remove.performClick();
        assertFalse(BookmarkManager.getInstance().isBookmarked("museum"));
        assertTrue(set.isShown());

        // Menu item 0 toggles the same bookmark: the first tap adds it, the second removes it.
        click(menuItem(a, 0));
        assertTrue(BookmarkManager.getInstance().isBookmarked("museum"));
        click(menuItem(a, 0));
        assertFalse(BookmarkManager.getInstance().isBookmarked("museum"));

        // The screen handles the bookmark link itself, which returns true, and bookmarks the open
        // entry.
        assertTrue(link(a, "dfmp://bookmark"));
        assertTrue(BookmarkManager.getInstance().isBookmarked("museum"));
        // A new screen for the same entry starts with the remove button shown, so the state comes
        // from BookmarkManager and not from the earlier screen.
        EntryViewFragmentActivity again = open("museum");
        html(again);
        assertTrue(again.findViewById(R.id.removeBookmarkButton).isShown());
        assertFalse(again.findViewById(R.id.setBookmarkButton).isShown());
    }

    @Test
    public void theRatingDialogsStarsSendTheRatingToTheService() throws Exception {
        EntryViewFragmentActivity a = open("museum");
        html(a);
        // Snapshot of the live threads before the dialog opens, so newTimers can find any timer
        // thread the dialog starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        click(menuItem(a, 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Gives the star animation time to light the first star before it is checked.
        Launcher.settle(1800);
        assertEquals("the stars light up in turn", R.drawable.highlight_star, star(dialog, R.id.firstStar));
        dialog.findViewById(R.id.fourthStar).performClick();
        Launcher.settle(700);
        // No new Timer- thread may still run after a pick. An empty list is compared so that a
        // failure prints the leftover threads.
        assertEquals("a pick ends the stars' timer", new ArrayList<Thread>(), newTimers(before));
        dialog.findViewById(R.id.RateBtn).performClick();
        // The rating reaches the service asynchronously, so service.ratings is polled until it
        // holds a value; 4 is the fourth star.
        until(() -> !service.ratings("museum").isEmpty());
        assertEquals(Arrays.asList(4), service.ratings("museum"));
    }

    @Test
    public void aPageOpenedByUrlTakesLinksButtonsAndBookmarkTapsWithoutAnEntry() throws Exception {
        EntryViewFragmentActivity a = start(new Intent(app, EntryViewFragmentActivity.class).putExtra("url", "http://localhost:8765/media/icon.png"));
        // An ordinary http link returns false, which leaves loading to the web view.
        assertFalse("the web view loads it", link(a, "http://localhost:8765/media/other.png"));
        assertTrue(link(a, "dfmp://bookmark"));
        click(menuItem(a, 0));
        a.findViewById(R.id.setBookmarkButton).performClick();
        // With no entry id, the link, the menu item and the toolbar button all leave the bookmarks
        // empty.
        assertTrue(BookmarkManager.getInstance().getAllBookmarks().isEmpty());

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        a.findViewById(R.id.rateButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Launcher.settle(1800);
        assertEquals("the stars light up in turn", R.drawable.highlight_star, star(dialog, R.id.firstStar));
        // Cancelling must end the timer just as a pick does.
        dialog.findViewById(R.id.CancelBtn).performClick();
        Launcher.settle(700);
        assertEquals(new ArrayList<Thread>(), newTimers(before));
    }

    @Test
    public void theWebViewPausesInTheBackgroundAndTheLocationUpdatesEndWithTheScreen() {
        // The location permission is granted before setup, so the screen opened with
        // isHtmlActiveLocation true registers exactly one listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<EntryViewFragmentActivity> c = Robolectric.buildActivity(EntryViewFragmentActivity.class,
                new Intent(app, EntryViewFragmentActivity.class).putExtra("entryId", "welcome").putExtra("isHtmlActiveLocation", true)).setup();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        ShadowWebView web = shadowOf(web(c.get()));
        // The shadow's flag is cleared so that a resume seen later can only come from the restart,
        // not from setup.
        ReflectionHelpers.setField(web, "onResumeCalled", false);
        c.pause().stop();
        assertTrue(web.wasOnPauseCalled());
        // Stopping must pause the web view with no resume in between.
        assertFalse("paused in the background", web.wasOnResumeCalled());
        c.restart().start().resume();
        assertTrue(web.wasOnResumeCalled());
        c.pause().stop().destroy();
        // Destroying the screen must remove its location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aViewportTagThatIsNotSelfClosedIsCutAloneFromThePage() throws Exception {
        service.stop();
        // Copies the content to a temporary directory so one entry can be changed without touching
        // src/main/content.
        File root = Files.createTempDirectory("content").toFile();
        FileUtils.copyDirectory(new File("src/main/content"), root);
        File welcome = new File(root, "ContentService/Content/welcome");
        // The entry file holds its HTML escaped as &lt; and &gt;, so the replacement uses the same
        // escaping. It puts a viewport meta tag with no closing slash into the empty head.
        FileUtils.writeStringToFile(welcome, FileUtils.readFileToString(welcome, "UTF-8").replace("&lt;head&gt;&lt;/head&gt;",
                "&lt;head&gt;&lt;meta name=\"viewport\" content=\"width=device-width\"&gt;&lt;/head&gt;"), "UTF-8");
        service = new ContentService(8765, root);
        String page = html(open("welcome"));
        // Only the tag is cut out: the head is left empty and the body follows it directly.
        assertTrue(page, page.startsWith("<html><head></head><body"));
    }

    @Test
    public void sharesByEmailTwitterWithTheShortUrlAndFacebook() {
        EntryViewFragmentActivity a = open("museum");
        html(a);
        // drain empties the started-activity record, so each next() below sees only what one share
        // button starts.
        drain();
        View bar = a.findViewById(R.id.actionsContainer);
        bar.findViewById(R.id.toEmail).performClick();
        // unwrap returns the inner intent when a chooser was started, which exposes the
        // ACTION_SEND intent.
        Intent mail = unwrap(next());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Harbour Town: Maritime museum", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Seen in the Harbour Town app: "));

        bar.findViewById(R.id.toTwitter).performClick();
        Intent tweet = next();
        assertEquals(PostToTwitterActivity.class.getName(), tweet.getComponent().getClassName());
        String body = tweet.getStringExtra("body");
        // The tweet body ends with a short address on the service's /s/ path, so only the prefix
        // is compared.
        assertTrue(body, body.startsWith("Maritime museum -  via Harbour Town \n\nhttp://localhost:8765/s/"));

        bar.findViewById(R.id.toFacebook).performClick();
        Intent post = next();
        assertEquals(PostToFacebookActivity.class.getName(), post.getComponent().getClassName());
        // The post body carries the entry's full content address instead of the short one.
        assertEquals("Maritime museum - From Harbour Town: \n\nhttp://localhost:8765/ContentService/Content/museum", post.getStringExtra("body"));
    }

    /** Each link, as the web view hands it over, and what it starts. */
    @Test
    public void linksStartTheirActionsAndEachActionIsReportedToTheService() {
        // Each row holds a link, followed by texts that must all appear in describe's summary of
        // the intent the link starts. That summary gives the short component name, the action, the
        // data and the key=value extras.
        String[][] table = {
                {"tel:5550100", "action.DIAL tel:5550100"},
                {"mailto:info@harbour.example", "action.SENDTO mailto:info@harbour.example"},
                {"dfmp://Dial/5550100", "action.DIAL tel:5550100"},
                {"dfmp://SMS/to=5550100&body=See%20you", "action.SENDTO sms:5550100", "sms_body=See you"},
                {"dfmp://Email/to=info%40harbour.example&subject=Hello&body=Hi", "action.SEND null",
                        "EMAIL=[info@harbour.example]", "SUBJECT=Hello", "TEXT=Hi"},
                {"dfmp://Content/lighthouse", ".EntryViewFragmentActivity", "entryId=lighthouse"},
                {"dfmp://ContentList/news", ".FragmentTabsPager", "category=news", "tag=home"},
                {"dfmp://ContentGroup/guide", ".FragmentTabsPager", "category=guide", "tag=explore"},
                {"dfmp://Map/harbour", ".FragmentTabsPager", "category=harbour", "isMap=true"},
                {"dfmp://MapList/places", ".MapActivityForKindle", "listId=places"},
                {"dfmp://Search/ferry", ".ListViewActivity android.intent.action.SEARCH", "query=ferry"},
                {"dfmp://Note", ".EditNotesActivity", "note="},
                {"dfmp://Passkey", ".EditPasskeyActivity", "passkey="},
                {"dfmp://Briefcase", ".FragmentTabsPager", "openBriefcase=true"},
                {"dfmp://Browser/http://localhost:8765/media/icon.png", "action.VIEW http://localhost:8765/media/icon.png"},
                {"dfmp://EmbeddedVideo/http://localhost:8765/media/tour.mp4", "action.VIEW http://localhost:8765/media/tour.mp4"},
                {"dfmp://Item/1", "UnityPlayerUniter"},
                {"dfmp://Calendar/Add/?start=2024-06-01T10:00:00&end=2024-06-01T12:30:00&title=Museum%20visit&location=Quay%20Street%203",
                        "action.EDIT", "title=Museum visit", "eventLocation=Quay Street 3"},
        };
        EntryViewFragmentActivity a = open("museum");
        html(a);
        drain();
        List<String> reported = new ArrayList<String>();
        Intent started = null;
        for (String[] row : table) {
            // Each link must be handled by the screen and must start an activity, which next()
            // then reads.
            assertTrue(row[0], link(a, row[0]));
            started = next();
            assertNotNull(row[0], started);
            // Chooser intents are unwrapped first, so the row's texts are matched against the
            // intent inside.
            String seen = describe(unwrap(started));
            for (int i = 1; i < row.length; i++) assertTrue(row[0] + " started " + seen, seen.contains(row[i]));
            // Every row except the tel: link is expected among the actions the service records.
            if (!row[0].startsWith("tel:")) reported.add(row[0]);
        }
        // started still holds the last row's intent, the calendar one, and its times are checked
        // below.
        Intent event = unwrap(started);
        assertEquals("vnd.android.cursor.item/event", event.getType());
        // The extra is in milliseconds and is divided by 1000 to match time(), which also returns
        // seconds, so sub-second parts drop out.
        assertEquals(time(2024, 6, 1, 10, 0), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 1000);
        assertEquals(time(2024, 6, 1, 12, 30), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) / 1000);

        // Waits until the service has recorded at least as many actions as expected. The
        // comparison then uses sets, so order and repeats do not matter.
        until(() -> service.actions().size() >= reported.size());
        List<String> sent = new ArrayList<String>();
        for (Map<String, String> action : service.actions()) {
            // Each recorded action must name the open entry, museum, as its cid.
            assertEquals("museum", action.get("cid"));
            sent.add(action.get("dfmp"));
        }
        assertEquals(new TreeSet<String>(reported), new TreeSet<String>(sent));

        assertTrue(link(a, "dfmp://Search/lighthouse"));
        // The search link starts ListViewActivity, and Launcher.follow runs it with a limit of
        // 20000 and returns that screen.
        ListViewActivity results = Launcher.follow(next(), ListViewActivity.class, 20000);
        String found = Launcher.texts(results.findViewById(R.id.categoriesListView), new StringBuilder());
        // The results must include the lighthouse entry and leave out the welcome entry, so the
        // query filters the results.
        assertTrue(found, found.contains("The old lighthouse") && !found.contains("Welcome to Harbour Town"));

        assertTrue(link(a, "dfmp://dismiss"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void actionsThatWorkOnThisScreenTheServiceOrTheDownloads() throws Exception {
        EntryViewFragmentActivity a = open("museum");
        html(a);
        drain();
        assertTrue(link(a, "dfmp://PushTag/Push/Change?team=blue"));
        // The tag change reaches the service under App.instanceId and is polled until team reads
        // blue.
        until(() -> "blue".equals(service.tags(App.instanceId).get("team")));
        assertEquals("blue", service.tags(App.instanceId).get("team"));

        assertTrue(link(a, "dfmp://Rate"));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.RateBtn));
        rate.dismiss();

        // doAction is called directly with museum as the entry id, bypassing the web view.
        assertTrue(a.getBaseAppActivityHelper().doAction(null, "museum", "dfmp://Bookmark"));
        assertTrue(BookmarkManager.getInstance().isBookmarked("museum"));

        assertTrue(link(a, "dfmp://GameRoulette"));
        // GameRoulette is handled but starts no activity.
        assertNull(next());

        String pdf = "http://localhost:8765/media/guide.pdf";
        assertTrue(link(a, "dfmp://Download/" + pdf));
        // The download finishes in the background, so DownloadManager is polled until it knows the
        // file by its address.
        until(() -> DownloadManager.getInstance(a).getDownloadedFile(pdf) != null);
        assertNotNull(DownloadManager.getInstance(a).getDownloadedFile(pdf));
        AlertDialog queued = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.item_queued), shadowOf(queued).getMessage().toString());
        // The queued dialog's negative button leads to the tools screen opened on its Documents
        // list.
        queued.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        Intent tools = next();
        assertEquals(TabletToolsFragmentActivity.class.getName(), tools.getComponent().getClassName());
        assertEquals("Documents", tools.getStringExtra("toolsActionParam"));
    }

    @Test
    public void aPageWhoseMetaNamesMatchThePasskeyMetaTagsUnlocksThePasskeyForLaterRequests() throws Exception {
        EntryViewFragmentActivity a = open("open-day");
        html(a);
        WebView web = web(a);
        // onPageFinished is called by hand, which makes the screen load a javascript: URL that
        // calls HTMLOUT.addAppVersion.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // the page's last bridge call fills in the version and hands its result, one argument
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:HTMLOUT.addAppVersion((function"));
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        // Calls the bridge method as the page would, with a null argument.
        bridge(bridge, "addAppVersion", null);

        // Here members and open-day are separate ~-ended parts, and nothing is unlocked. The next
        // call joins them as members-open-day, and VIP is added.
        bridge(bridge, "processPasskeyMetaTags", "viewport~members~open-day~");
        assertFalse(PasskeysManager.getInstance().havePasskey("VIP"));
        bridge(bridge, "processPasskeyMetaTags", "viewport~members-open-day~");
        assertTrue(PasskeysManager.getInstance().havePasskey("VIP"));

        final List<String> cids = new ArrayList<String>();
        // The lounge list is requested again, and its first category must now include lounge-offer
        // but still not lounge-locked.
        BaseAppHelper.getResourceManager().getCategoryContentList(a.getApplicationConfiguration(), a.getSessionId(false), "lounge", true, null,
                new XmlResourceLoadedCallback<CategoryContentList>() {
                    public void xmlResourceLoaded(CategoryContentList list) {
                        for (ContentHeader h : list.getCategoryContent().get(0).getHeaders()) cids.add(h.getCid());
                    }
                });
        until(() -> cids.contains("lounge-offer"));
        assertTrue(cids.toString(), cids.contains("lounge-offer"));
        assertFalse(cids.contains("lounge-locked"));
    }

    private static void bridge(Object bridge, String name, String argument) throws Exception {
        // Looks up a method taking one String. The annotation check requires the
        // @JavascriptInterface marker that makes a method reachable from page script.
        Method m = bridge.getClass().getMethod(name, String.class);
        assertNotNull(name, m.getAnnotation(JavascriptInterface.class));
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }

    private EntryViewFragmentActivity open(String entryId) {
        return start(new Intent(app, EntryViewFragmentActivity.class).putExtra("entryId", entryId));
    }

    private EntryViewFragmentActivity start(Intent intent) {
        // Only idles after setup; waiting for content is left to html and until.
        EntryViewFragmentActivity a = Robolectric.buildActivity(EntryViewFragmentActivity.class, intent).setup().get();
        Launcher.idle();
        return a;
    }

    private static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.contentWebView);
    }

    /** The HTML the entry shows, once it has loaded. */
    private static String html(Activity a) {
        until(() -> shadowOf(web(a)).getLastLoadDataWithBaseURL() != null);
        Launcher.settle(200);
        // The extra settle lets work posted after the load run before the data is read.
        return shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    private static boolean link(Activity a, String url) {
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Called as the web view calls it for a link. A result of true means the screen handled
        // the link itself.
        boolean handled = client.shouldOverrideUrlLoading(web(a), url);
        Launcher.idle();
        return handled;
    }

    private static MenuItem menuItem(Activity a, int index) {
        Launcher.idle();
        return shadowOf(a).getOptionsMenu().getItem(index);
    }

    private static void click(MenuItem item) throws Exception {
        // invoke is found by name on the item's class and called by reflection, which runs the
        // item's action as a tap does.
        item.getClass().getMethod("invoke").invoke(item);
        Launcher.idle();
    }

    private static int star(Dialog dialog, int id) {
        // Returns the drawable resource id that the shadow records for the star's current image.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The timer threads started since the snapshot that still run. */
    private static List<Thread> newTimers(Set<Thread> before) {
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N, so live threads with that prefix that are
            // not in the snapshot are the new timers.
            if (!before.contains(t) && t.isAlive() && t.getName().startsWith("Timer-")) timers.add(t);
        }
        return timers;
    }

    private Intent next() {
        // Each call removes the intent it returns from the shadow's record, and returns null once
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void drain() {
        // Discards every recorded start so that later checks see only new ones.
        while (next() != null) {
        }
    }

    private Intent waitForStart() {
        Intent[] got = new Intent[1];
        // Keeps the intent from the call that succeeded, since calling next() again would remove a
        // different one.
        until(() -> (got[0] = next()) != null);
        return got[0];
    }

    private static Intent unwrap(Intent i) {
        // A chooser's target sits inside it under EXTRA_INTENT; any other intent is returned as it
        // is.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(i.getComponent() == null ? "" : i.getComponent().getShortClassName());
        sb.append(' ').append(i.getAction()).append(' ').append(i.getDataString());
        if (i.getExtras() != null) {
            // Keys are sorted and cut to the part after the last dot, so
            // android.intent.extra.SUBJECT reads SUBJECT. String arrays print their items, so the
            // email extra reads EMAIL=[...].
            for (String k : new TreeSet<String>(i.getExtras().keySet())) {
                Object v = i.getExtras().get(k);
                sb.append(' ').append(k.substring(k.lastIndexOf('.') + 1)).append('=')
                        .append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
            }
        }
        return sb.toString();
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the result depends only on the given
        // values and the default time zone.
        c.clear();
        // Calendar months count from 0, so month 6 is set as 5.
        c.set(year, month - 1, day, hour, minute, 0);
        // Returns seconds, to match the extras divided by 1000 in the calendar check.
        return c.getTimeInMillis() / 1000;
    }

    private static void until(BooleanSupplier done) {
        // Returns without failing once 15 seconds pass, so a condition that must hold is asserted
        // after the call.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Launcher.settle(100);
    }

    private static void reset(Class<?> c, String field) throws Exception {
        // getDeclaredField together with setAccessible reaches a private static field, and set
        // with a null target writes the static value.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
