/*
 * Exercises ListViewActivity against the sample content served by Launcher.serve. serve also loads
 * the application configuration through BaseAppHelper and waits for it, so each test must call it
 * before opening a screen. open builds a screen by intent, keeps its controller for stop to
 * destroy, and settles 1.5 s for loads. tap clicks a child row after drain has emptied the
 * started-activity queue, so that next() sees only the intent that tap started. reset clears
 * static state that would otherwise carry from one test to the next within the same process.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;
import com.talreria.core.ui.adapter.ViewPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list screen, opened by intent as the app opens it once the splash screen has loaded the
 * configuration, with the content service stand-in serving the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
    /**
     * Assigned by serve and stopped in stop after all screens are destroyed.
     */
    private ContentService service;
    /**
     * Every controller open builds, kept so that stop can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<ListViewActivity>> opened = new ArrayList<ActivityController<ListViewActivity>>();

    @Before
    public void reset() {
        // Statics outlive a test here: the Twitter halt flag, the tweet counter, and the
        // DownloadManager singleton, which the next getInstance rebuilds for this test.
        BaseAppActivityFragmentHelper.haltTwitter = false;
        ReflectionHelpers.setStaticField(ListViewActivity.class, "tweetNumber", 0);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
    }

    @After
    public void stop() {
        // Destroyed screens end their tweet threads.
        for (ActivityController<ListViewActivity> c : opened) c.pause().stop().destroy();
        service.stop();
    }

    /** Serves the sample content, its configuration edited by regex/replacement pairs, and loads it as the splash screen does. */
    private void serve(String... edits) throws Exception {
        service = Launcher.serve(edits);
        Utils.init(RuntimeEnvironment.getApplication());
        final ApplicationConfiguration[] got = new ApplicationConfiguration[1];
        // The callback stores the configuration; the loop below waits for it through up to 200
        // settles of 100 ms, about 20 s.
        BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()).getApplicationConfiguration(false, ac -> got[0] = ac, false);
        for (int i = 0; i < 200 && got[0] == null; i++) Launcher.settle(100);
        assertNotNull("no configuration", got[0]);
    }

    private ListViewActivity open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class);
        // Extras come as key/value pairs, e.g. (CATEGORY_PARAM, "news", CATEGORY_PARAM_FROM_PUSH,
        // "gallery") puts two extras.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    private ListViewActivity open(Intent intent) {
        ActivityController<ListViewActivity> c = Robolectric.buildActivity(ListViewActivity.class, intent).setup();
        opened.add(c);
        Launcher.settle(1500);
        return c.get();
    }

    private static ExpandableListView list(ListViewActivity a) {
        return (ExpandableListView) a.findViewById(R.id.categoriesListView);
    }

    private static String texts(View v) {
        return Launcher.texts(v, new StringBuilder());
    }

    /** The next activity started, waiting for background loads to deliver it. */
    private static Intent next() {
        return SplashScreenActivityTest.nextStarted(5000);
    }

    /**
     * Discards every intent started so far.
     */
    private static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static void tap(ListViewActivity a, int group, int child) {
        drain();
        ExpandableListView list = list(a);
        // Packs group and child into a position and converts it to the list's flat row;
        // performItemClick with a null view takes the list's own click path for that row.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Runs the click work posted to the main thread before the caller reads the next started
        // intent.
        Launcher.idle();
    }

    @Test
    public void showsTheHeaderTabsCategoryButtonsAndTheCategoryAsAListAGridOrCards() throws Exception {
        serve();
        ListViewActivity news = open(ListViewActivity.CATEGORY_PARAM, "news");
        String shown = texts(news.getWindow().getDecorView());
        for (String s : new String[]{"Harbour Town", "Home", "Social", "News", "Gallery", "Alerts", "Welcome to Harbour Town"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The category parameter gives the plain list adapter, the grid parameter the grid
        // adapter.
        assertEquals(CategoriesContentListAdapter.class, list(news).getExpandableListAdapter().getClass());
        ListViewActivity gallery = open(ListViewActivity.GRID_PARAM, "gallery");
        assertEquals(CategoriesContentListGridAdapter.class, list(gallery).getExpandableListAdapter().getClass());
        assertTrue(texts(list(gallery)).contains("The harbour at dawn"));
        // With only a tab, its first category decides: Explore starts with the cards of Featured.
        ListViewActivity explore = open(ListViewActivity.TAB_PARAM, "explore");
        assertEquals(CategoriesContentHorizontalListAdapter.class, list(explore).getExpandableListAdapter().getClass());
        String cards = texts(explore.getWindow().getDecorView());
        assertTrue(cards, cards.contains("Sections") && cards.contains("The old lighthouse"));
    }

    @Test
    public void aListMultiViewCategoryHandsOverToTheHtmlScreenWithItsKey() throws Exception {
        // Every "List:Metro" type becomes ListMultiView, so the Explore tab's first category is
        // now of that type.
        serve("<string>List:Metro</string>", "<string>ListMultiView</string>");
        drain();
        ListViewActivity explore = open(ListViewActivity.TAB_PARAM, "explore");
        // The list screen ends itself and starts the HTML screen with the category key.
        assertTrue(explore.isFinishing());
        Intent html = next();
        assertEquals(HTMLViewActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("featured", html.getStringExtra(HTMLViewActivity.CATEGORY_PARAM));
        HTMLViewActivity page = Robolectric.buildActivity(HTMLViewActivity.class, html).setup().get();
        Launcher.settle(1500);
        FrameLayout frame = (FrameLayout) ((FrameLayout) page.findViewById(android.R.id.content)).getChildAt(0);
        // The content frame's first child is a frame whose first child is the WebView.
        assertTrue(frame.getChildAt(0) instanceof WebView);
    }

    @Test
    public void aSearchShowsTheServicesResults() throws Exception {
        serve();
        // A search intent is aimed straight at ListViewActivity with its query in
        // SearchManager.QUERY.
        ListViewActivity a = open(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ListViewActivity.class)
                .putExtra(SearchManager.QUERY, "lighthouse"));
        // During a search the category buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.categoriesContainer).getVisibility());
        String shown = texts(list(a));
        assertTrue(shown, shown.contains("The old lighthouse"));
        assertFalse(shown, shown.contains("Welcome to Harbour Town"));
        ListViewActivity none = open(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ListViewActivity.class)
                .putExtra(SearchManager.QUERY, "zeppelin"));
        // Trimmed because texts indents the line and ends it with a newline.
        assertEquals(none.getString(R.string.no_results), texts(none.findViewById(R.id.dataContainer)).trim());
    }

    @Test
    public void headerTapsActByContentTypeAndADocumentIsDownloadedThenOpened() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "news");
        // Group 0, child 0 in news is the welcome entry, which opens the entry screen with its id.
        tap(a, 0, 0);
        Intent entry = next();
        assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("welcome", entry.getStringExtra("entryId"));
        tap(a, 1, 0);
        // The started intent carries the ACTION_VIEW intent for the downloaded file under
        // EXTRA_INTENT.
        Intent view = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.fileWillOpenAutomatically), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data points at a file already on disk with content, so the download finished before
        // it was opened.
        assertTrue(new File(view.getData().getPath()).length() > 0);
    }

    @Test
    public void aSavedCurrentFileOpensAtOnceAndVideoSaysItWillPlay() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "news");
        tap(a, 1, 0);
        // The first tap downloads the document and opens it.
        assertNotNull(next());
        ShadowToast.reset();
        tap(a, 1, 0);
        Intent view = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The second tap finds the saved file current, so no toast says it will open later.
        assertEquals(0, ShadowToast.shownToastCount());
        // Child 2 of group 1 is a video; the extra settle lets its toast appear.
        tap(a, 1, 2);
        Launcher.settle(500);
        assertEquals(a.getString(R.string.willPlayAutomatically), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupListHeaderOpensItsTargetByTheTargetCategorysType() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "groups");
        tap(a, 0, 0);
        Intent grid = next();
        assertEquals(FragmentTabsPager.class.getName(), grid.getComponent().getClassName());
        // The target is a grid category, so FragmentTabsPager opens it under the home tab that
        // lists it.
        assertEquals("gallery", grid.getStringExtra("grid"));
        assertEquals("home", grid.getStringExtra("tab"));
        tap(a, 0, 1);
        Intent list = next();
        assertEquals("news", list.getStringExtra("category"));
        // A list target goes to the list screen by category, without a grid extra.
        assertFalse(list.hasExtra("grid"));
    }

    @Test
    public void aGroupListHeaderWhoseTargetNoTabListsOpensAPlainList() throws Exception {
        // The gallery category renamed: no tab lists the gallery that the first header targets.
        serve("<string>gallery</string>", "<string>pictures</string>");
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "groups");
        tap(a, 0, 0);
        // The target's key is passed as orphanKey when no tab lists it.
        assertEquals("gallery", next().getStringExtra("orphanKey"));
    }

    @Test
    public void theCardsRebindRecycledRowsForTheirOwnGroupAndTheTweetPagerTicksOnlyWhileTheScreenRuns() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.HORIZONTAL_LIST_PARAM, "social");
        CategoriesContentHorizontalListAdapter cards = (CategoriesContentHorizontalListAdapter) list(a).getExpandableListAdapter();
        // A null convertView makes the adapter inflate a new card row for group 0, the Twitter
        // feed.
        View row = cards.getChildView(0, 0, false, null, list(a));
        ViewPager tweets = (ViewPager) ((ViewGroup) row.findViewById(R.id.twitterView)).getChildAt(0);
        // Another pager's adapter leaves this one's page count; paused, the pager stays; resumed, it moves on.
        new ViewPagerAdapter(a, null, new ArrayList<>());
        // This pager still has the three tweets, even after the other adapter was built.
        assertEquals(3, tweets.getAdapter().getCount());
        opened.get(0).pause();
        tweets.setCurrentItem(0);
        // 5.5 s is longer than the 5 s tick, so a running pager would have moved off item 0.
        Launcher.settle(5500);
        assertEquals(0, tweets.getCurrentItem());
        opened.get(0).resume();
        Launcher.settle(500);
        // Resumed, the pager moves to the next tweet within half a second.
        assertEquals(1, tweets.getCurrentItem());

        // The TwitterFeed row recycled for Games shows its cards; a group without headers shows none.
        cards.getChildView(1, 0, false, row, list(a));
        assertEquals(View.VISIBLE, row.findViewById(R.id.horizontalSrollView).getVisibility());
        // The recycled row hides the tweet pager once it is rebound to a group that has cards.
        assertEquals(View.GONE, row.findViewById(R.id.twitterView).getVisibility());
        cards.getGroup(0).getHeaders().clear();
        // With the headers cleared, the same row rebinds without the earlier card texts.
        assertFalse(texts(cards.getChildView(0, 0, false, row, list(a))).contains("Harbour quiz"));
    }

    @Test
    public void theOptionsMenuOpensTheToolsScreenForEachBriefcaseItem() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "news");
        MenuBuilder menu = new MenuBuilder(a);
        // The panel menu is filled as the options menu would be; the four briefcase items come in
        // the order of items.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        String[] items = {"Bookmarks", "Notes", "Documents", "Passkeys"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            drain();
            // Each item starts the tools screen with its own name as toolsActionParam.
            menu.performItemAction(menu.getItem(i), 0);
            Intent tools = next();
            assertEquals(TabletToolsFragmentActivity.class.getName(), tools.getComponent().getClassName());
            assertEquals(items[i], tools.getStringExtra("toolsActionParam"));
        }
    }

    /** Five visits, ten contents seen and four days since the install: the configured triggers are met. */
    private static long dueForRating() {
        for (int i = 0; i < 4; i++) AppSharedPreferences.Macroview.incrementAppVisitCount();
        for (int i = 0; i < 10; i++) AppSharedPreferences.Macroview.incrementContentVisitCount();
        // 4 × 86 400 000 ms is four days; the time is returned so that a test can set it back
        // later.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L;
        AppSharedPreferences.Macroview.setInstallTime(fourDaysAgo);
        return fourDaysAgo;
    }

    private static void answer(int button) {
        // Clicks the button, runs the posted work, and resets ShadowAlertDialog so that a later
        // getLatestAlertDialog is null unless a new dialog shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Launcher.idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void theRatingPromptComesBackAWeekLaterAndRateNowOpensTheStore() throws Exception {
        serve();
        long fourDaysAgo = dueForRating();
        open(ListViewActivity.CATEGORY_PARAM, "news");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Harbour Town? Please rate the app.", shadowOf(prompt).getMessage().toString());
        // Taken before the answer, as the lower bound for the moved install time.
        long laterAt = System.currentTimeMillis();
        answer(AlertDialog.BUTTON_NEUTRAL);
        // The 3-day threshold is met again a week from the answer, however old the install.
        long dueAgain = AppSharedPreferences.Macroview.getInstallTime() + 3 * 86400000L - 7 * 86400000L;
        // If the answer is at T, the install time becomes T + 4 days, so install + 3 days − 7 days
        // = T, which lies between laterAt and now.
        assertTrue(dueAgain >= laterAt && dueAgain <= System.currentTimeMillis());
        open(ListViewActivity.CATEGORY_PARAM, "news");
        // With the install time in the future, the prompt is not due.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Setting the install time back makes the prompt due again on the next open.
        AppSharedPreferences.Macroview.setInstallTime(fourDaysAgo);
        open(ListViewActivity.CATEGORY_PARAM, "news");
        drain();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Rate now starts ACTION_VIEW on the store page for the app's package.
        assertEquals("market://details?id=com.talreria.core", next().getDataString());
        open(ListViewActivity.CATEGORY_PARAM, "news");
        // After rating, the prompt is not shown again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void neverStopsTheRatingPrompt() throws Exception {
        serve();
        dueForRating();
        open(ListViewActivity.CATEGORY_PARAM, "news");
        // The negative answer stops the prompt for later opens.
        answer(AlertDialog.BUTTON_NEGATIVE);
        open(ListViewActivity.CATEGORY_PARAM, "news");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTweetTickerShowsTheNextTweetEveryFiveSecondsAlsoAfterTheScreenIsResumed() throws Exception {
        serve();
        long started = System.currentTimeMillis();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "social");
        // A pause and resume right after opening; the ticker must keep running after it.
        opened.get(0).pause().resume();
        list(a).expandGroup(0);
        Launcher.settle(300);
        assertTrue(texts(list(a)).contains("Ferry times changed for the summer."));
        // The first tick shows the first tweet again, the second (ten seconds on) the next one.
        Launcher.settle(started + 12500 - System.currentTimeMillis());
        String shown = texts(list(a));
        // The author name and the tweet text are adjacent rows in the texts output.
        assertTrue(shown, shown.contains("harbourtown\n  The museum opens a new room on Friday."));
    }

    @Test
    public void aPushedCategoryIsShownAndItsKeyRemovedFromTheIntent() throws Exception {
        serve();
        ListViewActivity a = open(ListViewActivity.CATEGORY_PARAM, "news", ListViewActivity.CATEGORY_PARAM_FROM_PUSH, "gallery");
        assertTrue(texts(list(a)).contains("The harbour at dawn"));
        // The push key is removed once the pushed category is shown.
        assertFalse(a.getIntent().hasExtra(ListViewActivity.CATEGORY_PARAM_FROM_PUSH));
    }
}
