/*
 * Drives the tablet main screen under Robolectric on an extra-large landscape screen, or portrait
 * for one test, against a ContentService serving the sample content with optional regex edits to
 * its configuration. Each test runs reset first, then calls start, then acts on the list pane,
 * entry pane, map fragment, action bar and options menu, and calls Launcher.settle after each step
 * so loaders, fragment transactions and started activities can finish before the asserts. The page
 * helper polls until a category list has loaded, and shown reads the static contentItem to tell
 * which entry the entry pane holds. Every test here calls start first, because stopService stops
 * the service that start assigns.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talreria.contentservice.ContentService;
import com.talreria.core.LoaderCursorSupport.CursorLoaderListFragment;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletListFragment;
import com.talreria.core.tools.AppSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The tablet main screen, started from the launcher on a tablet's screen with the content service
 * stand-in serving the sample content, or a copy of it with the configuration edited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletFragmentTabsPagerTest {
    /**
     * Assigned by start in each test and stopped after it; the rating step of the menu test also
     * reads the ratings it received.
     */
    private ContentService service;

    /** The device's screen class is cached for the process; each test's screen is its own. */
    private static void forgetDeviceFeatures() throws Exception {
        // The field is static, so the null receiver in set is enough, and clearing it keeps an
        // earlier test's cached screen class from being used with this test's qualifiers.
        Field features = App.class.getDeclaredField("deviceFeatures");
        features.setAccessible(true);
        features.set(null, null);
    }

    @Before
    public void reset() throws Exception {
        // Runs before every test, because the static fields cleared below would otherwise carry
        // one test's screen, category and history into the next.
        forgetDeviceFeatures();
        // With both flags set, no start-up or scheduled popup covers the screen; the rating prompt
        // in the prompt test still appears with them set.
        App.isAppStartPopupsDisplayed = true;
        App.isScheduledPopupsDisplayed = true;
        // The nested-list test asserts that Home sets this back to false, so each test has to
        // start from false.
        App.isNestList = false;
        // Cleared so no category key left by an earlier test is carried into this test's first
        // page load.
        CursorLoaderListFragment.prevCategoryKey = null;
        // Until this test's entry pane loads an entry, shown returns null rather than an earlier
        // test's cid.
        TabletFragmentTabsPager.contentItem = null;
        // A fresh History means back presses walk only the entries opened in this test; the first
        // test needs exactly one entry under the second.
        TabletEntryViewFragment.goBackObject = new TabletEntryViewFragment.History();
    }

    @After
    public void stopService() throws Exception {
        // Runs after each test and fails if service was never assigned, which is why every test
        // opens with start.
        service.stop();
        forgetDeviceFeatures();
    }

    /** Serves the sample content with the configuration edited by regex/replacement pairs. */
    private TabletFragmentTabsPager start(String... edits) throws Exception {
        // The edits come in pairs, each regex followed by its replacement, for example
        // "<string>Bottom</string>" followed by "<string>DFM-Drawer-A</string>".
        service = Launcher.serve(edits);
        TabletFragmentTabsPager pager = Launcher.follow(AppStartTest.launcher(), TabletFragmentTabsPager.class, 30000);
        assertNotNull(pager);
        // Draining after the settle empties the queue of activities started during start-up, so a
        // later next returns an intent started by the test itself.
        Launcher.settle(1000);
        drain();
        return pager;
    }

    /**
     * The loop has an empty body: it pops started intents until the shadow application reports
     * none.
     */
    private static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static Intent next() {
        return SplashScreenActivityTest.nextStarted(5000);
    }

    private static TabletListFragment list(TabletFragmentTabsPager pager) {
        return (TabletListFragment) pager.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    }

    private static Fragment entry(TabletFragmentTabsPager pager) {
        return pager.getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
    }

    /** The list pane's category page, once its list has loaded. */
    private static CursorLoaderListFragment page(TabletFragmentTabsPager pager) {
        // Tries up to 50 times, settling 100 ms between tries, and returns null if the list never
        // gets a group.
        for (int i = 0; i < 50; i++) {
            Fragment page = list(pager).getChildFragmentManager().findFragmentById(R.id.tabletCategoryContent);
            // The page is treated as not loaded while it is missing or its view has not been
            // created yet, because getExpandableListView needs that view.
            ExpandableListView list = page == null || page.getView() == null ? null : ((CursorLoaderListFragment) page).getExpandableListView();
            if (list != null && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0) {
                return (CursorLoaderListFragment) page;
            }
            Launcher.settle(100);
        }
        return null;
    }

    /** The cid of the entry the entry pane shows. */
    private static String shown() {
        return TabletFragmentTabsPager.contentItem == null ? null : TabletFragmentTabsPager.contentItem.getContentHeader().getCid();
    }

    private static String texts(View v) {
        return Launcher.texts(v, new StringBuilder());
    }

    private static void tap(CursorLoaderListFragment page, int group, int child) {
        ExpandableListView list = page.getExpandableListView();
        // Converts (group, child) into a packed position and then into the flat index that
        // performItemClick expects. For example, if group 0 were expanded with three children,
        // group 1 child 4 would be flat index 9: 0 for group 0, 1 to 3 for its children, 4 for
        // group 1, and 5 to 9 for its first five children.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        Launcher.settle(1000);
    }

    /** On the second tab's third category, taps the first header: the Sections GroupList. */
    private static TabletFragmentTabsPager tapTheSectionsGroupListHeader(TabletFragmentTabsPager pager) {
        // ITEM_POSITION counts from 0, so 1 opens the second tab. Child 2 of the category bar is
        // the third category, and tap(…, 0, 0) taps the first header of its first group.
        pager = Launcher.follow(new Intent(pager, TabletFragmentTabsPager.class).putExtra(TabletFragmentTabsPager.ITEM_POSITION, 1), TabletFragmentTabsPager.class, 20000);
        ((ViewGroup) list(pager).getView().findViewById(R.id.tabletCategoryBar)).getChildAt(2).performClick();
        Launcher.settle(1500);
        tap(page(pager), 0, 0);
        Launcher.settle(1500);
        return pager;
    }

    /** Runs a menu item as a tap on it does: its click listener, else its intent. */
    private static void click(MenuItem item) throws Exception {
        // invoke is looked up by reflection because MenuItem does not declare it, so this works
        // only if the menu's implementation class has a public no-argument invoke.
        item.getClass().getMethod("invoke").invoke(item);
        Launcher.settle(300);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth first and checks each view before its children, so it returns the first
        // match in tree order, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Fragment map(TabletFragmentTabsPager pager) {
        return pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
    }

    @Test
    public void opensOnTheRequestedTabAndBackWalksTheEntryHistory() throws Exception {
        TabletFragmentTabsPager home = start();
        // The first tab opens with its first entry already loaded, and the single child of
        // fragment_container shows the entry pane was added only once.
        assertEquals("welcome", shown());
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.fragment_container)).getChildCount());
        tap(page(home), 0, 1);
        assertEquals("open-day", shown());
        // The first back press takes open-day off the history and shows welcome again. The second
        // has nothing left to take, so the activity finishes.
        home.onBackPressed();
        Launcher.settle(1000);
        assertEquals("welcome", shown());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // The new instance opens on the second tab and shows that tab's first entry, "museum",
        // with the entry pane still added only once.
        TabletFragmentTabsPager explore = Launcher.follow(new Intent(home, TabletFragmentTabsPager.class).putExtra(TabletFragmentTabsPager.ITEM_POSITION, 1), TabletFragmentTabsPager.class, 20000);
        assertNotNull(page(explore));
        String listed = texts(list(explore).getView());
        assertTrue(listed, listed.contains("Guide") && listed.contains("Sections") && listed.contains("Maritime museum"));
        assertEquals("museum", shown());
        assertEquals(1, ((ViewGroup) explore.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void theLandscapeListSwitchesTabsAMapTabShowsTheMapPaneAndHomeLeavesANestedList() throws Exception {
        TabletFragmentTabsPager pager = start();
        ActionBar bar = pager.getSupportActionBar();
        // In landscape the tabs are the action bar's list navigation, one item for each of the
        // four tabs.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(4, bar.getNavigationItemCount());
        // The first Spinner in the decor view is taken to be the action bar's tab list.
        Spinner tabs = find(pager.getWindow().getDecorView(), Spinner.class);
        // Index 2 is the third tab, a map tab, so the map fragment is shown and the entry pane is
        // hidden. Going back to 0 reverses both.
        tabs.setSelection(2);
        Launcher.settle(1500);
        assertEquals(2, TabletFragmentTabsPager.itemPosition);
        assertTrue(map(pager).isVisible());
        assertTrue(entry(pager).isHidden());
        tabs.setSelection(0);
        Launcher.settle(1500);
        assertTrue(map(pager).isHidden());
        assertTrue(entry(pager).isVisible());
        assertTrue(texts(list(pager).getView()).contains("Gallery"));

        // Home has no drawer to open in landscape; after a List header nested its list in the
        // pane, Home shows the tab's list again.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        // Group 1, child 4 is a List header, and tapping it nests that header's list inside the
        // pane.
        tap(page(pager), 1, 4);
        assertTrue(texts(page(pager).getView()).contains("The old lighthouse"));
        // Home then restores the tab's own list, whose first entry is "Welcome to Harbour Town",
        // and clears isNestList.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        Launcher.settle(1500);
        assertTrue(texts(page(pager).getView()).contains("Welcome to Harbour Town"));
        assertFalse(App.isNestList);
    }

    @Test
    public void theFirstMapTapShowsItsItemAsALaterOneDoes() throws Exception {
        TabletFragmentTabsPager pager = start();
        // Group 1, child 3 of the first tab is a map item, and its very first display must already
        // show its single marker.
        tap(page(pager), 1, 3);
        GoogleMap map = MapViewFragmentActivityTest.map(map(pager));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Harbour office", map.getMarkers().get(0).getTitle());

        TabletFragmentTabsPager again = Launcher.follow(new Intent(pager, TabletFragmentTabsPager.class), TabletFragmentTabsPager.class, 20000);
        // The second screen reaches the same map item through an action string passed to doAction,
        // not a list tap, and must still end with one marker and no duplicate.
        again.getBaseAppActivityHelper().doAction(null, null, "dfmp://Map/harbour");
        Launcher.settle(1000);
        assertEquals(1, MapViewFragmentActivityTest.map(map(again)).getMarkers().size());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void inPortraitTheListSlidesOverTheEntryAndTheDropdownSwitchesTabs() throws Exception {
        TabletFragmentTabsPager pager = start();
        View panel = pager.findViewById(R.id.contentList);
        // The open panel is 400 dp converted to pixels for this screen, so the test compares
        // pixels rather than dp.
        int open = Utils.dpToScaledPixels(pager, 400);
        assertEquals(open, panel.getLayoutParams().width);
        Menu menu = shadowOf(pager).getOptionsMenu();
        // The second menu item, which the menu test shows is the bookmark item, stays hidden while
        // the list panel is open and there is no entry to act on.
        assertFalse(menu.getItem(1).isVisible());

        tap(page(pager), 0, 1);
        Launcher.settle(2500);
        assertEquals("open-day", shown());
        // Opening an entry collapses the panel to width 0 and reveals that item. Home then reopens
        // the panel at full width.
        assertEquals(0, panel.getLayoutParams().width);
        assertTrue(menu.getItem(1).isVisible());
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(open, panel.getLayoutParams().width);

        // In portrait the tabs are picked through the custom action bar view, and a click on it
        // toggles the dropdown ListView.
        View picker = pager.getSupportActionBar().getCustomView().findViewById(R.id.selectedSpinner1);
        ListView dropdown = (ListView) pager.findViewById(R.id.spinnerDropdown);
        picker.performClick();
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        // Row 3 is the fourth tab. Picking it hides the dropdown, loads "ferry" and sets the
        // current category key to "social".
        dropdown.performItemClick(null, 3, 3);
        Launcher.settle(1500);
        assertEquals(View.GONE, dropdown.getVisibility());
        assertEquals("ferry", shown());
        assertEquals("social", App.currentCategoryKey);
    }

    @Test
    public void theDrawerGridOpensATabAndASectionWithoutSectionNavHidesIt() throws Exception {
        // The first pair swaps the Bottom layout for drawer A. The second pair captures everything
        // from the places string up to the first DisplaySectionNav key after it, keeps it through
        // $1, and replaces only the true that follows with false.
        TabletFragmentTabsPager pager = start("<string>Bottom</string>", "<string>DFM-Drawer-A</string>",
                "(<string>places</string>.*?DisplaySectionNav</key>)<true/>", "$1<false/>");
        // With the drawer layout there is no list navigation, and the drawer holder starts
        // visible.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, pager.getSupportActionBar().getNavigationMode());
        View holder = pager.findViewById(R.id.layout_DrawerHolder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        GridView grid = (GridView) pager.findViewById(R.id.gridSection);
        // Grid cell 2 opens the third tab, the map tab. Because DisplaySectionNav is off for that
        // section, the drawer holder goes to GONE.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Launcher.settle(1500);
        assertEquals(2, TabletFragmentTabsPager.itemPosition);
        assertTrue(map(pager).isVisible());
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void theCarouselOpensATab() throws Exception {
        TabletFragmentTabsPager pager = start("<string>Bottom</string>", "<string>Carousel</string>");
        assertEquals(View.VISIBLE, pager.findViewById(R.id.carousal).getVisibility());
        CarouselListView carousel = (CarouselListView) pager.findViewById(R.id.scroll);
        // The carousel holds one item for each of the four tabs, and item 1 opens the second tab
        // at its first entry, "museum".
        assertEquals(4, carousel.getAdapter().getCount());
        carousel.performItemClick(carousel.getChildAt(1), 1, 1);
        Launcher.settle(1500);
        assertEquals("museum", shown());
        assertTrue(texts(list(pager).getView()).contains("Guide"));
    }

    @Test
    public void theMenuSearchesBookmarksRatesSharesTheShownEntryAndOpensTheBriefcase() throws Exception {
        TabletFragmentTabsPager pager = start();
        tap(page(pager), 0, 1);
        Menu menu = shadowOf(pager).getOptionsMenu();

        // Items 0 to 4 are search, bookmark, rate, share and tools. The first bookmark click saves
        // the entry and toasts; the second finds it already saved and only toasts.
        click(menu.getItem(1));
        assertTrue(BookmarkManager.getInstance().isBookmarked("open-day"));
        assertEquals(pager.getString(R.string.bookmarkAdded), ShadowToast.getTextOfLatestToast());
        click(menu.getItem(1));
        assertEquals(pager.getString(R.string.bookmarkAlreadyAdded), ShadowToast.getTextOfLatestToast());

        click(menu.getItem(2));
        Dialog rate = ShadowDialog.getLatestDialog();
        // Picking the fourth star and pressing Rate sends a rating of 4 for open-day. The rating
        // reaches the service asynchronously, so the loop polls for it for up to 40 × 100 ms.
        rate.findViewById(R.id.fourthStar).performClick();
        rate.findViewById(R.id.RateBtn).performClick();
        for (int i = 0; i < 40 && service.ratings("open-day").isEmpty(); i++) Launcher.settle(100);
        assertEquals(Arrays.asList(4), service.ratings("open-day"));
        assertFalse(rate.isShowing());

        Menu share = menu.getItem(3).getSubMenu();
        // Draining here ensures that each next below returns the intent of the share item just
        // clicked.
        drain();
        // Share item 0 starts the in-app posting activity, with a body made of the title, the app
        // name and the entry's content URL.
        click(share.getItem(0));
        Intent facebook = next();
        assertEquals(PostToFacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertTrue(facebook.getStringExtra("body"), facebook.getStringExtra("body").startsWith("Members' open day - From Harbour Town: \n\nhttp://localhost:8765/ContentService/Content/open-day"));
        click(share.getItem(1));
        // Share item 1 starts a chooser, and the mail intent it wraps is read from EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbour Town: Members' open day", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Tours of the harbour office"));
        click(share.getItem(2));
        String tweet = next().getStringExtra("body");
        // The (?s) flag lets . match across the blank line. The pattern also expects two spaces
        // before "via" and a short link ending in word characters.
        assertTrue(tweet, tweet.matches("(?s)Members' open day -  via Harbour Town \n\nhttp://localhost:8765/s/\\w+"));

        Menu tools = menu.getItem(4).getSubMenu();
        assertEquals(4, tools.size());
        // The tools submenu has four items, and the first starts the tools screen with
        // toolsActionParam set to Bookmarks.
        click(tools.getItem(0));
        Intent bookmarks = next();
        assertEquals(TabletToolsFragmentActivity.class.getName(), bookmarks.getComponent().getClassName());
        assertEquals("Bookmarks", bookmarks.getStringExtra("toolsActionParam"));

        SearchView search = (SearchView) menu.getItem(0).getActionView();
        // Submitting the query shows the search results fragment in place of the entry pane, which
        // is hidden. Only lighthouse hits are listed.
        search.setQuery("lighthouse", true);
        Launcher.settle(2000);
        Fragment results = pager.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        String found = texts(results.getView());
        assertTrue(found, found.contains("The old lighthouse"));
        assertFalse(found, found.contains("Welcome to Harbour Town"));
        assertTrue(entry(pager).isHidden());
    }

    @Test
    public void theRatingPromptNeedsEveryTriggerAndTheDrawerGridCountsUnviewedAlerts() throws Exception {
        TabletFragmentTabsPager pager = start("<string>Bottom</string>", "<string>DFM-Drawer-A</string>",
                "(DaysCountTrigger</key>)<integer>3</integer>", "$1<integer>30</integer>");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < 5; i++) AppSharedPreferences.Macroview.incrementAppVisitCount();
        for (int i = 0; i < 10; i++) AppSharedPreferences.Macroview.incrementContentVisitCount();
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. An install 29 days old stays under the
        // 30-day trigger, and one 31 days old passes it.
        long day = 24L * 60 * 60 * 1000;
        AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis() - 29 * day);
        // The prompt is checked when a screen starts, so the instance is restarted after each
        // change to the install time.
        Launcher.follow(new Intent(pager, TabletFragmentTabsPager.class), TabletFragmentTabsPager.class, 20000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis() - 31 * day);
        pager = Launcher.follow(new Intent(pager, TabletFragmentTabsPager.class), TabletFragmentTabsPager.class, 20000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Switching tabs and back asks no more.
        ((GridView) pager.findViewById(R.id.gridSection)).performItemClick(null, 1, 1);
        Launcher.settle(1500);
        ((GridView) pager.findViewById(R.id.gridSection)).performItemClick(null, 0, 0);
        Launcher.settle(1500);
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // The queue is drained first so that next returns the store intent started by the positive
        // button, which also marks the app as rated.
        drain();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.talreria.core", next().getDataString());
        assertTrue(AppSharedPreferences.Macroview.isAppRated());

        // One of the two alerts viewed leaves one unviewed on the Home cell.
        ((ViewGroup) list(pager).getView().findViewById(R.id.tabletCategoryBar)).getChildAt(2).performClick();
        Launcher.settle(1500);
        tap(page(pager), 0, 0);
        pager.getBaseAppActivityHelper().updateNotificationCountsInTab(App.ac, true);
        GridView grid = (GridView) pager.findViewById(R.id.gridSection);
        TextView badge = (TextView) grid.getChildAt(0).findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aGroupListHeaderOpensItsTabAtItsCategory() throws Exception {
        TabletFragmentTabsPager pager = start();
        pager = tapTheSectionsGroupListHeader(pager);
        // The Sections header targets the gallery category, so the screen switches to tab 0 and
        // opens that category's list.
        assertEquals(0, TabletFragmentTabsPager.itemPosition);
        assertEquals("gallery", App.currentCategoryKey);
        assertTrue(texts(page(pager).getView()).contains("The harbour at dawn"));
    }

    @Test
    public void anHtmlTapWithoutTheEntryPaneOpensANewOneAndAGroupListTapToNoTabOpensTheFirstTab() throws Exception {
        // Renaming gallery to pictures leaves no tab with the gallery category, which the second
        // half of this test needs.
        TabletFragmentTabsPager pager = start("<string>gallery</string>", "<string>pictures</string>");
        // commitNow removes the entry pane synchronously, so the tap below finds no entry pane and
        // has to add a new one.
        pager.getSupportFragmentManager().beginTransaction().remove(entry(pager)).commitNow();
        tap(page(pager), 0, 1);
        assertTrue(pager.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TabletEntryViewFragment);

        // The gallery category is renamed, so no tab lists the gallery that the Sections header targets.
        pager = tapTheSectionsGroupListHeader(pager);
        // With no tab listing the header's target category, the screen falls back to the first
        // tab.
        assertEquals(0, TabletFragmentTabsPager.itemPosition);
    }
}
