/*
 * Runs the tablet home screen: a list fragment beside an entry-view fragment, with map and search
 * fragments added on demand, and a section switcher whose form follows the configured tab bar
 * style (a sliding-drawer grid for "DFM-Drawer-A", a carousel for "Carousel", otherwise a header
 * drop-down in portrait or action-bar list navigation in landscape). onCreate picks the layout by
 * orientation and calls initLayout, which counts the visit and calls navigate. navigate calls
 * initApp, whose configuration callback runs initUI to rebuild the action bar and switcher, while
 * navigate itself shows, hides or creates the fragments for the chosen tab. Static fields carry
 * the selected tab index, the side-panel state and the current content item, which the bookmark,
 * rate and share menu items read. In portrait, openDrawer and closeDrawer slide the list panel and
 * toggle menu items by index, so they depend on the order in which onCreateOptionsMenu adds them.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.ble.utils.BLELibWrapper;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletListFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.adapter.CarouselAdapter;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;
import com.talreria.core.ui.adapter.TabAdapter;
import com.talreria.core.ui.adapter.TabAdapterPortrait;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several fields below are static, so their values outlive a single instance and are seen by the
 * next instance that onCreate builds.
 */
public class TabletFragmentTabsPager extends MVLBaseAppActivity {

	public static final String TAG_PARAM = "tag";
	public static final String CATEGORY_PARAM = "category";
	/**
	 * Holds the same string as TAG_PARAM, so both keys read and write one and the same extra.
	 */
	public static final String TAB_ID = "tag";
	public static final String IS_GRID = "isGrid";
	public static final String IS_MAP = "isMap";
	public static final String IS_MAP_LIST = "isMapList";
	public static final String MAP_LIST_PARAM = "map_list_category";
	public static final String TOP_MARGIN = "topMargin";
	/**
	 * Index of the tab currently shown; initApp sets it and navigate compares against it to skip
	 * reloading a tab that is already displayed.
	 */
	public static int itemPosition = 0;
	public static int categoryPosition = 0;
	public static String ITEM_POSITION = "item_position";
	/**
	 * Entry whose header the bookmark, rate and share menu handlers read, so it has to be set
	 * before any of those items is tapped.
	 */
	public static ContentItem contentItem;
	/**
	 * Scratch list reused by initDropDownTabs, navigateToGroup and navigate; each call overwrites
	 * it with the categories of the tab it is scanning.
	 */
	private static ArrayList<CategoryConfiguration> catgConfigList = null;
	/**
	 * Assigned in onCreate before initLayout runs, because navigate and initUI read the
	 * configuration through it.
	 */
	private static MVLBaseAppActivity mActivity;

	private static String TAG = "TabletFragmentTabsPager";
	/**
	 * Guards openDrawer and closeDrawer so each plays its animations only on a real change of
	 * state; navigate clears it just before calling openDrawer to force the open sequence.
	 */
	private static boolean isDrawerOpen = false;
	private ApplicationConfiguration ac;
	private String tabBarFragmentImage, tabBarFragmentOpenImage;
	/**
	 * Filled by checkIfHasNotifications from the hasNotifications string resource.
	 */
	private boolean hasNotifications = false;
	/**
	 * Cleared at the end of every navigate call.
	 */
	boolean navigationClicked = false;
	private String tempDetails = "";
	/**
	 * Cleared by hideSectionTabs; once false, hideUnhideDropdown no longer toggles the drop-down.
	 */
	private boolean isSectionVisible = true;
	/**
	 * Kept from onCreateOptionsMenu so the drawer methods can change item visibility; it stays
	 * null until the framework has built the menu.
	 */
	private Menu menu = null;
	/**
	 * Zero means no star chosen yet; each star tap sets a value from 1 to 5, which the Rate button
	 * sends.
	 */
	int rateValue = 0;
	/**
	 * Read once in onCreate and used afterwards to branch between the portrait and landscape
	 * behaviour everywhere in the class.
	 */
	public int orientation = Configuration.ORIENTATION_PORTRAIT;
	public TabletListFragment leftFrag;
	public TabletEntryViewFragment rightFrag;
	public ImageView actionbarDrawer;
	/**
	 * Fraction of the display used for the drawer size; on an 800 x 1280 portrait display it gives
	 * 520 x 832 pixels.
	 */
	public final double DRAWER_PERCENTAGE = 0.65;

	private int deviceHeight;
	private int deviceWidth;
	private int drawerHeight;
	private int drawerWidth;
	private ImageView handle;

	Dialog rateDialog;
	/**
	 * Only read in initLayout, where a non-null value stops setup early.
	 */
	Bundle savedInstanceState;
	private LinearLayout customHeaderView;
	private ImageView appLogo;
	/**
	 * Set in initRater and cast to Activity to look up the drawer holder view.
	 */
	private Context mContext;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the entry fragment's back flag so a fresh screen does not start as if Back had
		// just been pressed.
		TabletEntryViewFragment.isBackButtonPress = false;
		
