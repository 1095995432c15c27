/*
 * Robolectric tests that drive FragmentTabsPager end to end. Each test starts a local content
 * service with regex edits to the sample configuration and follows the launcher intent until a
 * FragmentTabsPager exists. It then works the tabs, pager, bottom navigation, drawer, carousel,
 * options menu and list rows. Activity starts are read from the shadow application's
 * started-activity queue, so helpers drain that queue before an action and take the next intent
 * after it. Static app and fragment state is reset before each test and the service is stopped
 * after, so no test sees values left by an earlier one.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.LoaderCursorSupport.CursorLoaderListFragment;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

/**
 * The phone main screen, started from the launcher with the content service stand-in serving the
 * sample content, or a copy of it with the configuration edited.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentTabsPagerTest {
    private ContentService service;

    /**
     * Restores the static flags that App, the activity helper, the list fragment and
     * FragmentTabsPager read, so each test starts from the same state.
     */
    @Before
    public void reset() {
        App.isAppStartPopupsDisplayed = true;
        App.isScheduledPopupsDisplayed = true;
        App.isFragmentInitiated = false;
        App.activityCount = 0;
        BaseAppActivityFragmentHelper.haltTwitter = false;
        CursorLoaderListFragment.prevCategoryKey = null;
        FragmentTabsPager.currentIntent = null;
    }

    @After
    public void stopService() {
        // The null check covers tests that never reached Launcher.serve.
        if (service != null) service.stop();
    }

    /** Serves the sample content with the configuration edited by regex/replacement pairs. */
    private FragmentTabsPager start(String... edits) throws Exception {
        // Edits come in regex/replacement pairs: start("a", "b") replaces matches of a with b, so
        // the argument count is always even.
        service = Launcher.serve(edits);
        // The launcher intent passes through the start-up activities, hence the long 30 second
        // wait for a FragmentTabsPager to be created.
        FragmentTabsPager pager = Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        assertNotNull(pager);
        // Clears the start-up activity starts so that a test's first next() returns the intent of
        // its own action.
        drain();
        return pager;
    }

    private static FragmentTabsPager follow(Intent intent) {
        // Used for intents already read from the queue, so a shorter wait than start() is enough.
        FragmentTabsPager pager = Launcher.follow(intent, FragmentTabsPager.class, 20000);
        assertNotNull(pager);
        return pager;
    }

    /**
     * Lets pending work run for 300 ms, then the empty-bodied loop pops started activities until
     * the queue returns null.
     */
    private static void drain() {
        Launcher.settle(300);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** The next activity started, waiting for background loads to deliver it. */
    private static Intent next() {
        // Returns null when nothing starts within 5 seconds, which the Home test relies on to show
        // that no activity was started.
        return SplashScreenActivityTest.nextStarted(5000);
    }

    /**
     * Returns the first CursorLoaderListFragment whose "category" argument equals key, or null;
     * callers dereference the result, so a missing page fails the test.
     */
    static CursorLoaderListFragment page(FragmentTabsPager pager, String key) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof CursorLoaderListFragment && key.equals(f.getArguments().getString("category"))) {
                return (CursorLoaderListFragment) f;
            }
        }
        return null;
    }

    private static String texts(View v) {
        // Collects the text of every view under v into one string, used for contains checks.
        return Launcher.texts(v, new StringBuilder());
    }

    /** Taps a header row of the page's list as the list reports it. */
    private static Intent tap(CursorLoaderListFragment page, int group, int child) {
        // Draining first makes sure next() returns the intent from this click and not one left
        // over from earlier.
        drain();
        ExpandableListView list = page.getExpandableListView();
        // performItemClick takes a flat position that counts group rows and expanded children. For
        // example, if group 0 is expanded with five children, then (1, 0) is flat position 7:
        // group 0 at 0, its children at 1 to 5, group 1 at 6.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return next();
    }

    /**
     * Builds a header from the map keys the factory reads, with a fixed title and an empty
     * summary, so a click can be tested for any content type without a matching row in the list.
     */
    private static ContentHeader header(String cid, String type, String extRef) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Cid", cid);
        data.put("Title", "x");
        data.put("Summary", "");
        data.put("ContentDataType", type);
        data.put("ExternalReference", extRef);
        return ContentHeader.FACTORY.createObject(data);
    }

    private static TabWidget strip(FragmentTabsPager pager) {
        // The tab indicator strip; its visibility shows whether the current category keeps the tab
        // bar.
        return (TabWidget) pager.findViewById(android.R.id.tabs);
    }

    @Test
    public void eachCategoryIsAPageOfItsTypeAndTheBarsFollowItsSettings() throws Exception {
        // The lazy .*? groups stop at the first DisplayGroupNav and the first DisplayHeaderBar
        // after the gallery key, so only gallery's two flags become false and the other categories
        // keep their bars.
        FragmentTabsPager pager = start("(<string>gallery</string>.*?DisplayGroupNav</key>)<true/>(.*?DisplayHeaderBar</key>)<true/>", "$1<false/>$2<false/>");
        // Robolectric's TabHost keeps the tabs without indicator views, so a tap on a tab is the
        // TabHost selection that the tab's click makes.
        TabHost host = (TabHost) pager.findViewById(android.R.id.tabhost);
        // The default Home tab holds three categories, one pager page each.
        assertEquals(3, pager.mViewPager.getAdapter().getCount());
        assertTrue(texts(page(pager, "news").getView()).contains("Welcome to Harbour Town"));

        // Selecting a tab must move the pager; the settle lets the page change and its loader
        // finish.
        host.setCurrentTab(1);
        Launcher.settle(1500);
        assertEquals(1, pager.mViewPager.getCurrentItem());
        assertTrue(page(pager, "gallery").getExpandableListView().getExpandableListAdapter() instanceof CategoriesContentListGridAdapter);
        assertEquals("gallery", App.currentCategoryKey);
        // Gallery's edited flags hide both the action bar and the tab strip while it is current.
        assertFalse(pager.getSupportActionBar().isShowing());
        assertEquals(View.GONE, strip(pager).getVisibility());

        // This checks the reverse direction, so a pager swipe must move the tab selection.
        pager.mViewPager.setCurrentItem(2);
        Launcher.settle(1500);
        assertEquals(2, host.getCurrentTab());
        assertEquals("alerts", App.currentCategoryKey);
        // Alerts keeps its default true flags, so both bars return on leaving gallery.
        assertTrue(pager.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, strip(pager).getVisibility());
        host.setCurrentTab(0);
        Launcher.settle(500);
        assertEquals(0, pager.mViewPager.getCurrentItem());

        // Explore: a Metro page of cards, and a ListMultiView page showing its first HTML entry.
        BottomNavigationView nav = (BottomNavigationView) pager.findViewById(R.id.bottom_navigation);
        ((ViewGroup) nav.getChildAt(0)).getChildAt(1).performClick();
        // The second bottom-navigation item starts a new FragmentTabsPager for the Explore tab.
        FragmentTabsPager explore = follow(next());
        assertTrue(page(explore, "featured").getExpandableListView().getExpandableListAdapter() instanceof CategoriesContentHorizontalListAdapter);
        ExpandableListView guide = page(explore, "guide").getExpandableListView();
        // A ListMultiView page hides its list and appends a WebView as the last child of the
        // list's parent.
        assertEquals(View.GONE, guide.getVisibility());
        ViewGroup parent = (ViewGroup) guide.getParent();
        assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof WebView);
    }

    @Test
    public void bottomNavigationOpensTheTabAndFullScreenHidesTheBars() throws Exception {
        // No edits, so the configuration's default bottom navigation is used.
        FragmentTabsPager pager = start();
        BottomNavigationView nav = (BottomNavigationView) pager.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(4, nav.getMenu().size());
        ((ViewGroup) nav.getChildAt(0)).getChildAt(3).performClick();
        // Tapping the fourth item, index 3, starts FragmentTabsPager with ITEM_POSITION 3, so the
        // tab index equals the item's position in the menu.
        Intent intent = next();
        assertEquals(FragmentTabsPager.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));

        View button = pager.findViewById(R.id.btnFullScreen);
        // The full-screen button toggles, and the second click must restore exactly what the first
        // one hid.
        button.performClick();
        Launcher.settle(200);
        assertEquals(View.GONE, strip(pager).getVisibility());
        assertFalse(pager.getSupportActionBar().isShowing());
        button.performClick();
        Launcher.settle(200);
        assertEquals(View.VISIBLE, strip(pager).getVisibility());
        assertTrue(pager.getSupportActionBar().isShowing());
    }

    @Test
    public void theDrawerGridOpensATabBadgesCountUnviewedAlertsAndTheFunctionIconActs() throws Exception {
        // Two pairs: the bottom navigation style becomes a drawer, and the Search function becomes
        // a link to the gallery group.
        FragmentTabsPager pager = start("<string>Bottom</string>", "<string>DFM-Drawer-A</string>",
                "<string>dfmp://Search</string>", "<string>dfmp://ContentGroup/gallery</string>");
        assertEquals(View.VISIBLE, pager.findViewById(R.id.layout_DrawerHolder).getVisibility());
        // The drawer is expected to be open as soon as the screen shows.
        assertTrue(((SlidingDrawer) pager.findViewById(R.id.fragmentDrawer)).isOpened());
        GridView grid = (GridView) pager.findViewById(R.id.gridSection);
        assertTrue(texts(grid).contains("Social"));
        // Grid cell 1 maps to tab position 1 in the started intent.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(1, next().getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));

        // One of the two alerts viewed leaves one unviewed on the Home cell.
        pager.mViewPager.setCurrentItem(2);
        Launcher.settle(1500);
        tap(page(pager, "alerts"), 0, 0);
        pager.getBaseAppActivityHelper().updateNotificationCountsInTab(App.ac, true);
        TextView badge = (TextView) grid.getChildAt(0).findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // The primary function icon opens its group, here the gallery page of Home.
        pager.mViewPager.setCurrentItem(0);
        Launcher.settle(1500);
        Menu menu = shadowOf(pager).getOptionsMenu();
        // The menu item starts an activity, so older starts are cleared first.
        drain();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        FragmentTabsPager gallery = follow(next());
        // Gallery is the second category of Home, hence pager item 1.
        assertEquals(1, gallery.mViewPager.getCurrentItem());
    }

    @Test
    public void theCarouselOpensATabAndItsArrowsStepByFour() throws Exception {
        // Reads the shipped configuration and cuts out the social category's dict, up to the end
        // of the tab array.
        String social = new String(Files.readAllBytes(Paths.get("src/main/content/ContentService/App/Config")), StandardCharsets.UTF_8);
        social = social.substring(social.indexOf("    <dict>\n      <key>Key</key><string>social</string>"), social.indexOf("  </array>\n  <key>BriefcaseItems"));
        StringBuilder more = new StringBuilder();
        // Six copies are inserted before the array end, so there are 4 + 6 = 10 tabs, more than
        // the carousel shows at once.
        for (int i = 0; i < 6; i++) more.append(social);
        // "$" in the copied text is escaped because a replacement string reads "$" as a group
        // reference.
        FragmentTabsPager pager = start("<string>Bottom</string>", "<string>Carousel</string>",
                "  </array>\n  <key>BriefcaseItems", more.toString().replace("$", "\\$") + "  </array>\n  <key>BriefcaseItems");
        assertEquals(View.VISIBLE, pager.findViewById(R.id.carousal).getVisibility());
        CarouselListView carousel = (CarouselListView) pager.findViewById(R.id.scroll);
        assertEquals(10, carousel.getAdapter().getCount());
        pager.findViewById(R.id.right_arrow).performClick();
        Launcher.settle(200);
        // One right-arrow click moves the first shown view from index 0 to 4.
        assertEquals(4, carousel.getLeftViewIndex());
        carousel.performItemClick(carousel.getChildAt(2), 2, 2);
        // The clicked position becomes the tab position in the started intent.
        assertEquals(2, next().getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
    }

    @Test
    public void aHeaderTapActsByItsContentType() throws Exception {
        FragmentTabsPager pager = start();
        CursorLoaderListFragment news = page(pager, "news");
        Intent entry = tap(news, 0, 0);
        assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("welcome", entry.getStringExtra("entryId"));
        Intent dial = tap(news, 0, 2);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // Mail and SMS rows start a chooser, so the real intent is carried in EXTRA_INTENT.
        Intent mail = tap(news, 0, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("visitors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent sms = tap(news, 0, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:+15550101", sms.getDataString());
        // A document row opens the file's URL on the local service.
        assertEquals("http://localhost:8765/media/guide.pdf", tap(news, 1, 0).getDataString());
        assertEquals(Intent.ACTION_VIEW, tap(news, 1, 2).getAction());
        Intent map = tap(news, 1, 3);
        // A map row opens tab 2 with IS_MAP set, not a separate map activity.
        assertEquals(2, map.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
        assertTrue(map.getBooleanExtra(FragmentTabsPager.IS_MAP, false));

        // Each row gives a content type, its external reference and the activity class its click
        // must start.
        String[][] screens = {{"QR", "", "com.google.zxing.client.android.CaptureActivity"},
                {"Play4Fun", "quiz", "com.evnerel.sgp4f.UnityPlayerUniter"},
                {"SSIDRequired", "w1", WageringActivity.class.getName()},
                {"LoyaltyLink", "l1", LoyaltyLinkingActivity.class.getName()}};
        for (String[] s : screens) {
            drain();
            // The click is called directly because no list row carries these types.
            news.contentHeaderClick(header("x", s[0], s[1]));
            // s[0] is the assertion message, so a failure names the content type that went wrong.
            assertEquals(s[0], s[2], next().getComponent().getClassName());
        }

        // A List header opens the nested list in the page; Home goes back to the tab.
        drain();
        // A List header replaces the page's content with the nested list instead of starting an
        // activity.
        tap(news, 1, 4);
        Launcher.settle(1500);
        assertTrue(texts(news.getView()).contains("The old lighthouse"));
        // Home on a nested list restarts tab 0 and finishes the current activity.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        Intent home = next();
        assertEquals(0, home.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
        assertTrue(pager.isFinishing());
        FragmentTabsPager back = follow(home);
        // On a top-level page Home starts nothing, which next() reports as null.
        shadowOf(back).clickMenuItem(android.R.id.home);
        assertNull(next());

        // A List:Metro header opens its category's tab and page, shown as cards.
        page(back, "news").contentHeaderClick(header("featured", "List:Metro", ""));
        FragmentTabsPager explore = follow(next());
        assertEquals("featured", App.currentCategoryKey);
        assertTrue(page(explore, "featured").getExpandableListView().getExpandableListAdapter() instanceof CategoriesContentHorizontalListAdapter);
    }

    @Test
    public void aGroupListHeaderOpensItsTabAtItsCategory() throws Exception {
        FragmentTabsPager pager = start();
        ((ViewGroup) ((BottomNavigationView) pager.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(1).performClick();
        FragmentTabsPager explore = follow(next());
        ((TabHost) explore.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The long settle lets the groups page load before its row is tapped.
        Launcher.settle(2000);
        Intent intent = tap(page(explore, "groups"), 0, 0);
        // The group list header points at tab 0, and the new activity opens at that group's
        // category, gallery, page 1.
        assertEquals(0, intent.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
        FragmentTabsPager home = follow(intent);
        assertEquals(1, home.mViewPager.getCurrentItem());
        assertEquals("gallery", App.currentCategoryKey);
    }

    @Test
    public void searchShowsTheServiceResultsAndTheBriefcaseOpensTheTools() throws Exception {
        FragmentTabsPager pager = start();
        Menu menu = shadowOf(pager).getOptionsMenu();
        SearchView search = null;
        MenuItem briefcase = null;
        // The menu is scanned rather than indexed, so the test does not depend on item order: the
        // SearchView action view marks search and the submenu marks the briefcase.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) search = (SearchView) menu.getItem(i).getActionView();
            if (menu.getItem(i).hasSubMenu()) briefcase = menu.getItem(i);
        }
        // The true argument submits the query, which makes the page reload with the service's
        // results.
        search.setQuery("lighthouse", true);
        Launcher.settle(2000);
        String shown = texts(page(pager, "news").getView());
        assertTrue(shown, shown.contains("The old lighthouse"));
        assertFalse(shown, shown.contains("Welcome to Harbour Town"));

        Menu tools = briefcase.getSubMenu();
        // The briefcase submenu holds five tools; the first one opens the tools activity with
        // "Bookmarks".
        assertEquals(5, tools.size());
        drain();
        tools.performIdentifierAction(tools.getItem(0).getItemId(), 0);
        Intent bookmarks = next();
        assertEquals(TabletToolsFragmentActivity.class.getName(), bookmarks.getComponent().getClassName());
        assertEquals("Bookmarks", bookmarks.getStringExtra("toolsActionParam"));
    }

    @Test
    public void theRatingPromptNeedsEveryTriggerAndRateNowOpensTheStore() throws Exception {
        // The day trigger is raised from 3 to 30 so that install time can be moved across the
        // threshold.
        FragmentTabsPager pager = start("(DaysCountTrigger</key>)<integer>3</integer>", "$1<integer>30</integer>");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Visit and content counts are raised here so that, between the two restarts, only the
        // install age changes.
        for (int i = 0; i < 5; i++) AppSharedPreferences.Macroview.incrementAppVisitCount();
        for (int i = 0; i < 10; i++) AppSharedPreferences.Macroview.incrementContentVisitCount();
        // One day is 86,400,000 ms; 29 days is below the 30-day trigger, so no prompt appears.
        long day = 24L * 60 * 60 * 1000;
        AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis() - 29 * day);
        // The prompt is checked when a new FragmentTabsPager starts, so a fresh instance is
        // created after each change.
        follow(new Intent(pager, FragmentTabsPager.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At 31 days every trigger is met and the dialog shows.
        AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis() - 31 * day);
        follow(new Intent(pager, FragmentTabsPager.class));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rate Now opens the store URI for the app's package and records that the app was rated.
        assertEquals("market://details?id=com.talreria.core", next().getDataString());
        assertTrue(AppSharedPreferences.Macroview.isAppRated());
    }

    @Test
    public void theTwitterFeedRowTicksThroughTheTweets() throws Exception {
        FragmentTabsPager pager = start();
        ((ViewGroup) ((BottomNavigationView) pager.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(3).performClick();
        FragmentTabsPager social = follow(next());
        ExpandableListView list = page(social, "social").getExpandableListView();
        // The feed group starts collapsed, and clicking flat position 0 opens it.
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(null, 0, 0);
        Launcher.settle(500);
        String first = texts(list);
        assertTrue(first, first.contains("harbourtown"));
        String now = first;
        // Polls for up to 400 rounds of 50 ms until the row text changes, which shows the feed is
        // ticking.
        for (int i = 0; i < 400 && now.equals(first); i++) {
            Launcher.settle(50);
            // Advancing the main looper's clock runs the delayed posts that move the feed along.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            now = texts(list);
        }
        assertFalse(now, now.equals(first));

        // Reloads, as a closed search makes them, keep the page's one tweet thread.
        long threads = twitterThreads();
        // Two reloads in a row must not add a second tweet thread for the page.
        page(social, "social").initContent("social", false);
        page(social, "social").initContent("social", false);
        Launcher.settle(1500);
        assertEquals(threads, twitterThreads());
    }

    private static long twitterThreads() {
        // A thread counts when its class is declared inside startTwitterThread. getEnclosingMethod
        // returns null for other classes, which String.valueOf turns into "null", so those threads
        // never match.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> String.valueOf(t.getClass().getEnclosingMethod()).contains("CursorLoaderListFragment.startTwitterThread")).count();
    }

    @Test
    public void withoutSearchOrBriefcaseTheSecondFunctionItemAlsoOpensThePrimaryGroup() throws Exception {
        // Search is replaced by the gallery group and the briefcase by the alerts group, which
        // leaves two plain menu items.
        FragmentTabsPager pager = start("<string>dfmp://Search</string>", "<string>dfmp://ContentGroup/gallery</string>",
                "<string>dfmp://Briefcase</string>", "<string>dfmp://ContentGroup/alerts</string>");
        Menu menu = shadowOf(pager).getOptionsMenu();
        assertEquals(2, menu.size());
        // Without the briefcase, the second item still needs its own icon.
        assertNotNull(menu.getItem(1).getIcon());
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        // Even though the second item is configured for alerts, it opens the gallery page, item 1,
        // as the primary group does.
        assertEquals(1, follow(next()).mViewPager.getCurrentItem());
    }
}
