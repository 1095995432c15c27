/*
 * Shows one top-level section of the app as a swipeable pager of category pages, with a tab strip
 * above it. The section is the one at the item_position extra. The static TabsAdapter links the
 * TabHost and the pager and keeps their selection in step. onCreate creates the host, pager and
 * adapter, then asks for the application configuration; its callback runs initUI, which builds the
 * action bar logo and one of three section pickers (sliding drawer grid, carousel or bottom bar),
 * and then addCategoryTabs adds a map or list fragment page per category and selects the requested
 * one. Picking another section starts a new instance of this activity, and static fields such as
 * actionBar, catgConfigList, isDisplayGroupNav and itemPosition are shared with TabsAdapter,
 * holding what the latest instance set.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.ble.utils.BLELibWrapper;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.BottomNavigationViewHelper;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;
import com.talreria.core.ui.adapter.CarouselAdapter;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FragmentTabsPager extends MVLBaseAppActivity {

    public static final String IS_MAP = "isMap";
    public static final String IS_MAP_LIST = "isMapList";
    public static final String IS_GRID = "isGrid";
    public static final String MAP_LIST_PARAM = "map_list_category";
    public static final String CATEGORY_PARAM = "category";
    public static final String IS_DFMP_ORPHAN = "isOrphan";
    public static final String TOP_MARGIN = "topMargin";
    public static final String TAG_PARAM = "tag";
    public static final String ORPHAN_KEY = "orphanKey";
    /**
     * Same extra name as TAG_PARAM, so onResume and addCategoryTabs read one and the same intent
     * extra.
     */
    public static final String TAB_ID = "tag";
    public static final String UPDATE_LOCATION = "isUpdateLocation";

    /**
     * Replaced in initDrawerUI by the stored first-open flag; true opens the drawer at start.
     */
    boolean firstTime = true;
    boolean navigationClicked = false;
    /**
     * Kept because the tabs are only built later in the configuration callback, where
     * addCategoryTabs needs the saved tab tag again.
     */
    Bundle savedInstanceState = null;
    CarouselAdapter carousalAdapter;
    public static Intent currentIntent;
    /**
     * Index into the configuration's tab list of the section this screen shows. It is static, so
     * TabsAdapter and the bottom bar read the value of the newest instance.
     */
    public static int itemPosition = 0;
    /**
     * Set by TabsAdapter.onTabChanged to the index of the selected category tab.
     */
    public static int categoryPosition = 0;
    public static String ITEM_POSITION = "item_position";
    public static String GROUP_POSITION = "group_position";
    /**
     * Static so that the static TabsAdapter can show, hide and set the navigation mode of the bar.
     */
    private static ActionBar actionBar;
    /**
     * Categories of the current section in the order their tabs and pages were added, so a list
     * index equals both a tab index and a pager position.
     */
    private static ArrayList<CategoryConfiguration> catgConfigList = null;
    private static String TAG = "FragmentTabsPager";

    /**
     * Section-level switch for the tab strip; the strip shows only when this and the selected
     * category's group-navigation flag are both true.
     */
    private static boolean isDisplayGroupNav = false;

    /**
     * Image sources for the drawer handle when closed and when open, taken from the configuration
     * in initDrawerUI.
     */
    private String tabBarFragmentImage;
    private String tabBarFragmentOpenImage;
    private ImageView handle;
    private LinearLayout dataContainer;
    private ApplicationConfiguration applicationConfiguration;

    private TabHost mTabHost;
    public CustomViewPager mViewPager;
    private TabsAdapter mTabsAdapter;


    /**
     * Held in a field so the Target stays strongly reachable while the logo loads, since Picasso
     * keeps targets only by weak reference.
     */
    private Target target;
    private MVLBaseAppActivity context;
    /**
     * Toggled only by fullScreenClickListener.
     */
    private boolean isFullScreen = false;

    /**
     * Visit count returned by initRater in onCreate and compared with the session trigger in
     * askForRate.
     */
    private int appVisits;

    /**
     * On open, the content below the drawer stops taking clicks and the handle shows the open
     * image; without one it uses the closed image, and without that the handle_bg resource.
     */
    private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
            try {
                BaseAppActivityFragmentHelper.haltTwitter = true;
                LinearLayout dataContainer = (LinearLayout) findViewById(R.id.dataContainer);
                dataContainer.setClickable(false);
                dataContainer.setEnabled(false);

                if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
                } else if (tabBarFragmentImage != null) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                } else {
                    handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
                }
            } catch (Exception e) {
                // Any exception while swapping the handle image is logged and the drawer stays
                // open.
                Log.d(TAG, e.getMessage());
            }
        }
    };

    /**
     * On close, content clicks come back, the handle shows the closed image or handle_bg, and
     * haltTwitter is cleared.
     */
    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
            LinearLayout dataContainer = (LinearLayout) findViewById(R.id.dataContainer);
            dataContainer.setClickable(true);
            dataContainer.setEnabled(true);
            if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
                Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
            } else {
                handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            }
            BaseAppActivityFragmentHelper.haltTwitter = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // Applies the current configuration again to the base context's resources with the current
        // display metrics.
        Configuration config = getBaseContext().getResources().getConfiguration();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        // Window features must be requested before setContentView adds content; Android throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.fragment_tabs_pager);

        checkForNewVersion();
        // Runs on every creation, and navigate starts a new instance for each section change, so
        // the visit count grows with section switches as well as launches.
        initRater();


        context = this;

        // Without the extra the first section, index 0, is shown.
        itemPosition = getIntent().getIntExtra(ITEM_POSITION, 0);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup called before any tab is added.
        mTabHost.setup();

        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }

        mViewPager = (CustomViewPager) findViewById(R.id.pager);

        // The constructor registers the adapter on the pager and as the tab-change listener, so it
        // must run before addCategoryTabs adds tabs.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        //Initiate ActionBar
        actionBar = getSupportActionBar();
        // Only the home area is shown and the title is off; initUI later puts the downloaded logo
        // there as the icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME); // disable the default title element

        ImageView btnFullScreen = (ImageView) findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(fullScreenClickListener);

        // Read now and used after the configuration request to show a toast about the location
        // update.
        final boolean isForNewLocation =  getIntent().getBooleanExtra(UPDATE_LOCATION,false);

        /**
         * Build the UI once the application configuration is available.
         */
        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            // Steps run in this order: initUI (its exceptions are logged and swallowed so the
            // category pages still get built), addCategoryTabs for the section at itemPosition,
            // tab strip visibility, background colour, rating prompt, popups and beacon service.
            // itemPosition must be a valid index into the tab list or get throws.
            @Override
            public void onResult(ApplicationConfiguration applicationConfig) {

                    // Assigned before initUI because initCarouselUI reads App.baseHelper for the
                    // carousel background colour.
                    App.baseHelper = getBaseAppActivityHelper();
                    try {
                        initUI(applicationConfig);
                    } catch (Exception e) {
                        Log.e(TAG + "BUGS", e.getMessage());
                    }
                    ArrayList<TabConfiguration> tabs = applicationConfig.getTabs();
                    isDisplayGroupNav = tabs.get(itemPosition).isDisplayGroupNavigation();
                    addCategoryTabs(tabs.get(itemPosition).getCategories());

                    // Finds the category whose tab is selected after addCategoryTabs and sets the
                    // strip for it. The "~" in the prefix keeps a key from matching a longer one:
                    // for key "news", a tag "newsletter~true!false" does not start with "news~".
                    for (int i = 0; i < catgConfigList.size(); i++) {

                        if (mTabHost.getCurrentTabTag().startsWith(catgConfigList.get(i).getKey() + "~")) {
                            TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

                            // The same rule TabsAdapter.onTabChanged applies: category flag and
                            // section flag must both be true.
                            if (catgConfigList.get(i).getDisplayGroupNav() && getApplicationConfiguration().getTabs().get(itemPosition).isDisplayGroupNavigation()) {
                                tw.setVisibility(View.VISIBLE);
                            } else {
                                tw.setVisibility(View.GONE);
                            }
                        }
                    }


                    int categoriesBgColor = Utils.getColorValue(applicationConfig.getTableCellColor());
                    mTabHost.setBackgroundColor(categoriesBgColor);
                    if (context.getApplicationConfiguration() != null && context.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A") == false && context.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel") == false) {
                    }


                    askForRate(applicationConfig);

                    //Popups:
                    if (!App.isAppStartPopupsDisplayed) {
                        showAppStartPopups(applicationConfig);
                        App.isAppStartPopupsDisplayed = true;
                    }
                    if (!App.isScheduledPopupsDisplayed) {
                        showScheduledPopups(applicationConfig);
                        App.isScheduledPopupsDisplayed = true;
                    }

                    //launch beacon service
                    Log.i(TAG, "CONFIGURED BEACON supported=" + applicationConfig.isGeoFencingSupported());
                    // The beacon monitoring service class is looked up by name through
                    // BLELibWrapper and started only when geofencing is on in the configuration.
                    if (applicationConfig.isGeoFencingSupported()) {
                        startService(FragmentTabsPager.this, BLELibWrapper.getClass("BeaconMonitoringService"));
                    }
            }
        });

        // Checked by class name so a running notifications service is not started a second time;
        // it starts on the application object.
        if (!isServiceRunning(LocalNotificationsService.class.getName())) {
            Intent localNotificationsService = new Intent(this, LocalNotificationsService.class);
            getApplication().startService(localNotificationsService);
        }

        if (isForNewLocation) {
            try {
                Toast.makeText(this, "It will take few seconds while the new location is updated.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.wtf(TAG + "is ForNewLocation", e.getMessage());
            }
        }

    }

    @Override
    protected void onResume() {
        // Logs 'install' and 'app activate' App Events.
        if (ApplicationConfiguration.facebookAppId != null)
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);



        /**
         * Moves the pager to the category whose key was passed in the tag extra.
         */
        ArrayList<TabConfiguration> tabs = ApplicationConfiguration.sectionTabs;
        String key = getIntent().getStringExtra(TAB_ID);
        if (key != null && tabs != null) {

            // A packed tag is cut to its key, so "news~true!false" becomes "news".
            if (key.contains("~")) {
                key = key.substring(0, key.indexOf("~"));
            }
            boolean isFound = false;
            int position = 0;
            int catgPosition = 0;

            // position is the category's index inside the tab that contains it, not a running
            // index across all tabs, so catgPosition restarts at zero for each tab. With tabs
            // A{a,b} and B{c,d,e}, key "d" gives position 1. When no category matches, such as
            // for a tab key, the pager stays where it is.
            for (int i = 0; i < tabs.size(); i++) {

                for (CategoryConfiguration cc : tabs.get(i).getCategories()) {

                    if (cc.getKey().equals(key)) {
                        position = catgPosition;
                        isFound = true;
                        break;
                    }
                    catgPosition++;
                }
                if (isFound) break;
                catgPosition = 0;
            }
            if (isFound) mViewPager.setCurrentItem(position);
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored value is the packed tab tag; onCreate and addCategoryTabs select it again on
        // re-creation.
        outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * This initiate the view according to applicationConfiguration Object
     *
     * @param applicationConfiguration
     * @throws Exception
     */
    @Override
    public void initUI(final ApplicationConfiguration applicationConfiguration) throws Exception {
        this.applicationConfiguration = applicationConfiguration;
        // The same navigation bar drawable also becomes the bottom bar background in
        // initBottomNav.
        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

        final String logoImageUrl = applicationConfiguration.getLogoImage();
        final ActionBar actionBar = getSupportActionBar();


        Log.wtf("IMAGE URL: ", logoImageUrl);
        // When the logo arrives it is scaled by 1 when Utils.getScreenWidth() is below 900 and by
        // 5.5 otherwise, with filtering, then set as the action bar icon. A 40 by 40 logo on a
        // width of 1080 becomes 220 by 220; failure and preparation only log.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d("onBitmapLoaded: ", "on Bitmap Loaded ");
                Matrix matrix = new Matrix();
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                if (Utils.getScreenWidth() < 900 ) {
                    matrix.postScale(1f,1f);
                } else {
                    matrix.postScale(5.5f,5.5f);
                }

                Bitmap finalBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix, true);

                BitmapDrawable bd = new BitmapDrawable(getResources(), finalBitmap);

                actionBar.setIcon(bd);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d("onBitmapFailed","On Bitmap Failed Triggered");

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("onPrepareLoad", "On Prepare Load Triggered");
            }
        };
        // Picasso.with returns the app-wide instance, so debug indicators and logging are turned
        // on for every later Picasso load through it, not just the logo.
        Picasso.with(getBaseContext()).setIndicatorsEnabled(true);
        Picasso.with(getBaseContext()).setLoggingEnabled(true);
        // Loaded at high priority into the field-held target.
        Picasso.with(getBaseContext()).load(applicationConfiguration.getLogoImage()).priority(Picasso.Priority.HIGH).into(target);

        TabWidget widget = mTabHost.getTabWidget();

        // The header colour here is also the base for the lighter tab indicators built in
        // addCategoryTabs.
        widget.setBackgroundColor(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor()));

        Log.wtf(TAG, "TabBar Style: "+applicationConfiguration.getSectionTabBarStyle());

        // "DFM-Drawer-A" picks the sliding drawer and "Carousel" the horizontal strip; every other
        // style value gets the bottom navigation bar.
        if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
            Log.d(TAG,"Layout Type: DFM-Drawer-A");
            initDrawerUI(applicationConfiguration);
        }else if (applicationConfiguration.getSectionTabBarStyle().equals("Carousel")){
            Log.d(TAG,"Layout Type: Carousel");
            initCarouselUI(applicationConfiguration);
        } else {
            Log.d(TAG,"Layout TYPE: Default");
            initBottomNav(applicationConfiguration);
        }

    }

    /**
     * the DrawerUI that appears only if appConfig.getSectionTabBarStyle() is "DFM-Drawer-A"
     *
     * @param applicationConfiguration
     */
    private void initDrawerUI(final ApplicationConfiguration applicationConfiguration) {

        // Builds the sliding drawer that holds a grid of all sections; choosing a grid cell opens
        // that section in a new instance of this activity.
        LinearLayout drawerHolderLayout = (LinearLayout) findViewById(R.id.layout_DrawerHolder);
        RelativeLayout content = (RelativeLayout) findViewById(R.id.fragmentContent);
        final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.fragmentDrawer);
        final GridView gridView = (GridView) findViewById(R.id.gridSection);

        // Kept in fields so the drawer listeners below can reach the handle and the content.
        handle = (ImageView) findViewById(R.id.fragmentHandle);
        dataContainer = (LinearLayout) findViewById(R.id.dataContainer);

        tabBarFragmentImage = applicationConfiguration.getSectionTabBarImageSrc();
        tabBarFragmentOpenImage = applicationConfiguration.getSectionTabBarOpenImageSrc();
        // The content starts inert and is enabled again only by the close listener or the
        // not-first-open branch below.
        dataContainer.setClickable(false);
        dataContainer.setEnabled(false);

        content.setBackgroundColor(Utils.getColorValue(applicationConfiguration.getSectionTabBarColor()));
        drawerHolderLayout.setVisibility(View.VISIBLE);

        // Read before setFirstAppOpen stores the flag, so this call still sees the value from
        // before it.
        firstTime = AppSharedPreferences.Macroview.isFirstAppOpen();

        AppSharedPreferences.Macroview.setFirstAppOpen();
        if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
            Utils.setDrawableWithActivity(this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
        } else {
            handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
        }


        // The listeners registered on the drawer here use the same image fallback order as the
        // listener fields at the top of the class.
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                try {
                    BaseAppActivityFragmentHelper.haltTwitter = true;
                    dataContainer.setClickable(false);
                    dataContainer.setEnabled(false);

                    if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0 ) {
                        Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
                    } else if (tabBarFragmentImage != null) {
                        Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                    } else {
                        handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                dataContainer.setClickable(true);
                dataContainer.setEnabled(true);
                if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                } else {

                    handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
                }
                BaseAppActivityFragmentHelper.haltTwitter = false;
            }
        });
        // On the first open the drawer starts open with the open image on its handle, and the
        // content stays disabled until it is closed.
        if (firstTime) {

            if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
                Utils.setDrawableWithActivity(this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
            } else {
                handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
            }
            drawer.open();
        } else {
            // Closing a drawer that is closed already calls no listener.
            drawer.close();
            // Enabled by hand because the close above triggered no listener.
            dataContainer.setClickable(true);
            dataContainer.setEnabled(true);
        }

        gridView.setAdapter(new SlidingDrawerGridAdapter(this, applicationConfiguration, this));
        // Column width and padding follow the section count in a chain of checks where a later
        // match overrides an earlier one. Example: 5 sections give 100 dp columns and 250 dp
        // padding (200 when Utils.getScreenWidth() is 320 or less); 8 give 70 and 270; 3 give 90
        // and 320; 9 give 90 and 160.
        if (Utils.getScreenWidth() <= 540) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
        }

        // For 10 to 14 sections only the later "greater than 9" check applies, giving 70 dp
        // padding while the column width stays as set so far; 15 sections then get 100 dp columns
        // and 30 dp padding.
        if (applicationConfiguration.getTabs().size() <= 8) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 80));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 250), 0, 0);

            if (Utils.getScreenWidth() <= 320) {
                drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 225), 0, 0);
            }
        }

        if (applicationConfiguration.getTabs().size() == 9) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 90));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 160), 0, 0);
        }

        if (applicationConfiguration.getTabs().size() == 8) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 70));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 270), 0, 0);
        }

        if (applicationConfiguration.getTabs().size() <= 6) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 250), 0, 0);

            if (Utils.getScreenWidth() <= 320) {
                drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 200), 0, 0);
            }
        }

        if (applicationConfiguration.getTabs().size() > 9) {

            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 70), 0, 0);
        }

        if (applicationConfiguration.getTabs().size() == 15) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 30), 0, 0);
        }

        if (applicationConfiguration.getTabs().size() == 3) {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 90));
            drawerHolderLayout.setPadding(0, Utils.dpToScaledPixels(this, 320), 0, 0);
        }


        // Starts a new instance with the clicked grid position as item position; unlike navigate,
        // this instance is neither finished nor counted.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                intent.putExtra(ITEM_POSITION, position);
                startActivity(intent);
            }
        });
    }

    private void initCarouselUI(final ApplicationConfiguration applicationConfiguration) {

        // Builds the horizontal carousel of sections with arrow buttons that jump by four items.
        RelativeLayout carousal = (RelativeLayout) findViewById(R.id.carousal);
        carousal.setVisibility(View.VISIBLE);

        //Set the background color of the View Section
        carousal.setBackgroundColor(App.baseHelper.getSliderContentBgColor(applicationConfiguration));

        final CarouselListView listView = (CarouselListView) findViewById(R.id.scroll);

        final ImageView left_arrow = (ImageView) findViewById(R.id.left_arrow);
        final ImageView right_arrow = (ImageView) findViewById(R.id.right_arrow);

        Log.d(TAG, applicationConfiguration.getCarouselSectionTabBarImageRight());
        // Both arrow images are loaded at 48 by 48.
        Utils.setDrawableWithActivity(this, left_arrow, applicationConfiguration.getCarouselSectionTabBarImageLeft(), 48, 48);
        Utils.setDrawableWithActivity(this, right_arrow, applicationConfiguration.getCarouselSectionTabBarImageRight(), 48, 48);

        left_arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Jumps four items back, stopping at the start: left index 6 goes to 2, and left
                // index 3 goes to 0.
                if (listView.getLeftViewIndex() < 4) {
                    listView.scrollToIndex(0);
                } else {
                    listView.scrollToIndex(listView.getLeftViewIndex() - 4);
                }
            }
        });

        right_arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // lastPageStart is the last tab index minus four; for example, 10 tabs give 5. Past
                // it the carousel goes to its end, where the strip stops its last item at the right
                // edge.
                int lastPageStart = (applicationConfiguration.getTabs().size() - 1) - 4;
                if (listView.getLeftViewIndex() > lastPageStart) {
                    listView.scrollToIndex(applicationConfiguration.getTabs().size() - 1);
                } else {
                    listView.scrollToIndex(listView.getLeftViewIndex() + 4);
                }
            }
        });

        final RelativeLayout sectionLayout = (RelativeLayout) findViewById(R.id.sectionLayout);

        // Waits for the first layout so the adapter gets the measured width of sectionLayout; the
        // listener removes itself first so the adapter is built only once.
        ViewTreeObserver obs = sectionLayout.getViewTreeObserver();

        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                sectionLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.d(TAG, "onPreDraw tv height is " + sectionLayout.getMeasuredWidth());

                // The adapter receives the current section index and the measured width, and the
                // strip is then scrolled so the current section sits at its left end.
                carousalAdapter = new CarouselAdapter(context, itemPosition, applicationConfiguration, sectionLayout.getMeasuredWidth());
                listView.setAdapter(carousalAdapter);
                listView.scrollToIndex(itemPosition);
                // A carousel click opens the chosen section the same way a drawer grid click does.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {


                        Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                        intent.putExtra(ITEM_POSITION, position);
                        startActivity(intent);
                    }

                });
            }
        });

    }

    private void initBottomNav(final ApplicationConfiguration applicationConfiguration) {

        // Builds a bottom navigation bar with one item per qualifying section and shows it only
        // for two or more items.
        BottomNavigationView bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNav.setBackground(getNavigationBarDrawable(applicationConfiguration));

        // Holds the section being examined in the current loop pass.
        final TabConfiguration[] tabConfiguration = new TabConfiguration[1];
        int tabCount=0;
        for (int i=0;i<applicationConfiguration.getTabs().size(); i++) {
            tabConfiguration[0] = applicationConfiguration.getTabs().get(i);

            // Only sections 0 to 4 are considered; later ones are logged and skipped whatever was
            // skipped before them. Sections without group navigation or a highlight icon are left
            // out, so 7 sections where section 1 has no icon give items for 0, 2, 3 and 4 and a
            // count of 4.
            if (i > 4) {
                Log.w(TAG,"ERROR: BOTTOM NAV BAR MENU ITEMS EXCEEDED, "+tabConfiguration[0].getTitle().toString()+" not drawn");
                continue;
            } else if (!tabConfiguration[0].isDisplayGroupNavigation() || StringUtils.isEmpty(tabConfiguration[0].getIconHighlight())) continue;
            tabCount++;

            // Every item gets id 0 and its section index as order; the selection listener reads
            // getOrder to get the section index back.
            final MenuItem menuItem = bottomNav.getMenu().add(0,0,i,tabConfiguration[0].getTitle());

            int imageSize = Utils.dpToScaledPixels(this, 36);

            // The icon loads asynchronously; the callback posts to the UI thread and sets the icon
            // only when a drawable arrived.
            Utils.setDrawable(tabConfiguration[0].getIconHighlight(), imageSize, imageSize, new Utils.Action() {
                @Override
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            fastAction(d);
                        }
                    });
                }

                @Override
                public void fastAction(Drawable d) {
                    if (d != null)
                        menuItem.setIcon(d);
                }
            });

            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    return false; //DEFAULT false = will focus item on tab bar
                }
            });
            // Marks the item of the section this screen shows.
            if (i==itemPosition) menuItem.setChecked(true); //set highlight for current focused tab
        }
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Choosing the section already shown does nothing; any other starts it through
                // navigate, and returning true lets the bar show the new selection.
                if (itemPosition != item.getOrder()) //check to refresh same fragment
                    navigate(item.getOrder());
                return true;
            }
        });

        // The loop caps the count at five, and with zero or one item the bar keeps its layout
        // visibility and shift mode.
        if (tabCount <= bottomNav.getMaxItemCount()&&tabCount>1) {
            bottomNav.setVisibility(View.VISIBLE);
            //Disable navigation tab bar "shiftMode" to keep
            // the selected item from changing and increasing the
            // width and to also to keep the icons fixed in place on the view
            BottomNavigationViewHelper.disableShiftMode(bottomNav);
        }
    }



    private void initRater()
    {
        // Stores the new visit count for askForRate, which runs later in the configuration
        // callback.
        appVisits = AppSharedPreferences.Macroview.incrementAppVisitCount();
    }

    private void askForRate(final ApplicationConfiguration applicationConfiguration) {

        // Milliseconds since the stored install time are compared with the day trigger turned into
        // milliseconds.
        long timeElapsedSinceInstall = new Date().getTime() - AppSharedPreferences.Macroview.getInstallTime();
        // The 24L makes the product long; in int arithmetic it would overflow beyond 24 days.
        // Example: 3 days give 3 × 86,400,000 = 259,200,000 ms.
        long daysTriggerTimePeriodInMiliSecs = applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger()*24L*60*60*1000;
        boolean appRated = AppSharedPreferences.Macroview.isAppRated();

        int contentVisited = AppSharedPreferences.Macroview.getContentVisitCount();

        // Prompt only when all trigger conditions are met
        if (appRated==false &&
                applicationConfiguration.isAppStoreRatingPrompt() &&
                appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger() &&
                contentVisited >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger() &&
                timeElapsedSinceInstall >= daysTriggerTimePeriodInMiliSecs ) {

            // Create Alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(applicationConfiguration.getAppStoreRatingPromptMessage())
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Marked rated before the store page opens, so the prompt does not
                            // appear again once Rate Now is tapped.
                            AppSharedPreferences.Macroview.setAppRated();
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                            startActivity(goToMarket);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens the given section in a new instance of this activity and trims older instances.
     */
    private void navigate(int itemPosition) {

        Intent intent = new Intent(this, FragmentTabsPager.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ITEM_POSITION, itemPosition);
        startActivity(intent);

        if(App.enableAnimations)overridePendingTransition(R.anim.page_enter, R.anim.page_exit);

        // The static counter goes 1, 2, 3 over calls; on the third this instance is finished and
        // the counter goes back to 0.
        App.activityCount = App.activityCount + 1;

        // With more than four entries, the three oldest activities in the shared stack are
        // finished and removed, leaving at least two.
        if (App.activityStack.size() > 4) {
            for (int i = 0; i < 3; i++) {
                App.activityStack.get(0).finish();
                App.activityStack.remove(0);
            }
        }

        if (App.activityCount > 2) {
            finish();
            App.activityCount = 0;
        }
    }


    /**
     * Add the tabe pages according to category size and category type.
     * @param ccList
     */
    private void addCategoryTabs(ArrayList<CategoryConfiguration> ccList) {

        // Adds one page and tab per category, selects the requested one and styles every tab view.
        int tabCount = ccList.size();
        // Set before any tab is added, because adding the first tab makes the TabHost select it
        // and call onTabChanged, which reads this list.
        catgConfigList = ccList;

        for (int i = 0; i < tabCount; i++) {
            Bundle bundle = new Bundle();
            bundle.putString(CATEGORY_PARAM, ccList.get(i).getKey());
            bundle.putString(TAG_PARAM, ccList.get(i).getTitle());


            // Tags have the form key~groupNav!sectionNav, so a category "news" with group nav on
            // and section nav off gets "news~true!false". onTabChanged reads the flags using the
            // first "~" and first "!", so this relies on keys containing neither.
            String tabTag = String.format("%s~%s!%s", ccList.get(i).getKey(), ccList.get(i).getDisplayGroupNav(), ccList.get(i).getDisplaySectionNav());

            // Map pages get a top margin of action bar height plus tab host height as those views
            // report them at this moment.
            if (ccList.get(i).getType().equals("Map")) {
                int actionBarHeight = getSupportActionBar().getHeight();
                int tabsHeight = mTabHost.getHeight();
                int totalTopMargin = actionBarHeight + tabsHeight;

                bundle.putBoolean(IS_MAP, true);
                // The intent's category extra, when present, replaces the map page's category key;
                // without it "Map-Default" is used.
                String category = getIntent().getExtras().getString(CATEGORY_PARAM);
                if (category == null) {
                    bundle.putString(CATEGORY_PARAM, "Map-Default");
                } else {
                    bundle.putString(CATEGORY_PARAM, category);
                }

                String listId = getIntent().getExtras().getString(MAP_LIST_PARAM);
                if (listId == null) {
                    bundle.putString(MAP_LIST_PARAM, null);
                } else {
                    bundle.putString(MAP_LIST_PARAM, listId);
                }

                bundle.putInt(TOP_MARGIN, totalTopMargin);
                mTabsAdapter.addTab(mTabHost.newTabSpec(tabTag).setIndicator(ccList.get(i).getTitle()), MapViewFragmentActivity.MVLMapFragment.class, bundle);
            } else if (ccList.get(i).getType().equals("List:Grid")) {

                // Grid lists use the same list fragment as plain lists and differ only by the
                // IS_GRID flag.
                bundle.putBoolean(IS_GRID, true);
                mTabsAdapter.addTab(mTabHost.newTabSpec(tabTag).setIndicator(ccList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
            } else {
                mTabsAdapter.addTab(mTabHost.newTabSpec(tabTag).setIndicator(ccList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
            }
        }
        // Tabs exist only from here on, so the saved tab is applied again now. Then the TAG_PARAM
        // extra and then the CATEGORY_PARAM extra are applied, so the last one that names a
        // category of this tab wins. The saved tab is the packed tag; the extras are matched by
        // the category key, bare or packed.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }

        showCategory(getIntent().getStringExtra(TAG_PARAM));
        showCategory(getIntent().getStringExtra(CATEGORY_PARAM));


        // Each tab gets a state list of two indicators in a lighter header colour. The default
        // state is added last because a StateListDrawable takes the first matching entry and an
        // empty state set matches every state.
        TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
        for (int i = 0 ; i < tw.getChildCount(); i++) {
            View tabView = tw.getChildTabViewAt(i);
            TabIndicator tabSelected;
            TabIndicator tabUnSelected;

            tabSelected = new TabIndicator(Utils.lighter(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor())), TabIndicator.SELECTED,this);
            tabUnSelected = new TabIndicator(Utils.lighter(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor())), TabIndicator.UNSELECTED,this);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected}, tabSelected);
            states.addState(new int[]{}, tabUnSelected);


            tabView.setBackground(states);
            tabView.setPadding(0,0,0,0);
            // Titles are 12 sp, centred, may wrap onto several lines and fill the tab's height.
            TextView tv = (TextView) tabView.findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setTextColor(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderTextColor()));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(false);
            tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Selects the page of the category with this key, given bare or as a packed tag
     * "key~groupNav!sectionNav". A key of no category of this tab leaves the page as it is.
     */
    private void showCategory(String key) {
        // No break: with duplicate keys the last matching category is the one selected.
        for (int i = 0; key != null && i < catgConfigList.size(); i++) {
            if (key.equals(catgConfigList.get(i).getKey()) || key.startsWith(catgConfigList.get(i).getKey() + "~")) {
                mTabHost.setCurrentTab(i);
            }
        }
    }

    /**
     * Connects a TabHost with a ViewPager. Each tab gets an empty dummy view
     * as its content; the pages come from this adapter, and tab changes and
     * page changes are kept in sync.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements
            TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        /**
         * mTabs is kept in the same order as the TabHost's tabs, so a tab index is also a page
         * position.
         */
        private final Context mContext;
        private final TabHost mTabHost;
        private final CustomViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;


            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;

                args = _args;
            }
        }

        /**
         * Gives every tab an empty View as content, since the visible pages come from the pager.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                return v;
            }
        }

        /**
         * Sets itself as the pager's adapter and listens to both tab changes and page changes.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost,
                           CustomViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

        @TargetApi(Build.VERSION_CODES.DONUT)
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // The content factory must be set before the TabHost adds the spec, since the TabHost
            // needs a way to create tab content.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            // Added to the page list before the TabHost adds the tab, so the page for a newly
            // selected first tab already exists when onTabChanged moves the pager.
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            this.notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // A new fragment is made from the stored class name and arguments; the pager adapter
            // asks only for positions it holds no fragment for.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {

            // For "news~true!false" this gives group nav true and section nav false; a tag lacking
            // "~" or "!" before the flags makes substring throw.
            boolean isGroupNav = Boolean.parseBoolean(tabId.substring(tabId.indexOf("~") + 1, tabId.indexOf("!")));
            boolean isSectionNav = Boolean.parseBoolean(tabId.substring(tabId.indexOf("!") + 1));

            int position = mTabHost.getCurrentTab();

            // With section navigation off, the action bar goes to standard mode and the drawer
            // holder is hidden.
            if (!isSectionNav) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                LinearLayout fragmentDrawerHolder = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
                fragmentDrawerHolder.setVisibility(View.GONE);
            }


            TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

            Log.i(TAG, "Called onTabChanged "+isGroupNav+"--"+isDisplayGroupNav);
            if (isGroupNav && isDisplayGroupNav) {
                tw.setVisibility(View.VISIBLE);
            } else {
                tw.setVisibility(View.GONE);
            }


            categoryPosition = position;
            // Moving the pager calls onPageSelected, which sets the same tab again; TabHost
            // ignores selecting the current tab, so the two callbacks do not loop.
            mViewPager.setCurrentItem(position);

            for (int i = 0; i < catgConfigList.size(); i++) {


                // For the selected category: its key becomes App.currentCategoryKey, section
                // navigation and the header bar are applied, and the strip is set from the
                // category flag and the section flag in App.ac.
                if (mTabHost.getCurrentTabTag().startsWith(catgConfigList.get(i).getKey() + "~")) {

                    boolean isDisplaySectionNav = catgConfigList.get(i).getDisplaySectionNav();
                    boolean isDisplayHeaderBar = catgConfigList.get(i).getDisplayHeaderBar();

                    App.currentCategoryKey = catgConfigList.get(i).getKey();

                        if (!isDisplaySectionNav) {
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            LinearLayout fragmentDrawerHolder = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
                            fragmentDrawerHolder.setVisibility(View.GONE);
                        }


                    Log.i(TAG, "isDisplayHeaderBar= "+isDisplayHeaderBar);
                    if (isDisplayHeaderBar) {
                            actionBar.show();
                    } else {
                            actionBar.hide();
                    }

                        if (catgConfigList.get(i).getDisplayGroupNav() && App.ac.getTabs().get(itemPosition).isDisplayGroupNavigation()) {
                            // tab is visible
                            tw.setVisibility(View.VISIBLE);

                        } else {
                            tw.setVisibility(View.GONE);
                        }
                    }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG,"Called onPageSelected");

            TabWidget widget = mTabHost.getTabWidget();
            // Keeps the tab host's selection, and with it the tab strip, in step with the swiped
            // page.
            mTabHost.setCurrentTab(position);

            // Only the category at the selected position is handled. The bar mode ends up standard
            // in every case except when section navigation is on and the style is "DFM-Drawer-A"
            // or the configuration is null, where it stays unchanged.
            for (int i = 0; i < catgConfigList.size(); i++) {
                if (i == position) {
                    App.currentCategoryKey = catgConfigList.get(i).getKey();
                    if (catgConfigList.get(i).getDisplayHeaderBar()) {

                        actionBar.show();

                    } else {

                        actionBar.hide();
                    }

                    if (catgConfigList.get(i).getDisplaySectionNav()) {
                        if (((FragmentTabsPager) mContext).getApplicationConfiguration() != null && ((FragmentTabsPager) mContext).getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")==false) {
                            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        }

                    } else {

                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                    }

                    if (!catgConfigList.get(i).getDisplaySectionNav()) {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is reported as handled without calling the superclass, so Activity's
        // default key-down handling is skipped for all keys.
        return true;
    }

    @Override
    protected void onPause() {
        // Each pause counts as one content visit, which askForRate compares with its content
        // trigger.
        AppSharedPreferences.Macroview.incrementContentVisitCount();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drawables of the root layout are released after the superclass has run, then a garbage
        // collection is requested.
        unbindDrawables(findViewById(R.id.relLayoutFragment));
        System.gc();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home does something special only while a nested list is open: it clears that state,
        // reopens the current section through navigate and finishes this instance.
        if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    App.isNestList = false;
                    LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey = null;
                    navigate(itemPosition);
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    @Override
    protected void onStop() {
        // Cookies in the WebView cookie store are cleared when another package's activity is on
        // top at stop time.
        if (isApplicationSentToBackground(this)) {
            // Creating the sync manager first lets CookieManager be used on old API levels that
            // require it.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
        super.onStop();
    }

    /**
     * Returns true only when the top activity of the first running task belongs to another
     * package. An empty task list or a SecurityException, which is logged, gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }catch(SecurityException e)
        {
            Log.wtf(TAG+" SecurityException: ",e.getMessage());
        }
        return false;
    }

    /**
     * Toggles full screen: the tab strip and action bar are hidden or shown again, and the button
     * swaps its icon. A later tab or page change sets the action bar and strip from the category
     * flags without looking at isFullScreen.
     */
    public View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TabHost th = (TabHost) findViewById(android.R.id.tabhost);
            TabWidget tw = (TabWidget) th.findViewById(android.R.id.tabs);
            if (isFullScreen) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_full_screen));
                tw.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
                isFullScreen = false;
            } else {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_return_from_full_screen));
                tw.setVisibility(View.GONE);
                getSupportActionBar().hide();
                isFullScreen = true;
            }
        }
    };

}