		// The layout, the action-bar navigation mode and most later branches all depend on this
		// value.
		orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Reapplies the current configuration with the current display metrics to the base
			// context's resources before the portrait layout is inflated.
			Configuration config = getBaseContext().getResources().getConfiguration(); 
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			setContentView(R.layout.tablet_fragment_portrait);
		} else {
			setContentView(R.layout.tablet_fragment_landscape);
		}

		// Has to happen before initLayout, because navigate reads the application configuration
		// through mActivity.
		mActivity = this;
		
		// check if there's a new version to download
		checkForNewVersion();


		// The caller can pick the starting tab with this extra; without it the first tab is used.
		itemPosition = getIntent().getIntExtra(ITEM_POSITION, 0);

		//inflate left and right fragment
		initLayout(itemPosition);
		// The home button only exists from API 11 on, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setHomeButtonEnabled(true); // Enable home button
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			// These Display getters return raw pixel sizes and feed the drawer percentage below.
			Display display = getWindowManager().getDefaultDisplay();
			deviceWidth = display.getWidth();
			deviceHeight = display.getHeight();

			// For example a 768-pixel width gives (int)(768 * 0.65) = 499 pixels; the cast
			// truncates.
			drawerWidth = (int)(deviceWidth * DRAWER_PERCENTAGE);
			drawerHeight = (int)(deviceHeight * DRAWER_PERCENTAGE);
			FrameLayout layout = (FrameLayout)findViewById(R.id.contentList);

			FrameLayout contentMain = (FrameLayout) findViewById(R.id.contentMain);


			// Starts the main content dimmed from full to 30% opacity over two seconds, and
			// fillAfter keeps it dimmed, matching the open side panel that navigate shows in
			// portrait.
			AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
			alpha.setDuration(2000); 
			alpha.setFillAfter(true); 
			contentMain.startAnimation(alpha);

			// Portrait uses the header drop-down built in initDropDownTabs instead of action-bar
			// list navigation.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			// In landscape, list navigation is used for every style except the drawer and carousel
			// styles, which supply their own switcher.
			if (mActivity.getApplicationConfiguration() != null) {
				if (!mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")
						&& !mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel")) {
					Log.d(TAG, "getActionBar 243");
					getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				}
			}
		}

	}


	/**
	 * Reverses openDrawer: hides the tab drop-down, slides the list panel out, restores the main
	 * content opacity and swaps the visible menu items. It does nothing when the panel is already
	 * closed.
	 */
	public void closeDrawer() {
		if (isDrawerOpen) {
			isDrawerOpen = false;
			// Final because the animation listener below resizes this view when the slide ends.
			final FrameLayout contentList = (FrameLayout)findViewById(R.id.contentList);
			FrameLayout contentMain = (FrameLayout) findViewById(R.id.contentMain);
			ListView list = (ListView) findViewById(R.id.spinnerDropdown);
			// The tab drop-down is hidden too, so it cannot stay open over a closed panel.
			list.setVisibility(View.GONE);

			// Plays the header drawer icon's animation in the opposite direction to the one
			// openDrawer starts.
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.drawer_enter);
			animation.setFillAfter(true);        
			actionbarDrawer.startAnimation(animation);

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.exit);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@SuppressWarnings("deprecation")
				@Override
				public void onAnimationEnd(Animation animation) {

					// The width drops to zero only after the exit animation ends; collapsing it
					// earlier would cut the slide off before it is seen.
					contentList.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT));
				}									
			});

			// Brings the main content back from 30% to full opacity over two seconds, undoing the
			// dimming applied by openDrawer and onCreate.
			AlphaAnimation alpha = new AlphaAnimation(0.3F, 1F);
			alpha.setDuration(2000); 
			alpha.setFillAfter(true);
			alpha.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			contentMain.startAnimation(alpha); 

			contentList.startAnimation(anim);
			
			// Indexes follow the order onCreateOptionsMenu adds items: 0 primary (search or home),
			// 1 bookmark, 2 rate, 3 share, 4 secondary or briefcase. With the panel closed, items
			// 1 to 3 show and 0 and 4 hide; a null menu or a missing index throws and is caught
			// here.
			try {
				menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(true);
				menu.getItem(2).setVisible(true);
				menu.getItem(3).setVisible(true);
				menu.getItem(4).setVisible(false);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}	
		}
	}

	/**
	 * Slides the list panel in at 400 dp wide, dims the main content and shows the primary and
	 * secondary menu items in place of bookmark, rate and share. It does nothing when the panel is
	 * already open.
	 */
	public void openDrawer() {
		if (!isDrawerOpen) {
			isDrawerOpen = true;
			FrameLayout contentList = (FrameLayout)findViewById(R.id.contentList);
			FrameLayout contentMain = (FrameLayout) findViewById(R.id.contentMain);

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.drawer_exit);
			animation.setFillAfter(true);        
			actionbarDrawer.startAnimation(animation);

			// The width is set before the enter animation starts so the panel slides in at its
			// final size; closeDrawer shrinks it back to zero.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToScaledPixels(this, 400), RelativeLayout.LayoutParams.MATCH_PARENT);
			contentList.setLayoutParams(params);

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.enter);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				}									
			});
			contentList.startAnimation(anim);

			// Same two-second dim to 30% opacity as in onCreate; fillAfter keeps it until
			// closeDrawer fades it back.
			AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
			alpha.setDuration(2000);
			alpha.setFillAfter(true);
			contentMain.startAnimation(alpha);
			
			try {
				// The reverse of the visibility set in closeDrawer, with the same index order and
				// the same catch for a menu that is not built yet.
				menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(false);
				menu.getItem(2).setVisible(false);
				menu.getItem(3).setVisible(false);
				menu.getItem(4).setVisible(true);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// Facebook event handling
			if (ApplicationConfiguration.facebookAppId != null) {
				AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
			}
			
			Intent i = getIntent();
			// When the intent has no extras, getExtras() returns null and the resulting exception
			// is caught below, so only this phone-call check is skipped.
			boolean isfromPhoneCall = i.getExtras().getBoolean(LoaderCursorSupport.FROM_PHONE_CALL, false);
			if (isfromPhoneCall) {
				// A launch flagged as coming from a phone call rebuilds the screen on the first
				// tab.
				initLayout(0);
			}
			
			
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
			
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Order matters: initRater must run before initApp because askForRate reads appVisits.
	 * navigate then loads the requested tab, through initApp, into the layout's fragments.
	 */
	private void initLayout(int position) {

		// Layouts without a fragment_container skip this block and go straight to setup.
		if (findViewById(R.id.fragment_container) != null) { 
			if (savedInstanceState != null) { return; } 
			// Reads the list fragment that the layout itself declares.
			leftFrag = (TabletListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		}

		initRater();
		// Must run before navigate so the flag is ready for later readers.
		checkIfHasNotifications();
		// isOpenParent is true here, so navigate loads the tab even though itemPosition already
		// equals position.
		navigate(position, null, true); // initiate the page with content

		// start notification service (if it's not started already)
		if (!isServiceRunning(LocalNotificationsService.class.getName())) {
			// Started through the application context, so the service is not tied to this
			// activity.
			Intent localNotificationsService = new Intent(this, LocalNotificationsService.class);
			getApplication().startService(localNotificationsService);
		}

	}


	/***
	 * Handle slider UI with configuration
	 * @param ac
	 */
	private void initDrawerUI(ApplicationConfiguration ac) {

		// Builds the "DFM-Drawer-A" switcher: a sliding drawer holding a grid of tabs, opened once
		// on the very first app launch and closed otherwise.
		LinearLayout drawerHolder = (LinearLayout) findViewById(R.id.layout_DrawerHolder);
		drawerHolder.setVisibility(View.VISIBLE); // visible

		RelativeLayout fragmentContent = (RelativeLayout) findViewById(R.id.fragmentContent);

		tabBarFragmentImage = ac.getSectionTabBarImageSrc();
		tabBarFragmentOpenImage = ac.getSectionTabBarOpenImageSrc();
		handle = (ImageView) findViewById(R.id.fragmentHandle);
		if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
			// The handle's current width and height are passed as the target size; they are 0 when
			// the handle has not been laid out yet.
			Utils.setDrawableWithActivity(this,	handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
		} else {
			handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
		}
		// A failure to read or set the slider background colour is ignored and leaves the layout's
		// own background.
		try {
			RelativeLayout content = (RelativeLayout) findViewById(R.id.fragmentContent);
			content.setBackgroundColor(App.baseHelper.getSliderContentBgColor(ac));

		} catch (Exception e) {
		}
		final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.fragmentDrawer);

		// Reads the first-open flag and sets it at once, so only the very first call in the app's
		// life sees true and opens the drawer.
		boolean firstTime = AppSharedPreferences.Macroview.isFirstAppOpen();
		AppSharedPreferences.Macroview.setFirstAppOpen();

		drawer.setOnDrawerOpenListener(onDrawerOpenListener);
		drawer.setOnDrawerCloseListener(onDrawerCloseListener);
		
		if (firstTime) {
			// Picks the handle image in the same order as onDrawerOpenListener: the open image,
			// then the closed image, then the built-in handle_bg.
			if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
				Utils.setDrawableWithActivity(this,	handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
			} else if (tabBarFragmentImage != null) {
				Utils.setDrawableWithActivity(this,	handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
			} else {
				handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
			}
			drawer.open();
		} else {
			drawer.close();
		}



		LinearLayout drawerHolder1 = (LinearLayout) findViewById(R.id.layout_DrawerHolder);
		drawerHolder1.setVisibility(View.VISIBLE); // visible

		// Grid positions match tab indexes, since the click handler below passes the position
		// straight to navigate.
		final GridView gridView = (GridView) findViewById(R.id.gridSection);

		SlidingDrawerGridAdapter ga = new SlidingDrawerGridAdapter(this, ac, this);

		gridView.setAdapter(ga);
		// Column width and top padding follow the tab count, and later checks override earlier
		// ones: 5 tabs give 120 dp and 230 dp padding, 7 tabs 100 dp and 230 dp, 9 tabs keep 120
		// dp with no padding change, 12 tabs keep 120 dp with 70 dp padding.
		gridView.setColumnWidth(Utils.dpToScaledPixels(this, 120));
		if (ac.getTabs().size() <= 8) {
			gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
			drawerHolder1.setPadding(0, Utils.dpToScaledPixels(this, 230), 0, 0);
		}
		if (ac.getTabs().size() <= 6) {
			gridView.setColumnWidth(Utils.dpToScaledPixels(this, 120));
			drawerHolder1.setPadding(0, Utils.dpToScaledPixels(this, 230), 0, 0);
		}
		if (ac.getTabs().size() > 9) {
			drawerHolder1.setPadding(0, Utils.dpToScaledPixels(this, 70), 0, 0);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The drawer closes before navigate so the chosen tab's content is not hidden
				// behind it.
				drawer.close();
				navigate(position, null, false);
			}
		});
	}






	/**
	 * Sets itemPosition at once, then loads the configuration asynchronously; the callback
	 * rebuilds the UI, refreshes the entry fragment, selects the list-navigation item and, on the
	 * first build only, may ask for a rating and start the beacon services. Any exception in the
	 * callback is passed to Utils.sendExceptionToDeveloper.
	 */
	public void initApp(int position) {
		
		itemPosition = position;
		// load application configuration and populate the view
		getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			public void onResult(ApplicationConfiguration applicationConfiguration) {

				try {
					// Set before initUI because initDrawerUI and initCarouselUI call
					// App.baseHelper for the slider background colour.
					App.baseHelper = getBaseAppActivityHelper();
					// navigate calls this on every tab change; the rating prompt and the beacon
					// services belong to the first build only, before initUI has set ac.
					boolean firstBuild = ac == null;
					initUI(applicationConfiguration);
					
					if (findViewById(R.id.fragment_container) != null) { 
						// Only layouts with a fragment_container have this fragment to refresh
						// here.
						rightFrag = (TabletEntryViewFragment) getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
						// Reads itemPosition when the callback runs, so a later initApp call that
						// changed it in the meantime wins.
						rightFrag.updateEntryView(applicationConfiguration.getTabs().get(itemPosition).getDefaultContentKey(), TabletFragmentTabsPager.this, true, false, false);
					}
					
					// ask for a store rating
					if (firstBuild) askForRate(applicationConfiguration);

					// The new fragment is stored in leftFrag; this method adds it to no
					// transaction.
					leftFrag = new TabletListFragment(Color.RED, 1.5f, 4, 2, 4, 4);
					

					// initiate any beacon monitoring services
					if (applicationConfiguration != null) {
						if (!applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")
								&& !applicationConfiguration.getSectionTabBarStyle().equals("Carousel")) {
							// List selection needs list navigation mode, which portrait replaces
							// with standard mode in onCreate, so selection is skipped in portrait
							// and for the drawer and carousel styles.
							if (orientation != Configuration.ORIENTATION_PORTRAIT) {
								Log.i(TAG, "CURRENT POSITION = " + position);
								// Selecting the item may call back into the list listener's
								// navigate, but itemPosition already equals position and
								// isOpenParent is false there, so no reload follows.
								getSupportActionBar().setSelectedNavigationItem(position);
							}
						}

						if (firstBuild && applicationConfiguration.isGeoFencingSupported()) {
							// Each service class is looked up by name through BLELibWrapper before
							// being started.
							startService(TabletFragmentTabsPager.this, BLELibWrapper.getClass("DualBeaconService"));
							startService(TabletFragmentTabsPager.this, BLELibWrapper.getClass("BeaconMonitoringService"));
							startService(TabletFragmentTabsPager.this, BLELibWrapper.getClass("BeaconSchedulingService"));
							startService(TabletFragmentTabsPager.this, BLELibWrapper.getClass("BeaconContentSwitchService"));
						}
					}
				} catch (Exception e) {
					// catch any error and log that it happened
					Utils.sendExceptionToDeveloper(TabletFragmentTabsPager.this,e);
				}
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public void initUI(ApplicationConfiguration ac) throws Exception {

		// initApp's firstBuild test relies on this assignment happening only after that test has
		// read ac.
		this.ac = ac;
		getSupportActionBar().setTitle("");
		// The action bar background comes from the configuration; the title is blanked so the
		// custom header or logo stands alone.
		getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(ac));

		// Inflate custom action bar layout
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// A fresh header is inflated on every call, so the listeners attached below always bind to
		// the view currently installed.
		customHeaderView = (LinearLayout) inflator.inflate(R.layout.actionbar_drawer, null);
		actionbarDrawer = (ImageView) customHeaderView.findViewById(R.id.actionbarDrawer);

		// The logo is fetched only when a logo image is configured; the loader calls back on
		// another thread and the work is handed to the UI thread.
		if (!ac.getLogoImage().equals("")) {
			Utils.setDrawable(ac.getLogoImage(), Utils.dpToScaledPixels(this, 90), Utils.dpToScaledPixels(this, 90), new Utils.Action() {
				@SuppressLint("NewApi")
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						public void run() {
							fastAction(d);	
						}
					});
				}	
				@SuppressLint("NewApi")
				public void fastAction(Drawable d) {
					try {
						// Portrait installs the custom header with logo, spinner and drawer
						// toggles; landscape only sets the action bar logo.
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							appLogo = (ImageView) customHeaderView.findViewById(R.id.appLogo);	
							appLogo.setImageDrawable(d);

							ImageView selectedSpinner = (ImageView) customHeaderView.findViewById(R.id.selectedSpinner1);

							if(mActivity.getApplicationConfiguration() != null){
								// The drawer style has its own switcher, so both spinner icons in
								// the header are hidden.
								if(mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A"))
								{
									ImageView spinner = (ImageView) customHeaderView.findViewById(R.id.spinner);
									spinner.setVisibility(View.GONE);
									selectedSpinner.setVisibility(View.GONE);
								}
							}

							// On screens wider than 800 pixels the logo is sized to the bitmap's
							// pixel size; a drawable that is not a BitmapDrawable throws here and
							// is swallowed below, leaving the header uninstalled.
							if (Utils.getScreenWidth() > 800) {
								Bitmap b = ((BitmapDrawable)d).getBitmap();
								appLogo.setLayoutParams (new LinearLayout.LayoutParams(b.getWidth(), b.getHeight())); 
								selectedSpinner.setLayoutParams (new LinearLayout.LayoutParams(70, 70));
							}

							selectedSpinner.setOnClickListener(new View.OnClickListener() {	
								@Override
								public void onClick(View v) {
									// The spinner icon toggles the portrait tab drop-down.
									hideUnhideDropdown();
								}
							});

							actionbarDrawer = (ImageView) customHeaderView.findViewById(R.id.actionbarDrawer);

							// The logo and the drawer icon both toggle the side panel according to
							// isDrawerOpen.
							appLogo.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (isDrawerOpen) closeDrawer();
									else openDrawer();
								}
							});

							actionbarDrawer.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (isDrawerOpen) closeDrawer();
									else openDrawer();
								}

							});
							ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

							params.gravity = Gravity.LEFT;

							customHeaderView.invalidate();
							getSupportActionBar().setCustomView(customHeaderView);
							// Passing DISPLAY_SHOW_CUSTOM alone replaces all other display
							// options, so only the custom view is shown.
							getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

							// The spinner icon starts with the first tab's highlight icon;
							// navigate later replaces it with the selected tab's icon.
							TabConfiguration tabConfig = ac.getTabs().get(0);
							if (!tabConfig.getIconHighlight().equals("")) {
								// Icon size is 40 dp, or 60 dp on screens wider than 800 pixels.
								int imageSize = Utils.dpToScaledPixels(TabletFragmentTabsPager.this, 40);
								if (Utils.getScreenWidth() > 800) {
									imageSize = Utils.dpToScaledPixels(TabletFragmentTabsPager.this, 60);
								}

								final int finalSize = imageSize;
								Utils.setSpecialDrawable(tabConfig.getIconHighlight(), imageSize, imageSize, new Utils.Action() {
									@SuppressLint("NewApi")
									public void action(final Drawable d) {
										Utils.disableThreadPolicy();
										runOnUiThread(new Runnable() {
											public void run() {
												fastAction(d);	
											}
										});  
									}

									public void fastAction(Drawable d) {	
										if (d != null) {
											ImageView selectedSpinner = (ImageView) customHeaderView.findViewById(R.id.selectedSpinner1);
											d.setBounds(0, 0, finalSize, finalSize);
											selectedSpinner.setImageDrawable(d);
										}
									}
								});
							}



							// itemPosition is unchanged and isOpenParent is false, so this call
							// skips the reload and only reapplies the section-navigation hiding at
							// the end of navigate.
							navigate(itemPosition, null, false);
						} else {

							// On screens taller than 800 pixels the logo is doubled, so a 90 x 90
							// bitmap becomes 180 x 180.
							if (Utils.getScreenHeight() > 800) {
								Bitmap b = ((BitmapDrawable)d).getBitmap();
								Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, false);
								getSupportActionBar().setLogo(new BitmapDrawable(getResources(), bitmapResized));
							} else {
								getSupportActionBar().setLogo(d);
							}
						}
					} catch (OutOfMemoryError e) { 

					} catch (Exception e) {

					}
				}
			});
		}


		try {

			// Chooses the switcher by tab bar style; an exception, such as a missing
			// configuration, is logged and leaves no switcher built.
			if (mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")){
				initDrawerUI(mActivity.getApplicationConfiguration());
			}

			else if (mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel")){
				initCarouselUI(mActivity.getApplicationConfiguration());
			}
			else {
				initDropDownTabs(mActivity.getApplicationConfiguration(), this);
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

	}
	
	/**
	 * Builds the "Carousel" switcher: arrows jump to the first or last tab, and the adapter is
	 * created only after the first layout pass, because it needs the section layout's measured
	 * width.
	 */
	private void initCarouselUI(ApplicationConfiguration applicationConfiguration) {
		Log.d(TAG, "entered carousel init");
		RelativeLayout carousal = (RelativeLayout) findViewById(R.id.carousal);
		carousal.setVisibility(View.VISIBLE);
		carousal.setBackgroundColor(App.baseHelper.getSliderContentBgColor(applicationConfiguration));
		
		final CarouselListView listView = (CarouselListView) findViewById(R.id.scroll);
		ImageView left_arrow = (ImageView) findViewById(R.id.left_arrow);
		ImageView right_arrow = (ImageView) findViewById(R.id.right_arrow);
		Log.d(TAG, applicationConfiguration.getCarouselSectionTabBarImageRight());
		
		// Both arrow images are fetched at 48 x 48 from the configured sources.
		Utils.setDrawableWithActivity(this,	left_arrow, applicationConfiguration.getCarouselSectionTabBarImageLeft(), 48, 48);
		Utils.setDrawableWithActivity(this,	right_arrow, applicationConfiguration.getCarouselSectionTabBarImageRight(), 48, 48);
			
		left_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.scrollToIndex(0);
			}
			
		});
		right_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the last tab index; with 6 tabs that is index 5.
				listView.scrollToIndex(applicationConfiguration.getTabs().size() - 1);
			}
			
		});
		
		final RelativeLayout sectionLayout = (RelativeLayout) findViewById(R.id.sectionLayout);
		ViewTreeObserver obs = sectionLayout.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// The listener removes itself on its first call so the adapter is built once and
				// not on every later layout pass.
				sectionLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    Log.d(TAG, "onPreDraw tv height is " + sectionLayout.getMeasuredWidth());
			    
			    // The adapter is given the current tab index and the measured width, which is 0
			    // before layout and the reason for waiting.
			    CarouselAdapter carousalAdapter = new CarouselAdapter(mActivity, itemPosition, applicationConfiguration, sectionLayout.getMeasuredWidth());
				listView.setAdapter(carousalAdapter);
				
				// Scrolls so the current tab is in view when the carousel first appears.
				listView.scrollToIndex(itemPosition);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {    

	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
	                	Log.d(TAG, "clicked section " + position);
	                	// Carousel positions equal tab indexes and go straight to navigate.
	                	navigate(position, null, false);	                	
	                } 
	            });

			}
		});	
	}



	int carouselItemWidth = 0;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initDropDownTabs(ApplicationConfiguration ac, android.view.View.OnClickListener listener) {
		// Titles are collected in tab order, so an adapter position is also a tab index.
		ArrayList<TabConfiguration> tabs = ac.getTabs();

		ArrayList<CharSequence> tabsList = new ArrayList<CharSequence>();

		for (TabConfiguration tabConfiguration : tabs) {
			tabsList.add(tabConfiguration.getTitle());
		}
		
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait fills the header's drop-down ListView; landscape uses action-bar list
			// navigation.
			TabAdapterPortrait tabAdapter = new TabAdapterPortrait(this, R.layout.sherlock_spinner_item_new, tabs, tabsList, ac);
			tabAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);
			
			final ListView spinnerDropdown = (ListView) findViewById(R.id.spinnerDropdown);
			
			// The holder is indented 175 pixels, or 275 on screens wider than 800 pixels, so the
			// list sits beside the logo.
			int left = 175;
			if (Utils.getScreenWidth() > 800) left += 100;
			LinearLayout spinnerHolder = (LinearLayout) findViewById(R.id.spinnerHolder);
			spinnerHolder.setPadding(left, 0, 0, 0);

			
			spinnerDropdown.setBackgroundColor(Utils.getColorValue(ac.getNavBarTint()));
			
			// Picking a tab navigates, opens the side panel and then hides the drop-down.
			spinnerDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					navigate(position, null, false);
					
					openDrawer(); // open drawer
					
					ListView configSpinner = (ListView) findViewById(R.id.spinnerDropdown);
					configSpinner.setVisibility(View.GONE);
					}
			});
			spinnerDropdown.setAdapter(tabAdapter);
			
			
			// If any category of the current tab turns section navigation off, the tabs and the
			// drawer holder are hidden; mContext is set by initRater, which initLayout runs before
			// this.
			catgConfigList = tabs.get(itemPosition).getCategories();
			for (int i = 0; i < catgConfigList.size(); i++) {
				boolean isDisplaySectionNav = catgConfigList.get(i).getDisplaySectionNav();
				if (!isDisplaySectionNav) {
					hideSectionTabs();
					LinearLayout hideDrawer = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
					hideDrawer.setVisibility(View.GONE);
				}
			}
				
		} else {
			TabAdapter tabAdapter = new TabAdapter(this, R.layout.sherlock_spinner_item_new, tabs, tabsList, ac);
			tabAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);
			// The listener's true return marks the selection as handled; navigate skips the reload
			// when the index equals itemPosition.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(tabAdapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int position, long id) {
					navigate(position, null, false);
					return true;
				}
			});
		}
	}


	/**
	 * Hides the drop-down, its holder and both header spinner icons; it needs customHeaderView,
	 * which initUI inflates.
	 */
	private void hideSectionTabs() {
		
		// Stops hideUnhideDropdown from showing the tabs again.
		isSectionVisible = false;
		ImageView selectedSpinner = (ImageView) customHeaderView.findViewById(R.id.selectedSpinner1);
		ImageView spinner = (ImageView) customHeaderView.findViewById(R.id.spinner);
		ListView spinnerDropdown = (ListView) findViewById(R.id.spinnerDropdown);
		LinearLayout spinnerHolder = (LinearLayout) findViewById(R.id.spinnerHolder);
		
		spinnerDropdown.setVisibility(View.GONE);
		spinnerHolder.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		selectedSpinner.setVisibility(View.GONE);
		
	}





	@SuppressLint("NewApi")
	public void updateNotificationCountsInTab(final ApplicationConfiguration ac, final boolean isDrawerUI) {
		try {
			RelativeLayout tabsContainer = null;
			if (isDrawerUI) {
				tabsContainer = (RelativeLayout) findViewById(R.id.content);
			} else {
				tabsContainer = (RelativeLayout) findViewById(R.id.tabsContainer);
			}

			if (tabsContainer != null) {
				LinearLayout tabsContent = null;
				if (isDrawerUI) {
					tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent2);
				} else {
					tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
				}
				// Each tab button carries its TabConfiguration as the tag of its title view, which
				// links the view to its count.
				for(int i = 0; i < tabsContent.getChildCount(); i++) {
					View v = tabsContent.getChildAt(i);

					TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);
					final TabConfiguration tabConfiguration = (TabConfiguration) tabButtonTitle.getTag();

					int notificationCount = getNotificationCount(tabConfiguration);

					TextView badgeView = (TextView) v.findViewById(R.id.badge);
					// A count of zero hides the badge; any other count is shown as its number.
					if (notificationCount != 0) {
						badgeView.setVisibility(View.VISIBLE);
						badgeView.setText(Integer.toString(notificationCount));
					} else {
						badgeView.setVisibility(View.GONE);
					}			
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Counts headers that are unviewed and not yet expired across the tab's notification-group
	 * categories, using the stored content lists; categories with no stored list add nothing. For
	 * two unviewed headers, one expiring tomorrow and one yesterday, the result is 1.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result = 0;
		for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
			if (cc.isNotificationGroup()) {
				CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
				if (ccl != null) {
					for (CategoryContent content : ccl.getCategoryContent()) {
						for (ContentHeader contentHeader : content.getHeaders()) {
							// compareTo >= 0 counts a header whose expiration is now or later.
							if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
								result++;
							}
						}
					}
				}
			}
		}
		return result;
	}

	private int appVisits;
	
	private void initRater() {
		// mContext is read later in initDropDownTabs and navigate, which cast it to Activity.
		mContext = this;
		// Holds the stored visit count returned after the increment; askForRate compares it with
		// the session trigger.
		appVisits = AppSharedPreferences.Macroview.incrementAppVisitCount();
	}

	private void checkIfHasNotifications() {
		String hasNotificationsString = this.getResources().getString(R.string.hasNotifications);
		if (hasNotificationsString != null) {
			// trim drops surrounding spaces and parseBoolean ignores case, so only a value
			// spelling true gives true; any other text gives false.
			hasNotifications = Boolean.parseBoolean(hasNotificationsString.trim().toUpperCase());
		}
	}

	/**
	 * Ask for rate on google play store
	 * @param ac
	 */
	private void askForRate(ApplicationConfiguration ac) {
		// All five conditions must hold for the prompt: not rated yet, prompting enabled, enough
		// visits, enough content views, and enough time since install.
		long timeElapsedSinceInstall = new Date().getTime() - AppSharedPreferences.Macroview.getInstallTime();
		// transform days into milliseconds
		long daysTriggerTimePeriodInMiliSecs = ac.getAppStoreRatingPromptDaysCountTrigger() * 24L * 60 * 60 * 1000;
		boolean appRated = AppSharedPreferences.Macroview.isAppRated();
		int contentVisited = AppSharedPreferences.Macroview.getContentVisitCount();

		// Check if the rate UI has to be displayed
		if (appRated == false && ac.isAppStoreRatingPrompt() == true && appVisits >= ac.getAppStoreRatingPromptSessionCountTrigger() && 
				contentVisited >= ac.getAppStoreRatingPromptContentCountTrigger() && timeElapsedSinceInstall >= daysTriggerTimePeriodInMiliSecs) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ac.getAppStoreRatingPromptMessage())
			.setCancelable(false)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel does not mark the app rated, so the prompt comes back on a later
					// first build while the conditions hold.
					dialog.cancel();
				}
			})
			.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The app is marked rated before the store page opens, so the prompt is not
					// shown again.
					AppSharedPreferences.Macroview.setAppRated(); 
					// The market URI names this app's package, so the store opens on its own page.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id="+getApplicationContext().getPackageName()));
					startActivity(goToMarket);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Searches every tab's categories for the key cid and navigates to each tab that holds it;
	 * when several match, the last navigate call decides the final tab.
	 */
	private void navigateToGroup(String cid) {
		
		ArrayList<TabConfiguration> tabs = mActivity.getApplicationConfiguration().getTabs();
		for (int j = 0; j < tabs.size(); j++) {
			catgConfigList = tabs.get(j).getCategories();
			for (int i = 0; i < catgConfigList.size(); i++) {
				if (catgConfigList.get(i).getKey().equals(cid)) {
					navigate(j, null, false);
				}
			}
		}
	}


	/**
	 * Shows the tab at position: when it differs from itemPosition or isOpenParent is true, it
	 * reloads the UI and rearranges the entry, list, map and search fragments. It then always
	 * applies the current tab's section-navigation setting and, from the bundle, an inner tab key.
	 */
	public void navigate(int position, Bundle bundle, boolean isOpenParent) {
		// Cleared at every entry, before any reload.
		App.isFragmentInitiated = false;
		try {
			ArrayList<TabConfiguration> tabs = mActivity.getApplicationConfiguration().getTabs();
			// The check uses the raw position, so -1 with itemPosition 0 reloads only when
			// isOpenParent is true; -1 then becomes tab 0.
			if (itemPosition != position || isOpenParent) {
				if (position == -1) {
					position = 0;
				}
				// initApp works asynchronously; the fragment changes below run now with the
				// configuration already held by mActivity.
				initApp(position);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Clearing the flag first makes openDrawer run its open sequence even if the
					// panel was already marked open.
					isDrawerOpen = false;
					openDrawer();
				}
				boolean isSectionWithMap = false;

				TabConfiguration tabConfig = mActivity.getApplicationConfiguration().getTabs().get(position);
				// highlight selected icon

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					// The header spinner icon takes the selected tab's highlight icon, loaded
					// asynchronously at 40 dp, or 60 dp above 800 pixels.
					if (!tabConfig.getIconHighlight().equals("")) {
						int imageSize = Utils.dpToScaledPixels(TabletFragmentTabsPager.this, 40);
						if (Utils.getScreenWidth() > 800) {
							imageSize = Utils.dpToScaledPixels(TabletFragmentTabsPager.this, 60);
						}

						final int finalSize = imageSize;
						Utils.setSpecialDrawable(tabConfig.getIconHighlight(), imageSize, imageSize, new Utils.Action() {
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								runOnUiThread(new Runnable() {
									public void run() {
										fastAction(d);	
									}
								});  
							}

							public void fastAction(Drawable d) {	
								if (d != null) {
									ImageView selectedSpinner = (ImageView) customHeaderView.findViewById(R.id.selectedSpinner1);
									d.setBounds(0, 0, finalSize, finalSize);
									selectedSpinner.setImageDrawable(d);
								}
							}
						});
					}
				} 

				String defaultContentEntryId = tabConfig.getDefaultContentKey();

				// The entry fragment is shown and loaded with the tab's default content before the
				// map and list decisions.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
				ft.show(fragment);
				ft.commit();
				Log.i(TAG, "defaultContentEntryId ONE=" +  defaultContentEntryId);
				((TabletEntryViewFragment) fragment).updateEntryView(defaultContentEntryId, this, true, false, false);
				// A single category of type "Map" is enough to treat the whole tab as a map
				// section.
				for (CategoryConfiguration catgConfig : tabConfig.getCategories()) {
					if (catgConfig.getType().equals("Map")) {
						isSectionWithMap = true;
					}
				}

				// Devices whose manufacturer matches App.AMAZON only get the entry fragment shown;
				// the list, map and search handling is skipped.
				if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
					// Show Entry View
					fragment = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
					ft = getSupportFragmentManager().beginTransaction();
					ft.show(fragment);
					ft.commit();
				} else {
					
					Log.i(TAG, "defaultContentEntryId ONE1=" +  defaultContentEntryId);
					// Hide search fragment if present
					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
					SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
					
					// A search left open from an earlier query is hidden when the tab changes.
					if (searchFragment != null) {
						ft = getSupportFragmentManager().beginTransaction();
						ft.hide(searchFragment);
						ft.commit();
					}
							
					// Update the list fragment, or create it if missing
					Log.i(TAG, "defaultContentEntryId ONE2=" +  defaultContentEntryId);

					// The existing list fragment is moved to the new section; when none exists, a
					// new one replaces fragment_container on the back stack.
					TabletListFragment listFragment = (TabletListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
					if (listFragment != null) {
						listFragment.setSection(position, bundle);
					} else {
						listFragment = new TabletListFragment();
						ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.fragment_container, listFragment);
						ft.addToBackStack(null);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					
					Log.i(TAG, "defaultContentEntryId ONE3=" +  defaultContentEntryId);

					ft = getSupportFragmentManager().beginTransaction();
					ft.show(listFragment);
					ft.commit();

					Log.i(TAG, "defaultContentEntryId ONE4=" +  isSectionWithMap);
					if (isSectionWithMap) {
						
						Log.i(TAG, "defaultContentEntryId isSectionWithMap=" +  isSectionWithMap);
						ft = getSupportFragmentManager().beginTransaction();
						Fragment entryViewFragment = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
						// The map's width comes from the entry fragment; if it has not been
						// measured yet, the screen width minus the list width is used, so 1280
						// minus 400 gives 880.
						int fragmentWidth = entryViewFragment.getView().getMeasuredWidth();
						
						if (fragmentWidth == 0) {
							Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.list_fragment);
							int leftFragmentWidth = leftFragment.getView().getMeasuredWidth();
							fragmentWidth = Utils.getScreenWidth() - leftFragmentWidth;
						}
						
						// The entry fragment is hidden so the map takes its place.
						ft.hide(entryViewFragment);
						ft.commit();	
						// Show map fragment
						if (mapFragment == null) {
							// The width must be set before the fragment is added; the
							// "MAP_FRAGMENT" tag lets later calls find and reuse it.
							mapFragment = new TabletMapViewFragment();
							mapFragment.fragmentWidth = fragmentWidth;
							if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								// Portrait places the map in the main content area, landscape in
								// fragment_container.
								getSupportFragmentManager().beginTransaction().add(R.id.contentMain, mapFragment, "MAP_FRAGMENT").commit();
								
							} else getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT").commit();
						} else {
							ft = getSupportFragmentManager().beginTransaction();
							ft.show(mapFragment);
							ft.commit();
						}
					} else {
						Log.i(TAG, "defaultContentEntryId Else isSectionWithMap=" +  isSectionWithMap);
						// Non-map tabs hide any earlier map and reload the default content into
						// the entry fragment.
						if (mapFragment != null) {
							ft = getSupportFragmentManager().beginTransaction();
							ft.hide(mapFragment);
							ft.commit();
							
						}

						ft = getSupportFragmentManager().beginTransaction();
						Fragment entryViewFragment = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
						ft.show(entryViewFragment);
						ft.commit();
						Log.i(TAG, "defaultContentEntryId ONE=" +  defaultContentEntryId);
						((TabletEntryViewFragment) entryViewFragment).updateEntryView(defaultContentEntryId, this, true, false, false);
					}
				}

				TabConfiguration currentTabConfig = tabs.get(position);

				// The current session id is stored in the intent extras on each reload.
				getIntent().putExtra("sessionId", getSessionId(false));

				// rightFrag is assigned in initApp's callback; only the AMAZON map case passes
				// true as the fourth argument.
				if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
					if (isSectionWithMap) {
						rightFrag.updateEntryView(currentTabConfig.getDefaultContentKey(), this, true, true, false);
					} else { 
						rightFrag.updateEntryView(currentTabConfig.getDefaultContentKey(), this, true, false, false);
					}
				} else {
					Log.i(TAG, "defaultContentEntryId TWO=" +  currentTabConfig.getDefaultContentKey());

					rightFrag.updateEntryView(currentTabConfig.getDefaultContentKey(), this, true, false, false);
				}
				
			} 

			// Runs even when the tab did not change, so repeated calls keep the navigation hidden
			// for tabs that turn it off.
			catgConfigList = tabs.get(itemPosition).getCategories();
			for (int i = 0; i < catgConfigList.size(); i++) {
				boolean isDisplaySectionNav = catgConfigList.get(i).getDisplaySectionNav();
				if (!isDisplaySectionNav) {
					// Standard mode removes list navigation; in portrait the header tabs are
					// hidden as well.
					getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD); 
					LinearLayout fragmentDrawerHolder = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
					fragmentDrawerHolder.setVisibility(View.GONE);
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						hideSectionTabs();
					}
				}
			}
			
			
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		
		// Handled outside the try, so an inner tab is selected even when the steps above failed;
		// the list fragment must exist for this call.
		if (bundle != null) {
			String tabKey = bundle.getString("tab");
			if (tabKey != null) {
				TabletListFragment leftFragment = (TabletListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
				leftFragment.changeTab(tabKey);
			}	
		}
		
		navigationClicked = false;
	}

	/**
	 * Builds the menu in a fixed order that closeDrawer and openDrawer rely on: primary, bookmark,
	 * rate, share, then secondary or briefcase.
	 */
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		final ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		// Show Home with logo image, or Action Search Button
		if (applicationConfiguration.getPrimaryFunctionUrl().contains("Search")) {
			// Set up the action button.
			final MenuItem itemSearch = menu.add("SEARCH");
			// A primary function URL containing "Search" gets a search item with a platform
			// SearchView.
			itemSearch.setIcon(R.drawable.ic_action_search2);

			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			android.widget.SearchView searchView = new android.widget.SearchView(this);
			searchView.setSubmitButtonEnabled(true);
			if (searchView != null) {
				searchView.setOnCloseListener(new SearchView.OnCloseListener() {						
					@Override
					public boolean onClose() {
						// Returning false lets the SearchView run its default close handling.
						return false;
					}							
				});

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

					@Override
					public boolean onQueryTextSubmit(String newText) {
						try {
							// Only layouts with a fragment_container show search results.
							if (findViewById(R.id.fragment_container) != null) {
								// The query is also stored as an intent extra.
								getIntent().putExtra("searchString", newText);
								SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");		

								FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
								// The width is measured before the entry fragment is hidden and
								// becomes the search fragment's width.
								int fragmentWidth = fragment.getView().getMeasuredWidth();
								ft.hide(fragment);
								ft.commit();
								
								if (searchFragment == null) {
									searchFragment = new SearchFragment();
									searchFragment.fragmentWidth = fragmentWidth;
									// Added with the "SEARCH_FRAGMENT" tag, which navigate uses to
									// hide it on tab change.
									getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, searchFragment, "SEARCH_FRAGMENT").commit();
								} else {
									ft = getSupportFragmentManager().beginTransaction();
									ft.show(searchFragment);
									ft.commit();
								}
								
								searchFragment.initSearchContent(newText, TabletFragmentTabsPager.this);
							}
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						
						// Returning true marks the submit as handled.
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Text changes are not handled here; results appear only on submit.
						return false;
					}				
				});
				itemSearch.setActionView(searchView);			
			}
		} else {
			// Otherwise the primary item shows the configured image and jumps to a content group.
			MenuItem primaryFunctionItem = menu.add("HOME");
			primaryFunctionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			Utils.setDrawable(applicationConfiguration.getPrimaryFunctionImageSrc(), Utils.dpToScaledPixels(this, 90), Utils.dpToScaledPixels(this, 90), new Utils.Action() {
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						public void run() {
							fastAction(d);	
						}
					});
				}

				public void fastAction(Drawable d) {
					try {
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
						// createa matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						if (Utils.getScreenWidth() > 900) {
							// Icons are scaled 3.5x on screens wider than 900 pixels and 2.5x
							// otherwise, so a 40-pixel icon becomes 140 or 100 pixels.
							matrix.postScale(3.5f, 3.5f);
						} else {
							matrix.postScale(2.5f, 2.5f);
						}


						// recreate the new Bitmap
						Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

						BitmapDrawable bd = new BitmapDrawable(finalBitmap);
						primaryFunctionItem.setIcon(bd);
						primaryFunctionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								String dfmpURL = applicationConfiguration.getPrimaryFunctionUrl().replaceAll("dfmp://ContentGroup/", "");
								Log.i(TAG, "DFMP = " + dfmpURL);
								navigateToGroup(dfmpURL);
								// Returning false leaves the selection open to the framework's
								// default handling.
								return false;
							}

						});
					} catch (OutOfMemoryError e) {

					} catch (Exception e) {

					}
				}
			});
		}


		// The submenu's own item acts as the bookmark button.
		SubMenu bookmarkMenu = menu.addSubMenu("");
		MenuItem bookmarkMenuItem = bookmarkMenu.getItem();
		bookmarkMenuItem.setIcon(R.drawable.ic_add_bookmark);
		bookmarkMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		bookmarkMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Uses the header of the static contentItem, the entry currently shown.
				ContentHeader contentItemHeader = contentItem.getContentHeader();

				// A bookmark is saved once per content id; a repeat tap only shows a toast.
				if (BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid())) {
					Toast.makeText(TabletFragmentTabsPager.this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
				} else {
					Bookmark bookmark = new Bookmark();
					bookmark.setId(contentItemHeader.getCid());
					bookmark.setTitle(contentItemHeader.getTitle());
					bookmark.setSummary(contentItemHeader.getSummary());

					BookmarkManager.getInstance().saveBookmark(bookmark);
					// Swaps the bookmark buttons in the layout so the remove action becomes
					// available.
					findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
					findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);

					Toast.makeText(TabletFragmentTabsPager.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
				}

				return false;
			}				
		});

		MenuItem itemRate = menu.add("");
		itemRate.setIcon(R.drawable.ic_rate_star);
		itemRate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemRate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) { 

				// The rating dialog is not cancelable, so it closes only through its Rate or
				// Cancel button.
				rateDialog = new Dialog(TabletFragmentTabsPager.this, R.style.cust_rate_dialog);
				rateDialog.setContentView(R.layout.rating_layout);
				rateDialog.setTitle(R.string.rateThis);
				rateDialog.setCancelable(false);
				final ImageView startRateOne = (ImageView)rateDialog.findViewById(R.id.firstStar);
				final ImageView startRateTwo = (ImageView)rateDialog.findViewById(R.id.secondStar);
				final ImageView startRateThree = (ImageView)rateDialog.findViewById(R.id.thirdStar);
				final ImageView startRateFour= (ImageView)rateDialog.findViewById(R.id.fourthStar);
				final ImageView startRateFive= (ImageView)rateDialog.findViewById(R.id.fifthStar);

				// Tapping star n sets rateValue to n and repaints stars two to five, highlighting
				// those up to n and emptying the rest.
				startRateOne.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{
						startRateTwo.setImageResource(R.drawable.empty_star);
						startRateThree.setImageResource(R.drawable.empty_star);
						startRateFour.setImageResource(R.drawable.empty_star);
						startRateFive.setImageResource(R.drawable.empty_star);

						rateValue=1;
					}
				});

				startRateTwo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startRateTwo.setImageResource(R.drawable.highlight_star);
						startRateThree.setImageResource(R.drawable.empty_star);
						startRateFour.setImageResource(R.drawable.empty_star);
						startRateFive.setImageResource(R.drawable.empty_star);

						rateValue=2;
					}
				});

				startRateThree.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startRateTwo.setImageResource(R.drawable.highlight_star);
						startRateThree.setImageResource(R.drawable.highlight_star);
						startRateFour.setImageResource(R.drawable.empty_star);
						startRateFive.setImageResource(R.drawable.empty_star);
						rateValue=3;
					}
				});

				startRateFour.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startRateTwo.setImageResource(R.drawable.highlight_star);
						startRateThree.setImageResource(R.drawable.highlight_star);
						startRateFour.setImageResource(R.drawable.highlight_star);
						startRateFive.setImageResource(R.drawable.empty_star);
						rateValue=4;
					}
				});

				startRateFive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startRateTwo.setImageResource(R.drawable.highlight_star);
						startRateThree.setImageResource(R.drawable.highlight_star);
						startRateFour.setImageResource(R.drawable.highlight_star);
						startRateFive.setImageResource(R.drawable.highlight_star);
						startRateFive.setImageResource(R.drawable.highlight_star);
						rateValue=5;
					}
				});

				Button button = (Button)rateDialog.findViewById(R.id.RateBtn);
				button.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The content id is read on the UI thread before the worker thread starts.
						String contentId = contentItem.getContentHeader().getCid();

						// The rating call for the shown entry runs on a separate thread.
						new Thread()
						{
							public void run() 
							{
								try
								{
									// An empty or null id skips the rating call, but the dialog is
									// still dismissed.
									if (contentId != null && !contentId.equals("")) {
										BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
									}
									// If rate throws, the dismiss is skipped, so the dialog stays
									// open and the failure is logged.
									rateDialog.dismiss();				
								}
								catch (Exception e)
								{
									Log.e("bug", "unable to rate", e);
								}
							} 
						}.start();
					}
				});

				Button cancelBtn = (Button)rateDialog.findViewById(R.id.CancelBtn);
				cancelBtn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						rateDialog.dismiss();
					}
				});

				rateDialog.show();

				new Handler();
				new Runnable()
				{

					int counter=-4;

					@Override
					public void run() 
					{
						while(rateValue==0)
						{
							counter++;
							if (counter==1)
							{
								startRateOne.setImageResource(R.drawable.highlight_star);
								startRateTwo.setImageResource(R.drawable.empty_star);
								startRateThree.setImageResource(R.drawable.empty_star);
								startRateFour.setImageResource(R.drawable.empty_star);
								startRateFive.setImageResource(R.drawable.empty_star);
							}

							else if (counter==2)
							{
								startRateOne.setImageResource(R.drawable.highlight_star);
								startRateTwo.setImageResource(R.drawable.highlight_star);
								startRateThree.setImageResource(R.drawable.empty_star);
								startRateFour.setImageResource(R.drawable.empty_star);
								startRateFive.setImageResource(R.drawable.empty_star);

							}

							else if (counter==3)
							{
								startRateOne.setImageResource(R.drawable.highlight_star);
								startRateTwo.setImageResource(R.drawable.highlight_star);
								startRateThree.setImageResource(R.drawable.highlight_star);
								startRateFour.setImageResource(R.drawable.empty_star);
								startRateFive.setImageResource(R.drawable.empty_star);
							}

							else if (counter==4)
							{
								startRateOne.setImageResource(R.drawable.highlight_star);
								startRateTwo.setImageResource(R.drawable.highlight_star);
								startRateThree.setImageResource(R.drawable.highlight_star);
								startRateFour.setImageResource(R.drawable.highlight_star);
								startRateFive.setImageResource(R.drawable.empty_star);
							}

							else if(counter==5)
							{
								startRateOne.setImageResource(R.drawable.highlight_star);
								startRateTwo.setImageResource(R.drawable.highlight_star);
								startRateThree.setImageResource(R.drawable.highlight_star);
								startRateFour.setImageResource(R.drawable.highlight_star);
								startRateFive.setImageResource(R.drawable.highlight_star);

							}

							else if (counter==11)
							{
								counter=0;
							}
						}
					}	

				};



				if(rateDialog.isShowing()){
					final java.util.Timer timer = new Timer();    
					timer.schedule(new TimerTask() {      
						@Override      
						public void run() {   
						}    
					}, 0, 300);
					// The timer ends with the dialog that started it.
					rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							timer.cancel();
						}
					});
				}


				return false;
			}

		});

		/* SHARE AND BRIEFCASE MENU START HERE */
		SubMenu shareMenu = menu.addSubMenu("");
		// Each share target builds its text from the current contentItem when it is tapped.
		MenuItem mi = shareMenu.add("Facebook");
		mi.setIcon(R.drawable.facebook);

		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent facebookIntent = new Intent(TabletFragmentTabsPager.this, PostToFacebookActivity.class);

				// The share link is the configured sharing service URL followed by the content id.
				String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
				facebookIntent.putExtra("body", contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
				startActivity(facebookIntent);

				return false;
			}
		});

		mi = shareMenu.add("Gmail");
		mi.setIcon(R.drawable.ic_gmail);

		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				// The subject is the client name, a colon, and the entry title.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItem.getContentHeader().getTitle());
				// drop everything up to the first ';' when the details carry a location update script
				String contentDetail = contentItem.getContentDetail();
				if (contentDetail.contains("locationUpdateFunction")) {
					// indexOf returns -1 when there is no ';', and adding 1 gives 0, so the text
					// is kept whole; "f();<p>Hi</p>" becomes "<p>Hi</p>".
					contentDetail = contentDetail.substring(contentDetail.indexOf(";") + 1);
				}
				// Html.fromHtml turns the HTML details into styled text for the email body.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(contentDetail));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));

				return false;
			}
		});

		mi = shareMenu.add("Twitter");
		mi.setIcon(R.drawable.twitter);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent twitterIntent = new Intent(TabletFragmentTabsPager.this, PostToTwitterActivity.class);

				String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
				try {
					// When shortening fails, the full link is kept.
					shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
				} catch (Exception e) {
				}
				twitterIntent.putExtra("body", contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
				startActivity(twitterIntent);
				return false;
			}
		});
		MenuItem shareMenuItem = shareMenu.getItem();
		// The submenu's own item carries the share icon.
		shareMenuItem.setIcon(R.drawable.ic_social_share);
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);



		// Setup secondary function
		if (applicationConfiguration.getSecondaryFunctionUrl().contains("Briefcase")) {
			// A secondary URL containing "Briefcase" gets a submenu of tool entries; otherwise a
			// single image item that jumps to a content group like the home item.
			SubMenu briefcaseMenu = menu.addSubMenu("");

			// Each entry is added only if the configuration defines a briefcase item under that
			// name.
			addBriefcaseMenuItem(briefcaseMenu, "Bookmarks", R.drawable.ic_menu_bookmarks);
			addBriefcaseMenuItem(briefcaseMenu, "Notes", R.drawable.ic_menu_notes);
			addBriefcaseMenuItem(briefcaseMenu, "Documents", R.drawable.ic_menu_documents);
			addBriefcaseMenuItem(briefcaseMenu, "Passkeys", R.drawable.ic_menu_passkeys);

			MenuItem briefcaseMenuItem = briefcaseMenu.getItem();
			briefcaseMenuItem.setIcon(R.drawable.ic_action_overflow2);
			briefcaseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItem secondaryFunctionItem = menu.add("");
			secondaryFunctionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			Utils.setDrawable(applicationConfiguration.getSecondaryFunctionImageSrc(), Utils.dpToScaledPixels(this, 90), Utils.dpToScaledPixels(this, 90), new Utils.Action() {
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						public void run() {
							fastAction(d);	
						}
					});
				}

				public void fastAction(Drawable d) {
					try {
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
						// create matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						if (Utils.getScreenWidth() > 900) {
							matrix.postScale(3.5f, 3.5f);
						} else {
							matrix.postScale(2.5f, 2.5f);
						}


						// recreate the new Bitmap
						Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

						BitmapDrawable bd = new BitmapDrawable(finalBitmap);
						secondaryFunctionItem.setIcon(bd);
						secondaryFunctionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// Same prefix stripping as the primary item, giving the category
								// key for navigateToGroup.
								String dfmpURL = applicationConfiguration.getSecondaryFunctionUrl().replaceAll("dfmp://ContentGroup/", "");
								Log.i(TAG, "DFMP = " + dfmpURL);
								navigateToGroup(dfmpURL);
								return false;
							}

						});
					} catch (OutOfMemoryError e) {

					} catch (Exception e) {

					}
				}
			});
		}

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait starts with bookmark, rate and share hidden, matching the open side panel
			// that navigate shows at launch.
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Adds one briefcase entry when the configuration has it; bookmarks keep a fixed label and
	 * other entries use the configured title.
	 */
	private void addBriefcaseMenuItem(SubMenu menu, String itemName, int iconResourceId) {
		BriefcaseItem briefcaseItem = mActivity.getApplicationConfiguration().getBriefcaseItems().get(itemName);
		if (briefcaseItem != null) {
			MenuItem mi;
			if (itemName.toLowerCase().contains("bookmark")) {
				mi = menu.add("Bookmarks");
			} else {
				mi = menu.add(briefcaseItem.getTitle());
			}
			mi.setIcon(iconResourceId);
			// The framework starts the item's intent when no click handler consumes the selection,
			// opening the tools screen for itemName.
			Intent showEntryIntent = new Intent(this, TabletToolsFragmentActivity.class);
			showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showEntryIntent.putExtra("toolsActionParam", itemName);
			mi.setIntent(showEntryIntent);
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a nested category open (prevCategoryKey set), home reloads the current tab with
		// isOpenParent forcing the reload. Otherwise home opens the drawer in portrait.
		boolean result = true;
		if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey != null) {
			switch (item.getItemId())
			{
			case android.R.id.home: 
				// Leaving the nested list restores the logo and reloads the current tab, with
				// isOpenParent forcing the reload.
				App.isNestList = false;
				setLogo();
				navigate(itemPosition, null, true);		

				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		} else {
			switch (item.getItemId())
			{
			case android.R.id.home: 
				// In landscape, home does nothing but still counts as handled.
				if (orientation == Configuration.ORIENTATION_PORTRAIT) openDrawer();
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

		/**
		 * Reloads the configured logo scaled 2.5x into the action bar; a drawable that is not a
		 * bitmap falls back to the app icon. It needs ac, which initUI sets.
		 */
		private void setLogo() {
			Utils.setDrawable(ac.getLogoImage(), Utils.dpToScaledPixels(this, 90), Utils.dpToScaledPixels(this, 90), new Utils.Action() {
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						public void run() {
							fastAction(d);	
						}
					});
				}

				public void fastAction(Drawable d) {
					try {
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
						// createa matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						matrix.postScale(2.5f, 2.5f);
						// recreate the new Bitmap
						Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
		
						BitmapDrawable bd = new BitmapDrawable(finalBitmap);
						getSupportActionBar().setLogo(bd);
					} catch (OutOfMemoryError e) {
		
					} catch (Exception e) {
						getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.icon));
					}
				}
			});
		}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// Inside a nested list, Back clears the flag and reloads the tab only when a previous
		// category key is set; otherwise the press is consumed with no further action.
		if (App.isNestList) {
			App.isNestList = false;
			if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey != null) {
				
				navigate(itemPosition, null, true);
			}

		} else {
			// The entry fragment reads this flag to tell a back navigation from a forward one.
			TabletEntryViewFragment.isBackButtonPress = true;
			// goBackObject keeps the history of shown entries: the current entry is removed and
			// the previous one is shown again.
			if (TabletEntryViewFragment.goBackObject.hasContent()) {
				TabletEntryViewFragment details = (TabletEntryViewFragment) getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
				
				// remove last content
				TabletEntryViewFragment.goBackObject.removeContent();

				try {
					details.updateEntryView(TabletEntryViewFragment.goBackObject.lastContent().getEntryId(), this, TabletEntryViewFragment.goBackObject.lastContent().isDefaultPage(), TabletEntryViewFragment.goBackObject.lastContent().isMap(), TabletEntryViewFragment.goBackObject.lastContent().isHtmlActiveLocation());
				} catch (Exception e) {
					// Any failure while restoring, such as an empty history after the removal,
					// closes the activity.
					finish();
				}

			} else {

				finish();
			}
		}
	}

	/**
	 * While the drawer is open, the data container is disabled and haltTwitter is set; the handle
	 * shows the open image, then the closed image, then the built-in handle_bg.
	 */
	private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener()  { 
		public void onDrawerOpened() { try { 
			BaseAppActivityFragmentHelper.haltTwitter = true;
			LinearLayout layout = (LinearLayout) findViewById(R.id.dataContainer); layout.setClickable(false); 
			layout.setEnabled(false);

			if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
				Utils.setDrawableWithActivity(TabletFragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
			} else {
				if (tabBarFragmentImage != null) {
					Utils.setDrawableWithActivity(TabletFragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
				} else {
					handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg)); 
				}	
			}

		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		} } }; 




	/**
	 * Undoes onDrawerOpenListener: re-enables the data container, restores the closed handle image
	 * and clears haltTwitter.
	 */
	private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() { public void onDrawerClosed() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.dataContainer); layout.setClickable(true); 
		layout.setEnabled(true);

		if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
			Utils.setDrawableWithActivity(TabletFragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
		} else {
			handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
		}
		BaseAppActivityFragmentHelper.haltTwitter = false;
	}  
	}; 



	/**
	 * Toggles the portrait tab drop-down while section tabs are visible, bringing it or the list
	 * panel to the front so the visible one is not drawn underneath.
	 */
	private void hideUnhideDropdown() {
		if (isSectionVisible) {
			ListView spinnerDropdown = (ListView) findViewById(R.id.spinnerDropdown);
			LinearLayout spinnerHolder = (LinearLayout) findViewById(R.id.spinnerHolder);
			if (spinnerDropdown.getVisibility() == View.VISIBLE) { 
				spinnerDropdown.setVisibility(View.GONE);
				final FrameLayout contentList = (FrameLayout)findViewById(R.id.contentList);
				// Raises the list panel again so it covers the area the drop-down left.
				contentList.bringToFront();
			} else {
				spinnerHolder.bringToFront();
				spinnerHolder.requestFocus();
				// The holder is brought forward and focused before the list is shown on top of it.
				spinnerDropdown.setVisibility(View.VISIBLE);
				spinnerDropdown.bringToFront();
				
				
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	
}
