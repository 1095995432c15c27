/*
 * Shows one category of configured content as an expandable list and routes taps on its entries to
 * the matching screen or action. The nested CursorLoaderListFragment looks up the category type in
 * the application configuration, picks an adapter, requests the content list from the resource
 * manager and applies the result on the main thread through mUpdateHandler. A timer thread sends
 * tweet lists to mHandler every 8 seconds to rotate the row under a "twitter" header.
 * contentHeaderClick dispatches each tapped ContentHeader by its content data type to phone,
 * tablet, map, download, email, dial and game paths. RetainedFragment is a worker fragment that
 * counts in a background thread and survives configuration changes.
 */
package com.talreria.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import custom.android.support.v4.app.ExpandableListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Host activity that only inflates its layout; the list fragment below does its own loading and
 * menu setup.
 */
public class LoaderCursorSupport extends MVLBaseAppActivity {

    /**
     * URL most recently opened by download(); a callback that delivers the same URL again is
     * ignored, and contentHeaderClick resets this to "" so each new tap can open it again.
     */
    public static String downloadURL = "";
    /**
     * Intent extra key that callByPhone sets to true on every dial intent it starts.
     */
    public static String FROM_PHONE_CALL = "fromPhoneCall";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_retain_instance);
    }

    /**
     * Left empty, so this activity builds nothing from the application configuration itself.
     */
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
    }

    /**
     * This is a fragment showing a simple view of a thread. Its sole purpose is
     * to ensure that the thread is not restarted when the user resizes, in
     * order to see that it is actually cleaned up when appropriate.
     */
    public static class RetainedFragment extends Fragment {
        /**
         * True between onActivityCreated and onDetach or onDestroy; the worker only counts while
         * this is set. It is read and written while holding mThread's monitor.
         */
        boolean mReady = false;
        /**
         * Set only by onDestroy; once true, the worker returns the next time it is idle inside the
         * wait loop.
         */
        boolean mQuiting = false;

        // This is the thread that will do work for us. It doesn't do much, just
        // sleep and increment a counter for the process.
        final Thread mThread = new Thread() {
            @Override
            public void run() {
                // Upper bound for mPosition; at one step per 50 ms wait the count reaches 10000
                // after roughly 500 seconds and then parks until restart() sets it back to 0.
                int max = 10000;
                for (; ; ) {
                    // Inside run, this is the thread object mThread itself, so this block locks
                    // the same monitor as the fragment's synchronized (mThread) blocks, and their
                    // notify() calls wake the wait() below.
                    synchronized (this) {
                        // The guard is rechecked after every wake-up, so a notify that changes
                        // nothing just sends the thread back to wait; onDestroy also clears
                        // mReady, which makes sure this loop is entered so mQuiting is seen.
                        while (!mReady || mPosition >= max) {
                            if (mQuiting) {
                                return;
                            }
                            try {
                                // An interrupt is ignored and the loop simply checks its guard
                                // again.
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        mPosition++;
                    }

                    // A timed 50 ms wait paces the counter; a notify from the fragment can end the
                    // wait early.
                    synchronized (this) {
                        try {
                            wait(50);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Because the instance is retained, onCreate runs once for this fragment rather than
            // on every configuration change, so the thread is started only once; starting the same
            // Thread twice would throw IllegalThreadStateException.
            super.onCreate(savedInstanceState);

            // Tell the framework to try to keep this fragment around
            // during a configuration change.
            setRetainInstance(true);

            // Start up the worker thread.
            mThread.start();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is returned unattached, leaving the framework to add it to the container.
            return inflater.inflate(R.layout.fragment_retain_instance, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // And here we have started up. :)
            synchronized (mThread) {
                mReady = true;
                mThread.notify();
            }
        }

        @Override
        public void onDestroy() {
            synchronized (mThread) {
                // Both flags change under the lock before notify, so the woken worker sees mReady
                // false and mQuiting true together and returns.
                mReady = false;
                mQuiting = true;
                mThread.notify();
            }
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            synchronized (mThread) {
                // Only pauses the worker: mQuiting stays false, so a later onActivityCreated can
                // set mReady again and wake it to continue from the same count.
                mReady = false;
                mThread.notify();
            }
            super.onDetach();
        }

        /**
         * Start over the thread.
         */
        public void restart() {
            synchronized (mThread) {
                // Resetting to 0 also releases a worker parked at the maximum, since the guard
                // becomes false as soon as mReady is set.
                mPosition = 0;
                mThread.notify();
            }
        }

        // The thread's state.
        int mPosition;

    }

    /**
     * Expandable list of one category's content that also receives header clicks from the grid and
     * horizontal adapters it creates, forwarding all of them to contentHeaderClick.
     * onActivityCreated wires the handlers and starts the first load; initContent can later
     * replace the adapter for a search close, a nested list or a reload.
     */
    public static class CursorLoaderListFragment extends ExpandableListFragment implements CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {
        // This is the Adapter being used to display the list's data.
        private CategoriesContentListAdapter mCategoriesContentListAdapter;

        /**
         * Set by the tweet animation's listener; while true, mHandler drops a tick entirely rather
         * than queueing it.
         */
        private boolean isAnimationRunning = false;
        /**
         * Replaced in onActivityCreated by the tweet-rotating handler; this first instance only
         * keeps the field non-null until then. The two handlers below are replaced there in the
         * same way.
         */
        private Handler mHandler = new Handler();
        private Handler mProgressHandler = new Handler();
        private Handler mUpdateHandler = new Handler();
        /**
         * True after a grid adapter is chosen; every other adapter choice and showList set it back
         * to false.
         */
        boolean hasGrid = false;

        /**
         * Static, so one index is shared by every instance of this fragment; each shown tweet
         * advances it.
         */
        private static int tweetNumber = 0;
        /**
         * Volatile because it is written on the main thread by startTwitterThread and onDestroy
         * and read on every pass of the timer loop.
         */
        private volatile Thread twitterThread;
        private Animation anim;

        /**
         * The category this fragment shows; onActivityCreated may replace it with an orphan key or
         * a push key. initContent's parameter of the same name shadows it, so nested loads from
         * showList leave this field unchanged.
         */
        private String categoryKey;
        /**
         * Worker fragment found or added under the categoryKey tag.
         */
        private Fragment mWorkFragment;
        /**
         * Set only when initContent finds a matching category key; if none matches, the value from
         * the previous lookup stays in place.
         */
        CategoryConfiguration cConfig = null;
        /**
         * Static; showList stores the current categoryKey here before loading a nested list.
         */
        public static String prevCategoryKey = null;

        /**
         * Read from the activity's intent extras in onCreateOptionsMenu; when true it forces the
         * briefcase submenu.
         */
        boolean openBriefcase = false;
        /**
         * The same object as this fragment; the multi-view path casts it to the list's child-click
         * listener type.
         */
        private CategoriesContentListGridAdapter.ContentHeaderClickListener contentHeaderClickListener = this;
        /**
         * Limits the multi-view callback to acting on the first matching header; it is reset
         * before each phone multi-view request.
         */
        private boolean ignoreSecondCall = false;
        /**
         * Copied from the intent; it makes a category key with no configured type load as
         * "ListMultiView".
         */
        private boolean isOrphan = false;
        /**
         * Reset to false at the start of each configured initContent and set true only for grid
         * types; it decides whether the list view is enabled.
         */
        boolean isGrid = false;

        /**
         * Does nothing without a configuration or once App.isFragmentInitiated is true. On tablets
         * it only sets that flag, so tablets get no items from here; phones get a search or image
         * item and then either a briefcase submenu or a second image item.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            ApplicationConfiguration applicationConfiguration = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration();
            if (applicationConfiguration != null) {
                try {
                    // getExtras() can return null; the resulting exception is swallowed and
                    // openBriefcase keeps its previous value.
                    openBriefcase = getActivity().getIntent().getExtras().getBoolean(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE);
                } catch (Exception e) {
                }
                if (!App.isFragmentInitiated) {
                    if (App.getDeviceFeatures().isTablet()) {
                        App.isFragmentInitiated = true;
                    } else {
                        // An empty-titled item that is always shown; its icon and behaviour come
                        // from one of the two branches below.
                        final MenuItem item = menu.add("");
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                        // A primary function URL containing "Search" turns this item into a search
                        // field; any other URL uses the configured image instead.
                        if (applicationConfiguration.getPrimaryFunctionUrl().contains("Search")) {
                            item.setIcon(R.drawable.ic_action_search2);
                            SearchView searchView = new SearchView(getActivity());
                            if (searchView != null) {
                                searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                                    @Override
                                    public boolean onClose() {
                                        // Closing the search reloads the category in the
                                        // categoryKey field, replacing the search adapter with a
                                        // regular one.
                                        initContent(categoryKey, false);
                                        return false;
                                    }
                                });
                                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                    @Override
                                    public boolean onQueryTextSubmit(String newText) {
                                        try {
                                            // Searches only on submit; returning true marks the
                                            // submit as handled by this listener.
                                            initSearchContent(newText, getActivity());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onQueryTextChange(String newText) {

                                        // Returning false leaves typing to the SearchView's
                                        // default handling, so no search runs while the query is
                                        // being typed.
                                        return false;
                                    }
                                });
                                // Looks up the platform id of the search text field by name; if
                                // the lookup fails, textView is null and the text color stays
                                // unchanged.
                                int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                                TextView textView = (TextView) searchView.findViewById(id);

                                if (textView != null) {
                                    textView.setTextColor(Utils.getColorValue(applicationConfiguration.getAuxText1Color()));
                                }

                                item.setActionView(searchView);
                            }
                        } else {
                            // With an empty image source this item gets no icon and no click
                            // action.
                            if (!Utils.isEmpty(applicationConfiguration.getPrimaryFunctionImageSrc())) {
                                // The image is requested at 90 dp square; action may be called off
                                // the UI thread, so it posts to the UI thread and does the work in
                                // fastAction.
                                Utils.setDrawable(applicationConfiguration.getPrimaryFunctionImageSrc(), Utils.dpToScaledPixels(getActivity(), 90), Utils.dpToScaledPixels(getActivity(), 90), new Utils.Action() {

                                    @Override
                                    public void action(final Drawable d) {
                                        Utils.disableThreadPolicy();
                                        CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                fastAction(d);
                                            }
                                        });

                                    }

                                    @Override
                                    public void fastAction(Drawable d) {
                                        try {
                                            Paint paint = new Paint();
                                            paint.setFilterBitmap(true);
                                            Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();

                                            Matrix matrix = new Matrix();
                                            // Screens wider than 900 pixels scale the icon by 3.5,
                                            // others by 2.5; for example a 60x60 bitmap becomes
                                            // 210x210 or 150x150. An OutOfMemoryError or any other
                                            // exception while scaling is swallowed and the item
                                            // keeps no icon.
                                            if (Utils.getScreenWidth() > 900) {
                                                matrix.postScale(3.5f, 3.5f);
                                            } else {
                                                matrix.postScale(2.5f, 2.5f);
                                            }

                                            Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

                                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                                            item.setIcon(bd);
                                            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    // Turns a group URL into a list URL, for example
                                                    // "a/ContentGroup/7" becomes "a/ContentList/7"; the
                                                    // pattern is plain letters, so replaceAll matches it
                                                    // literally.
                                                    String dfmpURL = applicationConfiguration.getPrimaryFunctionUrl().replaceAll("ContentGroup", "ContentList");
                                                    ((MVLBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, null, dfmpURL);
                                                    // Returning false lets the menu continue its default
                                                    // handling of the click.
                                                    return false;
                                                }
                                            });
                                        } catch (OutOfMemoryError e) {
                                        } catch (Exception e) {
                                        }
                                    }

                                });
                            }
                        }
                        // Each of the six entries is added only if a BriefcaseItem of that name is
                        // configured, so the submenu can end up with fewer entries or none.
                        if (applicationConfiguration.getSecondaryFunctionUrl().contains("Briefcase") || openBriefcase) {
                            SubMenu subMenu = menu.addSubMenu("");
                            addBriefcaseMenuItem(subMenu, "Bookmarks", R.drawable.ic_menu_bookmarks, false, false, 0);
                            addBriefcaseMenuItem(subMenu, "Notes", R.drawable.ic_menu_notes, false, false, 0);
                            addBriefcaseMenuItem(subMenu, "Documents", R.drawable.ic_menu_documents, false, false, 0);
                            addBriefcaseMenuItem(subMenu, "Passkeys", R.drawable.ic_menu_passkeys, false, false, 0);
                            // Photos reuses the passkeys icon, but isPhotos routes it to the
                            // thumbnails activity instead of the tools activity.
                            addBriefcaseMenuItem(subMenu, "Photos", R.drawable.ic_menu_passkeys, true, false, 0);
                            // Only this entry asks for a badge; its count is the notification
                            // manager's unread count at the time the menu is built.
                            addBriefcaseMenuItem(subMenu, "NotificationCenter", R.drawable.ic_menu_recent_history, false, true, NotificationManager.getInstance().getUnreadCount());
                            // The submenu's own item carries the overflow icon and is always shown
                            // in the action bar.
                            MenuItem subMenuItem = subMenu.getItem();
                            subMenuItem.setIcon(R.drawable.ic_action_overflow2);
                            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else {
                            // Without a briefcase, a second item gets the same image and click
                            // action as the first, when an image source is configured.
                            if (!Utils.isEmpty(applicationConfiguration.getPrimaryFunctionImageSrc())) {
                                final MenuItem item2 = menu.add("");
                                item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Log.e("NUDENNIE Drawable: ", "creatoptionsmenu2 " + applicationConfiguration.getPrimaryFunctionImageSrc());
                                Utils.setDrawable(applicationConfiguration.getPrimaryFunctionImageSrc(), Utils.dpToScaledPixels(getActivity(), 90), Utils.dpToScaledPixels(getActivity(), 90), new Utils.Action() {

                                    @Override
                                    public void action(final Drawable d) {
                                        Utils.disableThreadPolicy();
                                        CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                fastAction(d);
                                            }
                                        });

                                    }

                                    @Override
                                    public void fastAction(Drawable d) {
                                        try {
                                            Paint paint = new Paint();
                                            paint.setFilterBitmap(true);
                                            Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();

                                            Matrix matrix = new Matrix();
                                            if (Utils.getScreenWidth() > 900) {
                                                matrix.postScale(3.5f, 3.5f);
                                            } else {
                                                matrix.postScale(2.5f, 2.5f);
                                            }

                                            Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

                                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                                            item2.setIcon(bd);
                                            item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    String dfmpURL = applicationConfiguration.getPrimaryFunctionUrl().replaceAll("ContentGroup", "ContentList");
                                                    ((MVLBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, null, dfmpURL);
                                                    return false;
                                                }
                                            });
                                        } catch (OutOfMemoryError e) {
                                        } catch (Exception e) {
                                        }
                                    }

                                });
                            }

                        }

                    }
                }
            }
        }

        /**
         * Adds one briefcase entry if the configuration has a BriefcaseItem under itemName;
         * otherwise nothing is added. The entry carries an intent that opens the tools or
         * thumbnails screen with itemName as "toolsActionParam".
         */
        private void addBriefcaseMenuItem(SubMenu menu, String itemName, int iconResourceId, boolean isPhotos, boolean needsBadge, int badgeCount) {
            BriefcaseItem briefcaseItem = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getBriefcaseItems().get(itemName);
            if (briefcaseItem != null) {
                MenuItem mi;
                // Names containing "bookmark" in any case, such as "Bookmarks", get the fixed
                // title "Bookmarks"; all others use the configured title.
                if (itemName.toLowerCase().contains("bookmark")) {
                    mi = menu.add("Bookmarks");
                }
                else {
                    mi = menu.add(briefcaseItem.getTitle());
                }
                // A badge is drawn only when requested and the count is above zero; zero unread
                // items show the plain icon.
                if (needsBadge && badgeCount > 0) {
                    mi.setIcon(Utils.drawBadge(getActivity(), R.drawable.ic_menu_recent_history, badgeCount));
                } else {
                    mi.setIcon(iconResourceId);
                }
                Intent showEntryIntent;
                if (isPhotos) {
                    showEntryIntent = new Intent(getActivity(), ImageThumbnailsActivity.class);
                } else {
                    showEntryIntent = new Intent(getActivity(), TabletToolsFragmentActivity.class);
                }
                showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                showEntryIntent.putExtra("toolsActionParam", itemName);
                // The menu framework starts this intent when the entry is selected and no listener
                // handles the selection first.
                mi.setIntent(showEntryIntent);
            }
        }

        /**
         * Resolves which category to show, then either opens the map or sets up the worker
         * fragment, the three handlers and the tweet animation, and starts the first load. The
         * handlers are created here on the main thread, so messages sent to them from load
         * callbacks are handled on the main thread.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Shown until a successful update or loadData clears it.
            setEmptyText("Loading...");

            categoryKey = getArguments().getString("category");
            isOrphan = getActivity().getIntent().getBooleanExtra("isOrphan", false);
            // The orphan key overrides the argument key, and the extra is reset to false so a
            // later recreation of this fragment uses the argument key again.
            if (isOrphan) {
                categoryKey = getActivity().getIntent().getStringExtra("orphanKey");
                getActivity().getIntent().putExtra("isOrphan", false);
            }

            boolean isMap = getArguments().getBoolean("isMap");
            isGrid = getArguments().getBoolean("isGrid");

            // Map fragments skip the whole list setup below, so their handlers keep their initial
            // instances.
            if (isMap) {
                int topMargin = getArguments().getInt("topMargin");
                showOnTheMap(null, topMargin);
            } else {
                try {
                    // Any exception from setHasOptionsMenu is ignored and the setup continues.
                    setHasOptionsMenu(true);
                } catch (Exception e) {
                }
                FragmentManager fm = getFragmentManager();

                // Check to see if we have retained the worker fragment.
                mWorkFragment = fm.findFragmentByTag(categoryKey);

                // If not retained (or first time running), we need to create it.
                if (mWorkFragment == null) {
                    mWorkFragment = new RetainedFragment();
                    // Tell it who it is working with.
                    mWorkFragment.setTargetFragment(CursorLoaderListFragment.this, 0);
                    // The worker is tagged with the key chosen so far, before any push key below
                    // replaces it.
                    fm.beginTransaction().add(mWorkFragment, categoryKey).commit();

                }

                // A key delivered by a push replaces the category for this load; the extra is
                // removed so it applies only once.
                String categoryKeyFromPush = getActivity().getIntent().getStringExtra("category_push");

                if (categoryKeyFromPush != null && !categoryKeyFromPush.equals("")) {
                    categoryKey = categoryKeyFromPush;
                    getActivity().getIntent().removeExtra("category_push");
                }

                // Hides every WebView next to the list, such as a page added earlier by
                // loadHTMLPage, so the list can be seen again.
                ViewGroup parent = (ViewGroup) getExpandableListView().getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);
                    if (v instanceof WebView) {
                        v.setVisibility(View.GONE);
                    }
                }

                // The same animation object is replayed on the tweet row on each tick; its
                // listener keeps isAnimationRunning in step.
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.lefttoright);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimationRunning = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimationRunning = false;
                    }
                });

                // Shows the next tweet in the row that follows a "twitter" header.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Ticks arrive every 8 seconds from the timer thread; one that lands
                        // during the animation is skipped.
                        if (!isAnimationRunning) {
                            ExpandableListView categoriesListView;
                            boolean isTwitter = false;
                            try {
                                categoriesListView = getExpandableListView();
                                if (categoriesListView == null) {
                                    return;
                                }
                            } catch (Exception e) {
                                return;
                            }
                            // Only the rows currently laid out are children of the list view, so a
                            // tweet row scrolled off screen is not updated.
                            for (int i = 0; i < categoriesListView.getChildCount(); i++) {
                                try {
                                    // Rows marked for animation carry the tag "Animate"; a child
                                    // with no tag throws on toString and is skipped by the
                                    // continue.
                                    isTwitter = categoriesListView.getChildAt(i).getTag().toString().equals("Animate");
                                } catch (Exception e) {
                                    continue;
                                }
                                try {
                                    if (isTwitter) {
                                        // The header text is read from the previous visible row
                                        // through a fixed view path, child 1 and then child 2; any
                                        // mismatch in that tree, including a first row with no
                                        // previous one, throws and is swallowed below, leaving the
                                        // row unchanged.
                                        String categoryHeader = (String) ((TextView) ((RelativeLayout) ((LinearLayout) categoriesListView.getChildAt(i - 1)).getChildAt(1)).getChildAt(2))
                                                .getText();
                                        if (categoryHeader != null && categoryHeader.toLowerCase().contains("twitter")) {
                                            // The list sent by the timer thread for the first
                                            // TwitterFeed content.
                                            ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
                                            // The shared index may have been advanced on a longer list.
                                            if (tweetNumber >= tweets.size()) {
                                                tweetNumber = 0;
                                            }
                                            TextView titleView = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView.getChildAt(i))
                                                    .getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0);
                                            // Only the part of the user name before the first "&"
                                            // is shown, e.g. "alice&amp;bob" is shown as "alice".
                                            if (tweets.get(tweetNumber).username.contains("&")) {
                                                titleView.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
                                            } else {
                                                titleView.setText(tweets.get(tweetNumber).username);
                                            }
                                            TextView summaryView = (TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView.getChildAt(i))
                                                    .getChildAt(0)).getChildAt(1)).getChildAt(1);

                                            // The row's summary line takes the tweet's message,
                                            // cut to two lines.
                                            summaryView.setText(tweets.get(tweetNumber).message);
                                            summaryView.setMaxLines(2);

                                            // Clearing first restarts the animation even if the
                                            // previous run has not finished.
                                            categoriesListView.getChildAt(i).clearAnimation();
                                            categoriesListView.getChildAt(i).startAnimation(anim);
                                            categoriesListView.getChildAt(i).setId(100);
                                            // Wrap example with 3 tweets: index 2 shows the third
                                            // tweet, becomes 3 and resets to 0, so the next tick
                                            // shows the first again.
                                            tweetNumber++;

                                            if (tweetNumber >= tweets.size()) {
                                                tweetNumber = 0;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                };

                final ProgressDialog progressDialog = new ProgressDialog(getActivity(), 0);

                progressDialog.setMessage(getResources().getString(R.string.loading));

                mProgressHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // The string "show" opens the dialog; any other value closes it if it is
                        // open. msg.obj must not be null.
                        if (msg.obj.toString().equals("show"))
                            progressDialog.show();
                        else {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                };

                mUpdateHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Applies a loaded content list on the main thread; loadData's
                            // callback posts results here. Any exception is logged and leaves the
                            // list as it was.
                            CategoryContentList resource = (CategoryContentList) msg.obj;
                            mCategoriesContentListAdapter.setCategoryContentList(resource);
                            setListAdapter(mCategoriesContentListAdapter);
                            ExpandableListView categoriesListView = getExpandableListView();
                            CategoryConfiguration cc = cConfig;
                            // All groups are expanded unless the category is configured to display
                            // collapsed; a single group is always expanded. For example, with
                            // display collapse set, 3 groups stay collapsed and 1 group opens.
                            if (cc == null || !cc.isDisplayCollapse() || (mCategoriesContentListAdapter.getGroupCount() == 1)) {
                                for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++)
                                    categoriesListView.expandGroup(i);
                            }
                            if (mCategoriesContentListAdapter.getGroupCount() == 1) {
                                // With one group, group clicks are consumed so that group can
                                // never be collapsed.
                                categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        return true;
                                    }
                                });
                            }

                            ((MVLBaseAppActivity) getActivity()).finishLoading();

                            initListBackground(resource, categoriesListView);

                            ColorDrawable cd = new ColorDrawable(Color.DKGRAY);
                            // Rows are separated by 4-pixel dark gray dividers.
                            categoriesListView.setDividerHeight(4);
                            categoriesListView.setDivider(cd);


                            // These intent extras ask for a content item to be opened once the
                            // list has loaded.
                            boolean isContent = getActivity().getIntent().getBooleanExtra("isContent", false);
                            boolean isMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);

                            // The tweet timer thread starts with the first applied update.
                            if (mCategoriesContentListAdapter != null) {
                                startTwitterThread();
                            }

                            if (isContent) {
                                // The extra is cleared first so later reloads do not open the item
                                // again; showContent uses the categoryKey field as the content id.
                                getActivity().getIntent().putExtra("isContent", false);
                                showContent(categoryKey, isMapList);
                            }

                            // Cleared after a successful update, so an empty result shows no text.
                            setEmptyText("");
                        } catch (Exception e) {
                            Log.e(MVLBaseAppActivity.class.getSimpleName(), "" + e);
                        }
                    }
                };

                // This method already runs on the UI thread, so runOnUiThread executes initContent
                // at once, after the handlers above are assigned.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initContent(categoryKey, false);
                    }
                });
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Ends the tweet thread and releases the adapter, which stops the pager timer of a
         * horizontal list.
         */
        @Override
        public void onDestroy() {
            // Clearing the field ends the timer loop after its current 8 s sleep, because the loop
            // only runs while twitterThread refers to it.
            twitterThread = null;
            if (mCategoriesContentListAdapter != null) {
                mCategoriesContentListAdapter.clean();
            }
            super.onDestroy();
        }

        /**
         * Chooses an adapter for categoryKey from its configured type, wires the list view and
         * starts loadData. Phone multi-view categories take a separate route that first fetches
         * the list to see how to show it. Without a configuration nothing happens and the previous
         * adapter stays.
         */
        public void initContent(final String categoryKey, boolean isSubGroup) {
            Bundle args = new Bundle();
            args.putString("category", categoryKey);

            String categoryType = null;

            if (((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getApplicationConfiguration() != null) {
                isGrid = false;
                // The adapter that this load replaces is released.
                if (mCategoriesContentListAdapter != null) {
                    mCategoriesContentListAdapter.clean();
                }

                // The labelled break stops at the first category whose key matches, across all
                // tabs in order, and records its type and configuration.
                tabs:
                for (TabConfiguration tc : ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getApplicationConfiguration().getTabs()) {
                    for (CategoryConfiguration cc : tc.getCategories()) {
                        if (categoryKey.equals(cc.getKey())) {
                            categoryType = cc.getType();
                            cConfig = cc;
                            break tabs;
                        }
                    }
                }

                // A key with no match loads as a multi view for orphans; otherwise the type stays
                // null and the plain list adapter is used.
                if (categoryType == null) {
                    if (isOrphan) {
                        categoryType = "ListMultiView";
                    }
                }

                // Both spellings select the grid adapter; the list view itself is disabled here
                // and again in the common steps below, since isGrid is now true.
                if ("ListGrid".equals(categoryType) || "List:Grid".equals(categoryType)) {
                    mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(getActivity(), this, ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                            .getApplicationConfiguration(), cConfig);
                    isGrid = true;

                    hasGrid = true;
                    getExpandableListView().setEnabled(false);
                } else if ("ListMetro".equals(categoryType) || "List:Metro".equals(categoryType)) {
                    // The horizontal adapter receives this fragment as its listener, which routes
                    // its clicks through onHorizontalContentHeaderClick.
                    mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(getActivity(), this, ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                            .getApplicationConfiguration(), cConfig);
                }
                else if ("ListMultiView".equals(categoryType)) {
                    // Only phones take this route, returning before the common steps below;
                    // tablets fall through to the plain list adapter.
                    if (!App.getDeviceFeatures().isTablet()) {
                        ignoreSecondCall = false;
                        final ViewGroup parent = (ViewGroup) getExpandableListView().getParent();
                        try {

                            // The request passes true here, while loadData passes false. The
                            // result arrives through the callback, so this method can reach the
                            // return below before anything is shown.
                            BaseAppHelper.getResourceManager().getCategoryContentList(((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getApplicationConfiguration(),
                                    ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getSessionId(false), categoryKey, true, null,
                                    new XmlResourceLoadedCallback<CategoryContentList>() {

                                        @Override
                                        public void xmlResourceLoaded(CategoryContentList resource) {

                                            if (resource != null) {

                                                // The view type of the first CategoryContent
                                                // decides: "Collection:List" gets a plain list set
                                                // up like the common steps and then loadData.
                                                if (resource.getCategoryContent().get(0).getViewType().equals("Collection:List")) {
                                                    mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                                                            .getApplicationConfiguration(), cConfig);
                                                    hasGrid = false;

                                                    mCategoriesContentListAdapter.setSearch(false);
                                                    mCategoriesContentListAdapter.notifyDataSetChanged();
                                                    getExpandableListView().setClickable(true);
                                                    getExpandableListView().setOnChildClickListener((ExpandableListView.OnChildClickListener) contentHeaderClickListener);
                                                    getExpandableListView().setGroupIndicator(null);
                                                    loadData(categoryKey, isSubGroup);
                                                } else {
                                                    // Otherwise every header of every content entry is
                                                    // checked; only HTML-type and SSIDRequired headers
                                                    // cause an action.
                                                    for (final CategoryContent cc : resource.getCategoryContent()) {
                                                        for (final ContentHeader ch : cc.getHeaders()) {

                                                            if (ch.getContentDataType().equals("HTML") || ch.getContentDataType().equals("HTMLUniqueID")) {
                                                                // Only the first HTML or HTMLUniqueID header acts:
                                                                // the list is hidden and that header's page is
                                                                // loaded into the list's parent view.
                                                                if (!ignoreSecondCall) {
                                                                    mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                                                                            .getApplicationConfiguration(), cConfig);

                                                                    hasGrid = false;
                                                                    getExpandableListView().setVisibility(View.GONE);
                                                                    final String pageCid = ch.getCid();


                                                                    ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).loadHTMLPage(pageCid, parent, CursorLoaderListFragment.this.getActivity());
                                                                        }

                                                                    });
                                                                    // Set after the first page load so later HTML
                                                                    // headers in the same scan are skipped.
                                                                    ignoreSecondCall = true;
                                                                }

                                                            } else if (ch.getContentDataType().equals("SSIDRequired")) {

                                                                if (App.getDeviceFeatures().isTablet()) {

                                                                    if (((TabletFragmentTabsPager) CursorLoaderListFragment.this.getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {
                                                                        ((TabletFragmentTabsPager) CursorLoaderListFragment.this.getActivity()).closeDrawer();
                                                                    }

                                                                    final TabletEntryViewFragment details = (TabletEntryViewFragment) CursorLoaderListFragment.this.getActivity().getSupportFragmentManager()
                                                                            .findFragmentById(R.id.entry_view_fragment);

                                                                    FragmentTransaction ft = CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                                                    if (details != null) {
                                                                        ft.show(details);
                                                                    }
                                                                    ft.commit();

                                                                    SearchFragment searchFragment = (SearchFragment) CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
                                                                    if (searchFragment != null) {
                                                                        ft = CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                                                        ft.hide(searchFragment);
                                                                        ft.commit();
                                                                    }

                                                                    TabletMapViewFragment mapFragment = (TabletMapViewFragment) CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
                                                                    if (mapFragment != null) {
                                                                        ft = CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                                                        ft.hide(mapFragment);
                                                                        ft.commit();

                                                                    }
                                                                    if (details != null) {
                                                                        CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                details.updateEntryView(ch.getCid(), CursorLoaderListFragment.this.getActivity(), false, false, false);
                                                                            }
                                                                        });

                                                                    } else {
                                                                        final TabletEntryViewFragment details2 = new TabletEntryViewFragment();
                                                                        ft = CursorLoaderListFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                                                        ft.replace(R.id.fragment_container, details2);
                                                                        ft.addToBackStack(null);
                                                                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                                                        ft.commit();
                                                                    }
                                                                } else {
                                                                    // On phones the first SSIDRequired header opens
                                                                    // wagering when it has an external reference, or
                                                                    // loads its page otherwise, and then finishes the
                                                                    // activity.
                                                                    if (!ignoreSecondCall) {
                                                                        getExpandableListView().setVisibility(View.GONE);
                                                                        final ViewGroup parent2 = (ViewGroup) getExpandableListView().getParent();
                                                                        final String pageCid = ch.getCid();
                                                                        if (!ch.getExternalReference().equals("")) {
                                                                            ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).showWagering(ch.getExternalReference());
                                                                        } else {

                                                                            CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                                                                                @Override
                                                                                public void run() {
                                                                                    ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).loadHTMLPage(pageCid, parent2, CursorLoaderListFragment.this.getActivity());
                                                                                }
                                                                            });
                                                                        }
                                                                        CursorLoaderListFragment.this.getActivity().finish();

                                                                        ignoreSecondCall = true;

                                                                    }
                                                                }

                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            // A failing request is only printed; the list stays as it was.
                            e.printStackTrace();
                        }
                        return;

                    }
                    // Tablets show a multi-view category as a plain list.
                    mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                            .getApplicationConfiguration(), cConfig);
                    hasGrid = false;

                }

                else {
                    mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                            .getApplicationConfiguration(), cConfig);
                    hasGrid = false;
                }

                // Common steps for every non-phone-multi-view type: list mode, a refresh, this
                // fragment as child-click listener and no group indicator, then the list is
                // enabled unless a grid was chosen and the data is loaded.
                mCategoriesContentListAdapter.setSearch(false);
                mCategoriesContentListAdapter.notifyDataSetChanged();
                getExpandableListView().setClickable(true);
                getExpandableListView().setOnChildClickListener(this);
                getExpandableListView().setGroupIndicator(null);

                if (isGrid) {
                    getExpandableListView().setEnabled(false);
                } else {
                    getExpandableListView().setEnabled(true);
                }
                loadData(categoryKey, isSubGroup);
            }
        }

        /**
         * Replaces the current adapter with a search adapter and fills it with the results for
         * request. The old adapter is released first, and the new one has no category
         * configuration.
         */
        public void initSearchContent(String request, FragmentActivity activity) throws Exception {
            if (mCategoriesContentListAdapter != null) {
                mCategoriesContentListAdapter.clean();
            }
            mCategoriesContentListAdapter = new CategoriesContentListAdapter(activity, ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity())
                    .getApplicationConfiguration(), null);
            mCategoriesContentListAdapter.setSearch(true);
            final ExpandableListView categoriesListView = getExpandableListView();
            // Binds the new adapter to the list view before the results arrive; a failure to show
            // the loading state is ignored.
            mCategoriesContentListAdapter.resume(categoriesListView);
            try {
                ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).startLoading();
            } catch (Exception e) {
            }
            // Results are applied by loadCategoryContentList, which also shows the no-results
            // text.
            BaseAppHelper.getResourceManager().search(((MVLBaseAppActivity) getActivity()).getSessionId(false), request, new XmlResourceLoadedCallback<CategoryContentList>() {

                @Override
                public void xmlResourceLoaded(CategoryContentList resource) {
                    loadCategoryContentList(resource, categoriesListView);
                }
            });
        }

        /**
         * Applies search results on the UI thread: sets the adapter, expands all groups and adds
         * the background. Each step's exceptions are swallowed, so the empty text and the end of
         * loading still follow.
         */
        private void loadCategoryContentList(final CategoryContentList resource, final ExpandableListView categoriesListView) {
            Utils.disableThreadPolicy();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (resource != null) {

                            if (mCategoriesContentListAdapter != null) {
                                mCategoriesContentListAdapter.setCategoryContentList(resource);
                                // Sets the adapter directly on the list view rather than through
                                // setListAdapter.
                                categoriesListView.setAdapter(mCategoriesContentListAdapter);
                                for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++)
                                    categoriesListView.expandGroup(i);

                                initListBackground(resource, categoriesListView);
                            }
                        }

                    } catch (Exception e) {
                    }

                    try {
                        // Always set, but only visible when the result list is empty.
                        setEmptyText(getResources().getString(R.string.no_results));
                    } catch (Exception e) {
                    }
                    try {
                        ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).finishLoading();
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        }

        /**
         * Requests the content list for categoryKey and hands a non-null result to mUpdateHandler.
         * A result is dropped if no adapter exists when it arrives; request errors are logged.
         */
        public void loadData(String categoryKey, boolean isSubGroup) {
            try {
                BaseAppHelper.getResourceManager().getCategoryContentList(((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getApplicationConfiguration(), ((MVLBaseAppActivity) CursorLoaderListFragment.this.getActivity()).getSessionId(false), categoryKey, false, null,
                        new XmlResourceLoadedCallback<CategoryContentList>() {

                            @Override
                            public void xmlResourceLoaded(final CategoryContentList resource) {
                                if (mCategoriesContentListAdapter != null && resource != null) {
                                    Message msg = new Message();
                                    msg.obj = resource;
                                    mUpdateHandler.sendMessage(msg);
                                }
                            }
                        });
                // Checked right after the request is made, not after the result arrives.
                if (mCategoriesContentListAdapter == null) {
                    setEmptyText("");
                }
            } catch (Exception e) {
                Log.e(MVLBaseAppActivity.class.getSimpleName(), "Reload error", e);
            }
        }

        /**
         * Every 8 seconds, sends the tweets of the first TwitterFeed content to mHandler so the
         * tweet row rotates. One thread runs per fragment, until the fragment is destroyed.
         */
        private void startTwitterThread() {
            // Only one timer runs at a time; a live thread is kept rather than replaced.
            if (twitterThread != null && twitterThread.isAlive()) {
                return;
            }
            Thread timer = new Thread() {
                @Override
                public void run() {
                    // The loop continues only while this thread is still the registered one, so
                    // setting the field to null in onDestroy ends it.
                    while (twitterThread == this) {
                        try {

                            // Sleeps before the first send, so the first tweet change comes 8
                            // seconds after start.
                            Thread.sleep(8000);
                            try {
                                Message msg = new Message();
                                // Reads the adapter's current list on every tick, so reloaded
                                // content is picked up; any exception here skips the tick.
                                CategoryContentList resource = mCategoriesContentListAdapter.getCategoryContentList();

                                for (CategoryContent cc : resource.getCategoryContent()) {
                                    // The first TwitterFeed content supplies the tweets; with
                                    // none, msg.obj stays null.
                                    if (cc.getType().equals("TwitterFeed")) {
                                        msg.obj = cc.getTweets();
                                        break;
                                    }
                                }
                                // The static haltTwitter flag stops sending without ending the
                                // loop.
                                if (!BaseAppActivityHelper.haltTwitter)
                                    mHandler.sendMessage(msg);

                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            Log.e("bug", "Unable to start twitter thread ", e);
                        }

                    }
                }
            };

            twitterThread = timer;
            timer.start();
        }

        /**
         * Loads the content list's background image, if it has one, and inserts it behind the
         * list, scaled to the screen width.
         */
        private void initListBackground(final CategoryContentList resource, final ExpandableListView categoriesListView) {
            if (resource == null) return;
            if (!Utils.isEmpty(resource.getBackgroundImageSrc())) {
                int width = categoriesListView.getWidth();
                int height = categoriesListView.getHeight();

                // Zero dimensions, as when the list has not been laid out yet, are only logged;
                // the image is still requested with them.
                if (width == 0 || height == 0) {
                    Log.d(MVLBaseAppActivity.class.getSimpleName(), "Undefined dimensions for " + resource.getBackgroundImageSrc());
                }

                Utils.setDrawable(resource.getBackgroundImageSrc(), width, height, new Utils.Action() {

                    @Override
                    public void action(final Drawable d) {
                        CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                fastAction(d);
                            }
                        });

                    }

                    @Override
                    public void fastAction(Drawable d) {

                        ImageView background = new ImageView(getContext());
                        ViewGroup parent = (ViewGroup) categoriesListView.getParent();
                        background.setScaleType(ImageView.ScaleType.MATRIX);

                        Matrix matrix = background.getImageMatrix();

                        int imageWidth = d.getIntrinsicWidth();

                        int screenWidth = Utils.getScreenWidth();

                        // The scale maps the image's intrinsic width onto the screen width, for
                        // example 1080 / 540 = 2.0, applied to both axes to keep the aspect ratio.
                        float scaleRatio = (float) screenWidth / (float) imageWidth;

                        matrix.postScale(scaleRatio, scaleRatio);

                        background.setImageMatrix(matrix);

                        background.setImageDrawable(d);

                        // Index 0 puts the image first among the parent's children, so it is drawn
                        // beneath the list. Each call adds one more image view.
                        parent.addView(background, 0);
                    }
                });
            }
        }

        /**
         * Opens the item ccKey either as a list on the map or by fetching its content item and
         * handling its header like a tap; errors are logged or ignored.
         */
        public void showContent(String ccKey, boolean isMapList) {
            try {
                if (isMapList) {
                    showListOnTheMap(null, ccKey);
                } else {

                    BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), ccKey,
                            new XmlResourceLoadedCallback<ContentItem>() {

                                @Override
                                public void xmlResourceLoaded(ContentItem resource) {
                                    try {
                                        // Exceptions, including those from a null resource, are
                                        // ignored.
                                        contentHeaderClick(resource.getContentHeader());
                                    } catch (Exception e) {
                                    }
                                }
                            });

                }

            } catch (Exception e) {
                Log.e(MVLBaseAppActivity.class.getSimpleName(), "init data", e);
            }
        }

        @Override
        public void onHorizontalContentHeaderClick(ContentHeader cch) {
            contentHeaderClick(cch);
        }

        @Override
        public void onContentHeaderClick(ContentHeader cch) {
            contentHeaderClick(cch);
        }

        /**
         * Looks up the tapped child and handles it like a header click; it returns true in every
         * case, so the list never applies its own child-click handling.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            try {
                ContentHeader ch = mCategoriesContentListAdapter.getChild(groupPosition, childPosition);
                mCategoriesContentListAdapter.getGroup(groupPosition);
                onContentHeaderClick(ch);
            } catch (Exception e) {

            }
            return true;
        }

        /**
         * Builds a dial URI without placing the call; for example "tel:5550102" becomes
         * "tel:tel:5550102" and the replace turns it back into "tel:5550102".
         */
        private void callByPhone(String number) {
            String callString = "tel:" + number;
            callString = callString.replaceAll("tel:tel:", "tel:");
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(callString));
            intent.putExtra(FROM_PHONE_CALL, true);
            startActivity(intent);
        }

        /**
         * Starts the capture activity with startActivity, so no scan result comes back to this
         * fragment.
         */
        private void scanQRCode(ContentHeader cch) {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivity(intent);
        }

        /**
         * The title is tried as the recipient first, with the summary as the message; otherwise
         * the summary is the recipient with no message; if neither is a well-formed address
         * nothing is sent.
         */
        public void sendSMS(String title, String summary) {
            // Validate params
            if (PhoneNumberUtils.isWellFormedSmsAddress(title)) {
                Utils.sendSMS(getActivity(), title, summary);
            } else if (PhoneNumberUtils.isWellFormedSmsAddress(summary)) {
                Utils.sendSMS(getActivity(), summary, null);
            }

        }

        /**
         * Fetches the content item cid and opens its content detail URL in a viewing activity on
         * the UI thread. A null item is logged instead.
         */
        private void download(final String cid, final String contentType) {
            try {
                BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), cid,
                        new XmlResourceLoadedCallback<ContentItem>() {

                            @Override
                            public void xmlResourceLoaded(final ContentItem document) {
                                if (document != null) {
                                    Utils.disableThreadPolicy();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = document.getContentDetail();
                                            // The static downloadURL skips a URL equal to the last
                                            // one opened; contentHeaderClick resets it on every
                                            // tap.
                                            if (downloadURL.equals(url)) {
                                                return;
                                            }
                                            downloadURL = url;
                                            Uri path = Uri.parse(url);
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, path);
                                            // CLEAR_TOP is set so the target activity is brought
                                            // forward instead of stacked when it is already
                                            // running.
                                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(browserIntent);
                                        }
                                    });
                                } else {
                                    Log.e(MVLBaseAppActivity.class.getSimpleName(), "Unable to load content item: " + cid);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(MVLBaseAppActivity.class.getSimpleName(), "init data", e);
            }
        }

        /**
         * On phones it opens the tab holding the first "Map" category with cid as the item; on
         * tablets it shows the map fragment instead.
         */
        protected void showOnTheMap(String cid, int topMargin) {
            if (!App.getDeviceFeatures().isTablet()) {
                Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
                showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
                // The labelled break stops at the first "Map" category; i is the index of the tab
                // that holds it.
                tabLoop:
                for (int i = 0; i < tabs.size(); i++) {
                    for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                        if (cc.getType().equals("Map")) {
                            showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                            showCategoryIntent.putExtra("tag", cc.getKey());
                            showCategoryIntent.putExtra("category", cid);
                            showCategoryIntent.putExtra("isMap", true);
                            break tabLoop;
                        }
                    }
                }
                // Started even when no "Map" category exists, in which case the intent carries no
                // position, tag or item extras.
                startActivity(showCategoryIntent);
            } else {
                showMapFragment(cid, null);
            }
        }

        /**
         * Same as showOnTheMap, but passes cid as a list of places under "map_list_category" and
         * sets "isMapList".
         */
        protected void showListOnTheMap(String tab, String cid) {
            if (!App.getDeviceFeatures().isTablet()) {
                Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
                showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
                tabLoop:
                for (int i = 0; i < tabs.size(); i++) {
                    for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                        if (cc.getType().equals("Map")) {
                            showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                            showCategoryIntent.putExtra("tag", cc.getKey());
                            showCategoryIntent.putExtra("map_list_category", cid);
                            showCategoryIntent.putExtra("isMapList", true);
                            break tabLoop;
                        }
                    }
                }
                startActivity(showCategoryIntent);
            } else {
                showMapFragment(null, cid);
            }
        }

        /**
         * Shows a map on tablets for one item or one list. The entry view fragment must exist,
         * since both branches use it.
         */
        private void showMapFragment(String itemId, String listId) {
            TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
            // In this branch the entry view is shown and updated with itemId and its fourth flag
            // true; only itemId is passed on.
            if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.show(details);
                ft.commit();
                details.updateEntryView(itemId, getActivity(), false, true, false);
            } else {
                // The entry view's width is read before hiding it, so a new map fragment can be
                // given the same width.
                int fragmentWidth = details.getView().getMeasuredWidth();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.hide(details);
                ft.commit();
                SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
                if (searchFragment != null) {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(searchFragment);
                    ft.commit();
                }
                TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");

                // An existing map fragment is shown and re-initialised with both ids in a fresh
                // bundle.
                if (mapFragment != null) {
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.show(mapFragment);
                    ft.commit();
                    Bundle bundle = new Bundle();
                    bundle.putString("category", itemId);
                    bundle.putString("map_list_category", listId);
                    mapFragment.initializeMap(bundle);
                } else {
                    // A new map fragment receives the width and the ids. It is added under the
                    // "MAP_FRAGMENT" tag so the next call finds and reuses it.
                    TabletMapViewFragment mapFragment1 = new TabletMapViewFragment();
                    mapFragment1.fragmentWidth = fragmentWidth;
                    mapFragment1.getArguments().putString("category", itemId);
                    mapFragment1.getArguments().putString("map_list_category", listId);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment1, "MAP_FRAGMENT").commit();
                }
            }
        }

        /**
         * Loads a nested list in place of the current one and returns false so contentHeaderClick
         * sends no follow-up request. For any type except "ListMultiView" it records the current
         * key and marks the list as nested.
         */
        public boolean showList(final ContentHeader cch, final String type) {
            if (!type.equals("ListMultiView")) {
                prevCategoryKey = categoryKey;
                App.isNestList = true;
            }

            // Loads the logo at 90 dp and, on the UI thread, joins the left arrow bitmap with it
            // at the action bar height and scales the result by 2.5; failures are swallowed.
            Utils.setDrawable(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getLogoImage(), Utils.dpToScaledPixels(getActivity(), 90), Utils.dpToScaledPixels(getActivity(), 90),
                    new Utils.Action() {

                        @Override
                        public void action(final Drawable d) {
                            Utils.disableThreadPolicy();
                            CursorLoaderListFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    fastAction(d);
                                }
                            });

                        }

                        @Override
                        public void fastAction(Drawable d) {
                            try {
                                Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
                                Bitmap bitmapArrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.left2)).getBitmap();

                                Bitmap bitmapResult = Utils.concatBitmap(bitmapArrow, bitmapOrg, ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight());
                                Matrix matrix = new Matrix();
                                matrix.postScale(2.5f, 2.5f);

                                Bitmap bitmap = Bitmap.createBitmap(bitmapResult, 0, 0, bitmapResult.getWidth(), bitmapResult.getHeight(), matrix, true);

                                BitmapDrawable bd = new BitmapDrawable(bitmap);
                            } catch (OutOfMemoryError e) {
                            } catch (Exception e) {
                            }
                        }

                    });


            // The nested load goes through initContent's parameter, so the categoryKey field still
            // names the outer category.
            initContent(cch.getCid(), true);
            hasGrid = false;

            return false;
        }

        /**
         * Dispatches a tapped header by its content data type to a screen, a download, a dial, an
         * email or a game. Types left with isNeedNotify true also fetch the content item
         * afterwards.
         */
        public void contentHeaderClick(final ContentHeader cch) {
            downloadURL = "";
            boolean isNeedNotify = true;

            // Only an unread header in a notification list is marked as viewed; the list is then
            // saved under categoryKey and the widgets are refreshed.
            if (!cch.isViewed()) {
                if (mCategoriesContentListAdapter != null && mCategoriesContentListAdapter.getCategoryContentList().isNotification()) {
                    cch.setViewed(true);
                    BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
                    NotificationService.updateWidgets(getActivity().getApplicationContext());
                }
            }

            // Matching is exact and case-sensitive; any type not listed goes to the default case.
            switch (cch.getContentDataType()) {
                case "List":
                    isNeedNotify = showList(cch, "");
                    break;
                case "ListMetro":
                case "List:Metro":
                    ((MVLBaseAppActivity) getActivity()).showHorizontalList(null, cch.getCid());
                    isNeedNotify = false;
                    break;
                case "GroupList":
                    try {
                        BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(),
                                new XmlResourceLoadedCallback<ContentItem>() {

                                    // Kept per callback object: the first result records its key,
                                    // a later result with the same key returns at once, and a
                                    // different key is handled again.
                                    private String oldKey;

                                    @Override
                                    public void xmlResourceLoaded(ContentItem resource) {
                                        if (resource != null) {
                                            String key = resource.getContentDetail();
                                            if (oldKey == null) {
                                                oldKey = key;
                                            } else if (oldKey.equals(key)) {
                                                return;
                                            }

                                            boolean isGroupNav = false;
                                            boolean isSectionNav = false;
                                            CategoryConfiguration cConfig = null;
                                            String tabKey = null;

                                            // Finds the tab that owns the category key and reads
                                            // that category's group and section navigation flags.
                                            tabLoop:
                                            for (TabConfiguration tc : ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs()) {
                                                for (CategoryConfiguration cc : tc.getCategories()) {
                                                    if (key.equals(cc.getKey())) {
                                                        tabKey = tc.getKey();
                                                        cConfig = cc;
                                                        isGroupNav = cConfig.getDisplayGroupNav();
                                                        isSectionNav = cConfig.getDisplaySectionNav();

                                                        break tabLoop;
                                                    }
                                                }
                                            }

                                            Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
                                            // The tag joins the key and both flags, for example
                                            // "news~true!false".
                                            showCategoryIntent.putExtra("tag", key + "~" + isGroupNav + "!" + isSectionNav);
                                            showCategoryIntent.putExtra("category", key);
                                            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
                                            int position = 0;
                                            boolean isOrphan = true;
                                            // Tab keys are compared with tabKey; if more than one
                                            // tab matches, the last match's index is used.
                                            for (int i = 0; i < tabs.size(); i++) {
                                                if (tabs.get(i).getKey().equals(tabKey)) {
                                                    isOrphan = false;
                                                    position = i;
                                                    showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                                                }
                                            }
                                            // Without an owning tab the category is opened as an
                                            // orphan: the current tab position is kept and
                                            // onActivityCreated later picks up "orphanKey" and
                                            // "isOrphan".
                                            if (isOrphan) {
                                                showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
                                                showCategoryIntent.putExtra("tag", tabKey);
                                                showCategoryIntent.putExtra("orphanKey", key);
                                                showCategoryIntent.putExtra("isOrphan", true);
                                            }
                                            final int finalPosition = position;
                                            if (App.getDeviceFeatures().isTablet()) {
                                                Bundle b = new Bundle();
                                                b.putString("tab", key);
                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Position 0 also sets
                                                        // TabletFragmentTabsPager.itemPosition to -1 before
                                                        // navigating.
                                                        if (finalPosition == 0) {
                                                            TabletFragmentTabsPager.itemPosition = -1;
                                                        }
                                                        ((TabletFragmentTabsPager) getActivity()).navigate(finalPosition, b, false);
                                                    }
                                                });

                                            } else {
                                                // The stored intent makes the default case finish
                                                // the current activity on later taps.
                                                FragmentTabsPager.currentIntent = showCategoryIntent;
                                                startActivity(showCategoryIntent);
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(MVLBaseAppActivity.class.getSimpleName(), "init data", e);
                    }
                    isNeedNotify = false;
                    break;
                case "HTML":
                    if (App.getDeviceFeatures().isTablet()) {
                        // On tablets in portrait the drawer is closed first; then the entry view
                        // is shown and the search and map fragments are hidden.
                        if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {
                            ((TabletFragmentTabsPager) getActivity()).closeDrawer();
                        }
                        final TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        if (details != null) {
                            ft.show(details);
                        }
                        ft.commit();
                        SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
                        if (searchFragment != null) {
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.hide(searchFragment);
                            ft.commit();
                        }
                        TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
                        if (mapFragment != null) {
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.hide(mapFragment);
                            ft.commit();
                        }
                        if (details != null) {
                            details.updateEntryView(cch.getCid(), getActivity(), false, false, false);
                        } else {
                            // Without an entry view fragment, a new one replaces the container, is
                            // added to the back stack and fades in.
                            final TabletEntryViewFragment details2 = new TabletEntryViewFragment();
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_container, details2);
                            ft.addToBackStack(null);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.commit();
                        }
                    } else {
                        ((MVLBaseAppActivity) getActivity()).showEntry(false, cch.getCid());
                    }
                    isNeedNotify = false;
                    break;
                // Same as "HTML" except that the drawer is not closed and the entry view is
                // updated with its last flag true; phones pass true to showEntry.
                case "HTMLActiveLocation":
                    if (App.getDeviceFeatures().isTablet()) {
                        final TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        if (details != null) {
                            ft.show(details);
                        }
                        ft.commit();
                        SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
                        if (searchFragment != null) {
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.hide(searchFragment);
                            ft.commit();
                        }
                        TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
                        if (mapFragment != null) {
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.hide(mapFragment);
                            ft.commit();
                        }
                        if (details != null) {
                            details.updateEntryView(cch.getCid(), getActivity(), false, false, true);
                        } else {
                            final TabletEntryViewFragment details2 = new TabletEntryViewFragment();
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_container, details2);
                            ft.addToBackStack(null);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.commit();
                        }
                    } else {
                        ((MVLBaseAppActivity) getActivity()).showEntry(true, cch.getCid());
                    }
                    isNeedNotify = false;
                    break;
                case "Phone":
                    boolean useTitle = true;
                    // Spaces, brackets and dashes are removed before checking, so "(555) 010-2030"
                    // becomes "5550102030" and is dialable.
                    String num = cch.getTitle().replaceAll("[() -]", "");
                    for (char c : num.toCharArray()) {
                        if (!PhoneNumberUtils.isDialable(c)) {
                            useTitle = false;
                            break;
                        }
                    }

                    boolean useExtRef = true;
                    // The external reference is used only when it is present, non-empty and
                    // dialable once "tel:" is removed; the number itself is passed unchanged, and
                    // callByPhone removes a doubled prefix.
                    if (cch.getExternalReference() != null) {
                        if (!cch.getExternalReference().equals("")) {
                            String num2 = cch.getExternalReference().replaceAll("[() -]", "").replaceAll("tel:", "");
                            for (char c : num2.toCharArray()) {
                                if (!PhoneNumberUtils.isDialable(c)) {
                                    useExtRef = false;
                                    break;
                                }
                            }
                        } else {
                            useExtRef = false;
                        }
                    } else {
                        useExtRef = false;
                    }

                    if (useExtRef) {
                        callByPhone(cch.getExternalReference());
                    } else {
                        // The title is used when all its characters are dialable; otherwise the
                        // summary is dialled without any check.
                        callByPhone(useTitle ? cch.getTitle() : cch.getSummary());
                    }
                    break;
                case "Email":
                    if (cch.getSummary().equals(""))
                        cch.getTitle();
                    // Fetches the item's HTML on a new thread, removes script blocks from its body
                    // part and passes the result to Utils.sendEmail.
                    new Thread() {
                        @Override
                        public void run() {
                            try {

                                BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(),
                                        new XmlResourceLoadedCallback<ContentItem>() {

                                            @Override
                                            public void xmlResourceLoaded(ContentItem resource) {
                                                String emailContent = resource.getContentDetail();
                                                emailContent = removeTag(emailContent, "</head>", "</body>", "<script", "</script>");
                                                // The first address argument is the summary, or the
                                                // title when the summary is empty; the title is
                                                // always the second argument.
                                                if (cch.getSummary().equals(""))
                                                    Utils.sendEmail(getActivity(), cch.getTitle(), cch.getTitle(), emailContent, Utils.EMAIL_CONTENT_TYPE_HTML);
                                                else
                                                    Utils.sendEmail(getActivity(), cch.getSummary(), cch.getTitle(), emailContent, Utils.EMAIL_CONTENT_TYPE_HTML);
                                            }

                                            // Splits the content at the bodyTag and bodyEndTag
                                            // markers and removes every removeTag...removeEndTag
                                            // block from the middle part only. Both markers must
                                            // be present with bodyTag before bodyEndTag.
                                            private String removeTag(String content, String bodyTag, String bodyEndTag, String removeTag, String removeEndTag) {
                                                int bodyTagIndex = content.indexOf(bodyTag);
                                                int bodyTagEndIndex = content.indexOf(bodyEndTag);

                                                int removeTagIndex = content.indexOf(removeTag);
                                                int removeEndTagIndex = content.indexOf(removeEndTag, removeTagIndex);

                                                String begin = content.substring(0, bodyTagIndex);
                                                String end = content.substring(bodyTagEndIndex + bodyEndTag.length(), content.length());

                                                String body = content.substring(bodyTagIndex, bodyTagEndIndex + bodyEndTag.length());

                                                // Example:
                                                // "<html><head></head><body><script>x</script>Hi</body></html>"
                                                // gives begin "<html><head>", body
                                                // "</head><body><script>x</script>Hi</body>" and end
                                                // "</html>", and returns
                                                // "<html><head></head><body>Hi</body></html>".
                                                while (body.contains(removeTag)) {
                                                    int beginIndex = body.indexOf(removeTag);
                                                    int endIndex = body.indexOf(removeEndTag);

                                                    String removeString = body.substring(beginIndex, endIndex + removeEndTag.length());
                                                    // Pattern.quote makes the block match literally, and
                                                    // replaceAll removes every identical copy of it in
                                                    // one pass.
                                                    body = body.replaceAll(Pattern.quote(removeString), "");

                                                }

                                                return begin + body + end;
                                            }
                                        });
                            } catch (Exception e) {
                                Log.e(MVLBaseAppActivity.class.getSimpleName(), "init data", e);
                            }
                        }
                    }.start();

                    break;
                case "GeoPosition":
                    // Shows this single item on the map; the top margin is 0.
                    showOnTheMap(cch.getCid(), 0);
                    break;
                case "GeoList":
                    showListOnTheMap(null, cch.getCid());
                    break;
                case "QR":
                    scanQRCode(cch);
                    break;
                case "SMS":
                    sendSMS(cch.getTitle(), cch.getSummary());
                    break;
                case "Document":
                    // Documents, audio and video all go through download, which opens the item's
                    // URL.
                    download(cch.getCid(), null);
                    isNeedNotify = false;
                    break;
                case "Audio":
                    download(cch.getCid(), "audio");
                    isNeedNotify = false;
                    break;
                case "Video":
                    download(cch.getCid(), "video");
                    isNeedNotify = false;
                    break;
                // These types do nothing on a tap.
                case "StaticDisplay":
                    isNeedNotify = false;
                    break;
                case "Static":
                    isNeedNotify = false;
                    break;
                case "TwitterFeed":
                    isNeedNotify = false;
                    break;
                case "VirtualPostcards":
                    ((MVLBaseAppActivity) getActivity()).showPostcard(cch.getCid());
                    isNeedNotify = false;
                    break;
                // All four game types open the same game screen.
                case "GameTotalBlast":
                case "GameEmeraldFalls":
                case "GameWildHuskies":
                case "GameAllThatJazz":
                    ((MVLBaseAppActivity) getActivity()).openUnityGame();
                    isNeedNotify = false;
                    break;
                case "GameRoulette":
                case "GameIAPRoulette":
                    ((MVLBaseAppActivity) getActivity()).openRoulette();
                    isNeedNotify = false;
                    break;
                case "Play4Fun":
                    ((MVLBaseAppActivity) getActivity()).openPlay4Fun();
                    isNeedNotify = false;
                    break;
                case "GameVideoPoker":
                case "GameIAPVideoPoker":
                    ((MVLBaseAppActivity) getActivity()).openVideoPoker();
                    isNeedNotify = false;
                    break;
                case "GameBlackJack":
                case "GameIAPBlackJack":
                    ((MVLBaseAppActivity) getActivity()).openBlackJack();
                    isNeedNotify = false;
                    break;
                // Both types open wagering with the header's external reference.
                case "SSIDRequired":
                case "MobileWageringFreePlay":
                    ((MVLBaseAppActivity) getActivity()).showWagering(cch.getExternalReference());
                    isNeedNotify = false;
                    break;
                case "LoyaltyLink":
                    ((MVLBaseAppActivity) getActivity()).showLoyaltyLink(cch.getExternalReference());
                    isNeedNotify = false;
                    break;
                // Any other type opens the entry view, and the current activity finishes when a
                // group navigation has stored FragmentTabsPager.currentIntent.
                default:
                    ((MVLBaseAppActivity) getActivity()).showEntry(false, cch.getCid());
                    isNeedNotify = false;
                    if (FragmentTabsPager.currentIntent != null) {
                        getActivity().finish();
                    }
                    break;
            }

            // Only Phone, Email, GeoPosition, GeoList, QR and SMS reach this, since every other
            // case, including "List" through showList, clears the flag. The content item is
            // requested on a new thread and the result is ignored.
            if (isNeedNotify) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {

                                @Override
                                public void xmlResourceLoaded(ContentItem resource) {
                                }
                            });
                        } catch (Exception e) {
                            Log.e(MVLBaseAppActivity.class.getSimpleName(), "init data", e);
                        }
                    }
                }.start();
            }

        }

    }


}
