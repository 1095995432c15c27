/*
 * Shows one category's content as an expandable list, picking a plain list, grid or horizontal
 * adapter from the intent extras or from the first category of the resolved tab, or a
 * search-results list when started with a search action. onCreate fetches the application
 * configuration asynchronously, builds the UI through initUI and then init, and may show an
 * app-rating prompt. Content lists arrive through resource-manager callbacks and are applied on
 * the UI thread. Taps on rows, grid headers and horizontal headers all reach contentHeaderClick,
 * which dispatches by content data type. A polling thread and a Handler rotate tweets through a
 * visible row while the adapter field and categoryKey carry state between callbacks.
 */
package com.talreria.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the child-click listener of the expandable list and the header-click interfaces of
 * the grid and horizontal adapters, so every kind of adapter reports taps back to this activity.
 */
public class ListViewActivity extends BaseAppActivity implements
		ExpandableListView.OnChildClickListener,
		CategoriesContentListGridAdapter.ContentHeaderClickListener,
		CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {
	public static final String CATEGORY_PARAM_NOTIFICATON = "category_notification";
	/**
	 * When this extra is present and non-empty, it overrides the category to load. It is removed
	 * from the intent after use, so it takes effect only once, whether onResume or
	 * initCategoryContent reads it first.
	 */
	public static final String CATEGORY_PARAM_FROM_PUSH = "category_push";

	private static final String TAG = "ListViewActivity";

	private Handler mHandler;
	private Animation anim;
	private boolean isAnimationRunning = false;
	/**
	 * Index of the next tweet to show. Being static, it is shared by every instance and outlives
	 * this activity. The Handler wraps it to 0 before use and after each increment, so it stays
	 * within the current list size.
	 */
	private static int tweetNumber = 0;
	/**
	 * Holds the last polling thread started, so startTwitterThread can see whether it is still
	 * alive and avoid starting a second one.
	 */
	private Thread twitterThread;
	/**
	 * tabName and groupName are set in initCategoryContent once the loaded key is found in a tab
	 * and a current category configuration exists.
	 */
	String tabName = "";
	String groupName = "";
	private Context mContext;

	/**
	 * PARAM_IS_CONTENT and PARAM_IS_MAPLIST are read after content loads, to open the category's
	 * content directly or as a map list.
	 */
	public static final String PARAM_IS_GROUP = "isGroup";
	public static final String PARAM_IS_MAPLIST = "isMapList";
	public static final String PARAM_IS_CONTENT = "isContent";
	public static final String IS_HTML_ACTIVE_LOCATION = "isHtmlActiveLocation";

	public static final String START_PARAM = "start";
	public static final String TAB_PARAM = "tab";
	public static final String CATEGORY_PARAM = "category";
	public static final String GRID_PARAM = "grid";
	public static final String HORIZONTAL_LIST_PARAM = "horizontal";
	public static final String FROM_PHONE_CALL = "fromPhoneCall";
	private static final int SCAN_QR_CODE_REQUEST = 1;
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_CALL_PHONE = 20;
	
	
	/**
	 * This field is declared with the plain list adapter type, so the grid and horizontal adapters
	 * assigned to it must be its subtypes. It stays null until init runs inside the configuration
	 * callback and is cleared in onDestroy, so callbacks test it before use.
	 */
	private CategoriesContentListAdapter mCategoriesContentListAdapter;

	/**
	 * Set only after a category's content has loaded. onResume reloads this key when it is
	 * non-null, and contentHeaderClick saves notification state under it.
	 */
	private String categoryKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		Log.i(TAG, "In ListViewActivity");
		mContext = getBaseContext();
		checkForNewVersion();
		// The count is taken before the configuration arrives, and the returned value is compared
		// later with the session trigger for the rating prompt.
		final int appVisits = AppSharedPreferences.Macroview
				.incrementAppVisitCount();

		getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(
					ApplicationConfiguration applicationConfiguration) {
				try {
					initUI(applicationConfiguration);
					init(applicationConfiguration);

					// Milliseconds since the install time stored in preferences. The Later button
					// moves that stored time to delay the prompt.
					long timeElapsedSinceInstall = new Date().getTime()
							- AppSharedPreferences.Macroview.getInstallTime();

					// Converts the day trigger to milliseconds. For example, 3 days gives 3 ×
					// 86,400,000 = 259,200,000 ms.
					long daysTriggerTimePeriodInMiliSecs = applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger()
							* 24 * 60 * 60 * 1000;

					boolean appRated = AppSharedPreferences.Macroview
							.isAppRated();
					int contentVisited = AppSharedPreferences.Macroview
							.getContentVisitCount();

					// Prompt for rating the app once the configured session,
					// content and day thresholds are reached.
					if (!appRated && applicationConfiguration.isAppStoreRatingPrompt() 
							&& appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger() 
							&& contentVisited >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger() 
							&& timeElapsedSinceInstall >= daysTriggerTimePeriodInMiliSecs) {
						// A null or empty configured message falls back to a built-in question.
						String message = applicationConfiguration.getAppStoreRatingPromptMessage();
						if (message == null || message.equals(""))
							message = "Do you want to rate the app ?";

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ListViewActivity.this);
						// The dialog cannot be cancelled, so the user must pick a button. Never
						// and Rate Now both mark the app as rated, which stops the prompt from
						// showing again. Later only moves the stored install time forward.
						builder.setMessage(message)
								.setCancelable(false)
								.setNegativeButton("Never",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												AppSharedPreferences.Macroview
														.setAppRated();
												dialog.cancel();
											}
										})
								.setNeutralButton("Later",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// One week is 604,800,000 ms. The stored install time
												// is set so that the day threshold is met again one
												// week from now, however long ago the install was; the
												// session and content thresholds stay met.
												long incrementedOneWeek = new Date().getTime()
														- daysTriggerTimePeriodInMiliSecs
														+ (1000 * 60 * 60 * 24 * 7);

												// postpone the prompt by one week
												AppSharedPreferences.Macroview
														.setInstallTime(incrementedOneWeek);
												dialog.cancel();
											}
										})
								.setPositiveButton(
										"Rate Now",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												AppSharedPreferences.Macroview
														.setAppRated();

												// Builds a market URI from the package name, which
												// opens the app's store listing.
												Intent goToMarket = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ getApplicationContext()
																		.getPackageName()));
												startActivity(goToMarket);
											}
										});
						// the dialog box appears now

						AlertDialog alert = builder.create();
						alert.show();

					}
				} catch (Exception e) {
					// Any exception during UI setup, init or the prompt is reported through
					// Utils.sendExceptionToDeveloper. The rest of the callback is then skipped,
					// but the activity keeps running.
					Utils.sendExceptionToDeveloper(
							ListViewActivity.this, e);
				}
			}
		});

		// The slide animation is played on a tweet row. Its listener tracks when it is running, so
		// the Handler skips updates that would interrupt a slide still in progress.
		anim = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.lefttoright);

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
		// Created on the thread running onCreate, so messages from the polling thread are handled
		// on the UI thread, where views may be changed. Each message carries the tweet list of the
		// first TwitterFeed group.
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// While an animation runs, the whole message is dropped and tweetNumber does not
				// advance.
				if (!isAnimationRunning) {
					ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
					if (categoriesListView != null) {
						// getChildCount and getChildAt cover only the rows currently laid out on
						// screen, not every adapter position.
						for (int i = 0; i < categoriesListView.getChildCount(); i++) {
							boolean isAnimate = false;
							try {
								// Tweet rows carry the tag "Animate". A row with no tag throws on
								// toString and is skipped by the continue.
								isAnimate = categoriesListView.getChildAt(i)
										.getTag().toString()
										.equals("Animate");
							} catch (Exception e) {
								continue;
							}

							try {
								if (isAnimate) {

									// Reads the header text from the row just above, through a
									// fixed view path: the LinearLayout's child 1, then the
									// RelativeLayout's child 2. When i is 0, getChildAt(-1)
									// returns null, the chain throws, and the catch below skips
									// the row.
									String categoryHeader = (String) ((TextView) ((RelativeLayout) ((LinearLayout) categoriesListView
											.getChildAt((i - 1)))
											.getChildAt(1)).getChildAt(2))
											.getText();

									if (categoryHeader != null
											&& categoryHeader.toLowerCase().contains(
													"twitter")) {
										// msg.obj is null when no TwitterFeed group was found. A
										// null or empty list then throws here or on get, and the
										// empty catch leaves the row unchanged.
										ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
										// The shared index may have been advanced on a longer list.
										if (tweetNumber >= tweets.size())
											tweetNumber = 0;

										TextView userName = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView
												.getChildAt(i)).getChildAt(0))
												.getChildAt(1)).getChildAt(0)).getChildAt(0);
										// The username is cut at its first '&'. For example,
										// "abc&x" is shown as "abc".
										if (tweets
												.get(tweetNumber).username
												.contains("&"))
											userName.setText(tweets
													.get(tweetNumber).username
													.substring(
															0,
															tweets.get(tweetNumber).username
																	.indexOf("&")));
										else
											userName.setText(tweets
													.get(tweetNumber).username);
										// The tweet text goes in the second child of the same
										// inner LinearLayout and is limited to two lines.
										TextView summary = (TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView
												.getChildAt(i)).getChildAt(0))
												.getChildAt(1)).getChildAt(1);
										summary.setText(tweets
												.get(tweetNumber).message);
										summary.setMaxLines(2);
										// Clearing first restarts the slide from its start even
										// when an earlier animation is still attached.
										categoriesListView.getChildAt(i)
												.clearAnimation();
										categoriesListView.getChildAt(i)
												.startAnimation(anim);
										// The index advances and wraps. With 3 tweets, successive
										// messages show 0, 1, 2, 0.
										tweetNumber++;
										if (tweetNumber >= tweets.size())
											tweetNumber = 0;

									}
								}
							} catch (Exception e) {

							}
						}
					}
				}
			}
		};

		// Starts LocalNotificationsService through the application object only if isServiceRunning
		// does not find a running service with that class name.
		if (!isServiceRunning(LocalNotificationsService.class.getName())) {
			Intent localNotificationService = new Intent(this,
					LocalNotificationsService.class);
			this.getApplication().startService(localNotificationService);
		}

	}




	@Override
	public void onResume() {
		super.onResume();

		// Facebook app-event activation runs only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(ListViewActivity.this, ApplicationConfiguration.facebookAppId);
		}

		String categoryKeyFromPush = getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
		if (categoryKeyFromPush != null && !categoryKeyFromPush.equals("")) {
			categoryKey = categoryKeyFromPush;
			// startLoading is matched by finishLoading in the configuration callback below. That
			// call comes right after the content request is issued, not when its result arrives.
			startLoading();
			getIntent().removeExtra(CATEGORY_PARAM_FROM_PUSH);
		}

		// categoryKey is set only after a first load completes, so this reload runs on later
		// resumes or after a push key is taken in.
		if (categoryKey != null) {
			getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

				@Override
				public void onResult(
						final ApplicationConfiguration applicationConfiguration) {
					try {
						BaseAppHelper.getResourceManager()
								.getCategoryContentList(
										applicationConfiguration,
										getSessionId(false), categoryKey,
										false, null,
										new XmlResourceLoadedCallback<CategoryContentList>() {
											@Override
											public void xmlResourceLoaded(
													final CategoryContentList resource) {
												// Results are ignored when the adapter has been
												// released or the load returned nothing.
												if (mCategoriesContentListAdapter != null
														&& resource != null) {

													Utils.disableThreadPolicy();
													runOnUiThread(new Runnable() {
														public void run() {
															try {

																mCategoriesContentListAdapter
																		.setCategoryContentList(resource);
																CategoryConfiguration cc = getBaseAppActivityHelper()
																		.getCurrentCategoryConfiguration();
																// All groups are expanded unless the category asks
																// for collapsed display. A single group is expanded
																// in any case.
																if (cc == null || !cc
																		.isDisplayCollapse() 
																		|| mCategoriesContentListAdapter
																				.getGroupCount() == 1) {
																	ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
																	for (int i = 0; i < mCategoriesContentListAdapter
																			.getGroupCount(); i++) {
																		categoriesListView
																				.expandGroup(i);
																	}
																}

																// With exactly one group, the listener consumes
																// group clicks by returning true, so that group
																// cannot be collapsed.
																if (mCategoriesContentListAdapter
																		.getGroupCount() == 1) {
																	ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
																	categoriesListView
																			.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
																				@Override
																				public boolean onGroupClick(
																						ExpandableListView parent,
																						View v,
																						int groupPosition,
																						long id) {
																					return true;
																				}
																			});
																}
															} catch (Exception e) {

															}
														}
													});
												}
											}
										});
						// Comparing the tab bar style with this fixed value decides the boolean
						// passed to updateNotificationCountsInTab.
						if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A"))
							getBaseAppActivityHelper().updateNotificationCountsInTab(
									applicationConfiguration, true);
						else
							getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration,false);
						finishLoading();
					} catch (Exception e) {
						Log.e(TAG, "reload error", e);
					}
				}
			});

		}

		// Each resume rebinds the adapter and starts the tweet polling thread unless it runs.
		if (mCategoriesContentListAdapter != null) {
			ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
			// resume(listView) is the counterpart of clean() in onPause.
			mCategoriesContentListAdapter.resume(categoriesListView);
			startTwitterThread();
		}
	}



	@Override
	protected void onPause() {
		// Runs on every pause. The count feeds the content threshold of the rating prompt in
		// onCreate.
		AppSharedPreferences.Macroview.incrementContentVisitCount();

		super.onPause();
		if (mCategoriesContentListAdapter != null) {
			// The adapter is cleaned on pause and resumed again in onResume.
			mCategoriesContentListAdapter.clean();
		}
	}

	@Override
	public void onDestroy() {
		if (mCategoriesContentListAdapter != null) {
			// Clearing the field makes late content callbacks skip their work, because they test
			// it for null. It also makes the polling thread throw on its next pass, which ends its
			// loop.
			mCategoriesContentListAdapter = null;
		}
		super.onDestroy();

		// Drawables under the root layout are unbound after super.onDestroy, and then a garbage
		// collection is requested.
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration)
			throws Exception {
		// The base and tab UI are built first. The container colour and the list styling then
		// apply to views from the list_view layout.
		initBaseUI(applicationConfiguration);
		initTabsUI(applicationConfiguration);

		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);

		Double opacity = applicationConfiguration.getBackgroundOpacity();
		// The configured background colour and opacity are combined into one colour value by
		// Utils.getColorValue.
		int categoriesBgColor = Utils.getColorValue(
				applicationConfiguration.getBackgroundColor(),
				opacity.doubleValue());
		categoriesContainer.setBackgroundColor(categoriesBgColor); 

		initCategoriesListUI(applicationConfiguration); 
	}

	/**
	 * A search intent gets a plain adapter with no category configuration and hides the categories
	 * container. Any other intent resolves a tab and then sets up its categories. Both paths end
	 * by refreshing the function buttons.
	 */
	private void init(ApplicationConfiguration ac) throws Exception {

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			String searchRequest = getIntent().getStringExtra(
					SearchManager.QUERY);
			((LinearLayout) findViewById(R.id.categoriesContainer))
					.setVisibility(View.GONE);

			ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(
					this, ac, null);
			mCategoriesContentListAdapter.setSearch(true);
			mCategoriesContentListAdapter.resume(categoriesListView);
			categoriesListView.setAdapter(mCategoriesContentListAdapter);
			initSearchContent(ac, searchRequest); 

		} else {
			// An explicit tab key picks the tab with that key. The loop leaves currentTab null
			// when no tab key matches.
			String tabKey = getIntent().getStringExtra(TAB_PARAM);
			TabConfiguration currentTab = null;
			if (tabKey != null) {
				for (TabConfiguration tabConfiguration : ac.getTabs()) {
					if (tabConfiguration.getKey().equals(tabKey)) {
						currentTab = tabConfiguration;
						break;
					}
				}
			} else {
				String categoryKey = getIntent().getStringExtra(CATEGORY_PARAM);
				String gridKey = getIntent().getStringExtra(GRID_PARAM);
				String horizontalListKey = getIntent().getStringExtra(
						HORIZONTAL_LIST_PARAM);
				// Without a category key, the grid key is used, and without that, the horizontal
				// key.
				if (categoryKey == null) {
					categoryKey = (gridKey != null) ? gridKey
							: horizontalListKey;
				}
				// Defaults to the first tab, so the configuration needs at least one tab.
				currentTab = ac.getTabs().get(0);
				if (categoryKey != null) {
					// Only a suffix after a dash at a position above 0 is stripped. For example,
					// "news-2" becomes "news", while "-x" stays as it is. The stripped key is used
					// only to pick the tab, because initCategories reads the extras again.
					int dashIndex = categoryKey.indexOf("-");
					if (dashIndex > 0) {
						categoryKey = categoryKey.substring(0, dashIndex);
					}
					// the first tab holding the category wins
					tabsLoop:
					for (TabConfiguration tabConfiguration : ac.getTabs()) {
						for (CategoryConfiguration cc : tabConfiguration
								.getCategories()) {
							if (categoryKey.equals(cc.getKey())) {
								currentTab = tabConfiguration;
								break tabsLoop;
							}
						}
					}
				}
			}
			initCategories(ac, currentTab);
			getBaseAppActivityHelper().setCurrentTab(ac, currentTab);
		}
		// updateNetworkMode only asks the helper to refresh the function buttons.
		updateNetworkMode(ac);
	}

	private void updateNetworkMode(final ApplicationConfiguration ac) {
		getBaseAppActivityHelper().updateFunctionButtons(ac); 
	}

	/**
	 * With no key extras, the type of the tab's first category chooses grid, horizontal or plain
	 * list. ListMultiView hands off to HTMLViewActivity and finishes this activity before any
	 * adapter is set.
	 */
	private void initCategories(ApplicationConfiguration ac,
			TabConfiguration tabConfiguration) throws Exception {
		String categoryKey = getIntent().getStringExtra(CATEGORY_PARAM);
		String gridKey = getIntent().getStringExtra(GRID_PARAM);
		String horizontalListKey = getIntent().getStringExtra(
				HORIZONTAL_LIST_PARAM);

		if (categoryKey == null && gridKey == null && horizontalListKey == null) {
			CategoryConfiguration cc = tabConfiguration.getCategories().get(0);
			if ("ListGrid".equals(cc.getType())
					|| "List:Grid".equals(cc.getType())) {
				gridKey = cc.getKey();
			} else if ("ListMultiView".equals(cc.getType())) {
				Log.i(TAG, "getShowMultiViewIntent two");
				Intent intent = getShowMultiViewIntent("", cc.getKey());
				startActivity(intent);
				finish();
				return;
			} else if ("ListMetro".equals(cc.getType())
					|| "List:Metro".equals(cc.getType())) {
				horizontalListKey = cc.getKey();
			} else {
				categoryKey = cc.getKey();
			}
		}

		// The first non-null key, in the order category, grid, horizontal, sets up the buttons.
		// The current category configuration is read from the helper right after that.
		if (categoryKey != null) {
			initCategoryButtons(tabConfiguration, categoryKey);
		} else if (gridKey != null) {
			initCategoryButtons(tabConfiguration, gridKey);
		} else if (horizontalListKey != null) {
			initCategoryButtons(tabConfiguration, horizontalListKey);
		}

		CategoryConfiguration cc = getBaseAppActivityHelper()
				.getCurrentCategoryConfiguration();

		ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);

		// The same order picks the adapter. The grid and horizontal adapters get this activity
		// twice: once as the activity and once as the header-click listener. They also use no list
		// dividers.
		if (categoryKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(
					this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);

		} else if (gridKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(
					this, this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);

			categoriesListView.setDividerHeight(0);
		} else if (horizontalListKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(
					this, this, ac, cc);
			mCategoriesContentListAdapter.resume(categoriesListView);

			categoriesListView.setDividerHeight(0);
		}
		categoriesListView.setAdapter(mCategoriesContentListAdapter);
		// Reduces to the same first non-null key, which is the one loaded.
		categoryKey = (categoryKey != null) ? categoryKey
				: (gridKey != null) ? gridKey : horizontalListKey;
		initCategoryContent(ac, categoryKey); 

	}

	/**
	 * Only the key is passed, as CATEGORY_PARAM. The intent opens HTMLViewActivity in a new task.
	 */
	public Intent getShowMultiViewIntent(String tab, String key) {
		Intent showCategoryIntent = new Intent(this, HTMLViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showCategoryIntent.putExtra(CATEGORY_PARAM, key);
		return showCategoryIntent;
	}

	/**
	 * Starts the loading indicator and requests the category list. The result is applied on the UI
	 * thread: the adapter is filled, groups are expanded, tab state is updated for notification
	 * groups, the key is recorded and the background is set. Content may then open directly.
	 */
	private void initCategoryContent(final ApplicationConfiguration ac, String key) throws Exception {
		startLoading();
		String categoryKeyFromPush = getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
		// A push key replaces the requested key once and is removed, so a later call loads the
		// normal key.
		if (categoryKeyFromPush != null && !categoryKeyFromPush.equals("")) {
			key = categoryKeyFromPush;
			getIntent().removeExtra(CATEGORY_PARAM_FROM_PUSH);
		}

		// Final copy of the key, so the callback refers to the key that was actually requested.
		final String catgKey = key;
		BaseAppHelper.getResourceManager().getCategoryContentList(ac,
				getSessionId(false), key, false, null,
				new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(
							final CategoryContentList resource) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							public void run() {

								// If the adapter was released before the result arrived, nothing
								// is applied, including finishLoading.
								if (mCategoriesContentListAdapter != null) {
									mCategoriesContentListAdapter
											.setCategoryContentList(resource); // populates the main lists

									CategoryConfiguration cc = getBaseAppActivityHelper()
											.getCurrentCategoryConfiguration();
									if (cc == null || !cc.isDisplayCollapse()
											|| mCategoriesContentListAdapter
													.getGroupCount() == 1) {
										ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
										for (int i = 0; i < mCategoriesContentListAdapter
												.getGroupCount(); i++) {
											categoriesListView.expandGroup(i);
										}
									}

									if (mCategoriesContentListAdapter
											.getGroupCount() == 1) {
										ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
										categoriesListView
												.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
													@Override
													public boolean onGroupClick(
															ExpandableListView parent,
															View v,
															int groupPosition,
															long id) {
														return true;
													}

												});
									}

									// Scans every tab for one listing the loaded key. Titles are
									// recorded for each match. The scan stops early only for a
									// notification group, after the tabs UI is rebuilt and that
									// tab made current. Otherwise tabName ends as the title of the
									// last matching tab.
									tabsLoop:
									for (TabConfiguration tabConfiguration : ac
											.getTabs()) {
										for (CategoryConfiguration cat : tabConfiguration
												.getCategories()) {
											if (cat.getKey().equals(catgKey)) {
												if (cc != null) {
													tabName = tabConfiguration
															.getTitle();
													groupName = cc.getTitle();
												}
												if (cc != null
														&& cc.isNotificationGroup()) {
													try {
														initTabsUI(ac);
														getBaseAppActivityHelper()
																.setCurrentTab(
																		ac,
																		tabConfiguration);
													} catch (Exception e) {
														Log.e(TAG,
																"initCategoryContent - update tabs",
																e);
													}
													break tabsLoop;
												}
											}
										}
									}
									finishLoading();

									// categoryKey is set only now, so onResume reloads and header
									// saves use the key that is actually shown.
									categoryKey = catgKey;
									getBaseAppActivityHelper()
											.setCurrentCategoryKey(categoryKey);
									ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
									initListBackground(resource,
											categoriesListView);
									// These extras let a launcher open the category's content
									// straight away once the list is in place.
									boolean isContent=getIntent().getBooleanExtra(PARAM_IS_CONTENT, false);
									boolean isMapList=getIntent().getBooleanExtra(PARAM_IS_MAPLIST, false);
									if(isContent) showContent(catgKey, isMapList);
								}
							}
						});
					}
				}); 
	}

	/**
	 * The empty text is cleared while the search runs, so "no results" does not show early.
	 * Afterwards it is set in every case, but as the list's empty view it appears only when there
	 * are no rows. A null result refreshes the function buttons instead.
	 */
	private void initSearchContent(final ApplicationConfiguration ac,
			String request) throws Exception {
		((TextView) findViewById(R.id.empty)).setText("");
		startLoading();
		BaseAppHelper.getResourceManager().search(getSessionId(false), request,
				new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(
							final CategoryContentList resource) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							public void run() {
								if (resource != null) {
									ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
									if (mCategoriesContentListAdapter != null) {
										mCategoriesContentListAdapter
												.setCategoryContentList(resource);
										for (int i = 0; i < mCategoriesContentListAdapter
												.getGroupCount(); i++) {
											categoriesListView.expandGroup(i);
										}
									}

									initListBackground(resource,
											categoriesListView);
								} else {
									updateNetworkMode(ac);
								}
								try {
									((TextView) findViewById(R.id.empty))
											.setText(R.string.no_results);
								} catch (Exception e) {
								}
								finishLoading();
							}
						});
					}
				}); 
	}

	/**
	 * Styles the list with no group indicator and a transparent cache hint, and sets the data
	 * container's background colour. It also styles the empty view from the table font settings
	 * and attaches it, and routes child clicks to this activity.
	 */
	private void initCategoriesListUI(ApplicationConfiguration ac) {
		ExpandableListView categoriesListView = (ExpandableListView) findViewById(R.id.categoriesListView);
		categoriesListView.setGroupIndicator(null);
		int bgColor = Utils.getColorValue(ac.getTableCellColor());
		categoriesListView.setCacheColorHint(Color.TRANSPARENT);
		View rl = findViewById(R.id.dataContainer);
		rl.setBackgroundColor(bgColor);
		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils.getColorValue(ac
				.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(this,
				ac.getTableCellPrimaryFontName());
		if (tf != null) {
			emptyView.setTypeface(tf);
		}
		// A font size of 0 keeps the view's default text size.
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}

		categoriesListView.setEmptyView(emptyView);
		// Search sets its own empty text later, so only other intents clear it here.
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			emptyView.setText("");
		}

		categoriesListView.setSelector(new PaintDrawable(getResources()
				.getColor(R.color.selector_color)));
		categoriesListView.setOnChildClickListener(this);

	}

	/**
	 * A header in a notification list is marked viewed only on its first tap. The whole list is
	 * then saved under categoryKey and the widgets are refreshed. Each content data type then
	 * picks an action.
	 */
	public void contentHeaderClick(final ContentHeader cch) {
		if (!cch.isViewed() && mCategoriesContentListAdapter != null && mCategoriesContentListAdapter.getCategoryContentList()
				.isNotification()) {
			cch.setViewed(true);
			BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
			NotificationService.updateWidgets(getApplicationContext());
		}

		boolean isNeedNotify = true;
		// Phone, Email, GeoPosition, GeoList, QR, SMS and any unmatched type leave isNeedNotify
		// true. That triggers the background content-item request at the end, whose result is
		// ignored.
		switch (cch.getContentDataType()) {
		case "List":
			showList(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
			isNeedNotify = false;
			break;
		case "ListMetro":
		case "List:Metro":
			showHorizontalList(getIntent().getStringExtra(TAB_PARAM),
					cch.getCid());
			isNeedNotify = false;
			break;
		case "GroupList":
			try {
				BaseAppHelper.getResourceManager().getContentItem(
						getSessionId(false), cch.getCid(),
						new XmlResourceLoadedCallback<ContentItem>() {
							// Kept across calls of this one callback object. A repeated result
							// with the same key returns early, so navigation happens once for each
							// distinct key.
							private String oldKey;

							@Override
							public void xmlResourceLoaded(ContentItem resource) {
								String key = resource.getContentDetail();
								if (oldKey == null)
									oldKey = key;
								else {
									if (oldKey.equals(key))
										return;
								}
								String tabKey = getIntent().getStringExtra(
										TAB_PARAM);
								String categoryType = "";
								tabsLoop:
								for (TabConfiguration tc : getApplicationConfiguration()
										.getTabs()) {
									for (CategoryConfiguration cc : tc
											.getCategories()) {
										if (key.equals(cc.getKey())) {
											categoryType = cc.getType();
											tabKey = tc.getKey();
											break tabsLoop;
										}
									}
								}
								// The screen is chosen by the type of the category the item points
								// to, in the tab that lists it. Any type other than grid or metro,
								// or a key that no tab lists, opens a plain list.
								switch (categoryType) {
								case "ListGrid":
								case "List:Grid":
									showGrid(tabKey, key);
									break;
								case "ListMetro":
								case "List:Metro":
									showHorizontalList(tabKey, key);
									break;
								default:
									showList(tabKey, key);
									break;
								}
							}
						});
			} catch (Exception e) {
				Log.e(TAG, "Category Tabs Data Error: ", e);
			}
			isNeedNotify = false;
			break;
		case "HTML":
		case "HTMLPushTags":
			showEntry(false, cch.getCid());
			isNeedNotify = false;
			break;
		case "HTMLActiveLocation":
			showEntry(true, cch.getCid());
			isNeedNotify = false;
			break;
		// The title is dialled if, after removing parentheses, spaces and dashes, every character
		// is dialable. For example, "(01) 234-567" becomes "01234567". Otherwise the summary is
		// dialled. A non-empty external reference that is fully dialable once "tel:" is removed
		// takes precedence over both.
		case "Phone": {
			boolean useTitle = true;
			String num = cch.getTitle().replaceAll("[() -]", "");
			for (char c : num.toCharArray()) {
				if (!PhoneNumberUtils.isDialable(c)) {
					useTitle = false;
					break;
				}
			}
			boolean useExtRef = false;
			if (cch.getExternalReference() != null) {
				useExtRef = true;
				if (!cch.getExternalReference().equals("")) {
					String num2 = cch.getExternalReference()
							.replaceAll("[() -]", "").replaceAll("tel:", "");
					for (char c : num2.toCharArray()) {
						if (!PhoneNumberUtils.isDialable(c)) {
							useExtRef = false;
							break;
						}
					}
				} else {
					useExtRef = false;
				}
			}

			if (useExtRef) {
				callByPhone(cch.getExternalReference());
			} else {
				// The raw title is passed, not the stripped one. The dialer receives it after
				// callByPhone adds the tel: prefix.
				callByPhone((useTitle) ? cch.getTitle() : cch.getSummary());
			}
		}
			break;

		case "Email":
			// The content item is fetched on a new thread. The header's summary and title and the
			// item's detail go to Utils.sendEmail as HTML content.
			new Thread() {
				@Override
				public void run() {
					try {
						BaseAppHelper.getResourceManager().getContentItem(
								getSessionId(false), cch.getCid(),
								new XmlResourceLoadedCallback<ContentItem>() {

									@Override
									public void xmlResourceLoaded(
											ContentItem resource) {
										Utils.sendEmail(
												ListViewActivity.this,
												cch.getSummary(),
												cch.getTitle(),
												resource.getContentDetail(),
												Utils.EMAIL_CONTENT_TYPE_HTML);

									}
								}); 
					} catch (Exception e) {
						Log.e(TAG, "init data", e);
					}

				}
			}.start();
			break;
		case "GeoPosition":
			showOnTheMap(getIntent().getStringExtra(TAB_PARAM), cch.getCid());
			break;
		case "GeoList":
			showListOnTheMap(getIntent().getStringExtra(TAB_PARAM),
					cch.getCid());
			break;
		case "QR":
			scanQRCode(cch);
			break;
		case "SMS":
			sendSMS(cch.getTitle(), cch.getSummary());
			break;
		// Document passes a null content type, which selects the "file will open" toast. Audio and
		// video select the "will play" toast.
		case "Document":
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
		// Static and Twitter rows are display-only, so a tap does nothing.
		case "StaticDisplay":
		case "Static":
		case "TwitterFeed":
			isNeedNotify = false;
			break;
		case "VirtualPostcards":
			showPostcard(cch.getCid());
			isNeedNotify = false;
			break;
		case "GameTotalBlast":
		case "GameEmeraldFalls":
		case "GameWildHuskies":
		case "GameAllThatJazz":
			openUnityGame();
			isNeedNotify = false;
			break;
		case "GameRoulette":
		case "GameIAPRoulette":
			openRoulette();
			isNeedNotify = false;
			break;
		case "Play4Fun":
			openPlay4Fun();
			isNeedNotify = false;
			break;
		case "GameVideoPoker":
		case "GameIAPVideoPoker":
			openVideoPoker();
			isNeedNotify = false;
			break;
		case "GameBlackJack":
		case "GameIAPBlackJack":
			openBlackJack();
			isNeedNotify = false;
			break;
		case "SSIDRequired":
		case "MobileWageringFreePlay":
			showWagering(cch.getExternalReference());
			isNeedNotify = false;
			break;
		case "LoyaltyLink":
			showLoyaltyLink(cch.getExternalReference());
			isNeedNotify = false;
			break;
			
		case "Redirect":
			showEntry(cch.getExternalReference(), true);
			isNeedNotify = false;
			break;
		}

		// Fetches the tapped item in the background and ignores the result. Exceptions are only
		// logged.
		if (isNeedNotify) {
			new Thread() {
				@Override
				public void run() {
					try {
						BaseAppHelper.getResourceManager().getContentItem(
								getSessionId(false), cch.getCid(),
								new XmlResourceLoadedCallback<ContentItem>() {
									@Override
									public void xmlResourceLoaded(
											ContentItem resource) {
									}
								});
					} catch (Exception e) {
						Log.e(TAG, "init data", e);
					}
				}
			}.start();
		}
	}

	@Override
	public void onContentHeaderClick(final ContentHeader cch) {
		contentHeaderClick(cch);
	}

	@Override
	public void onHorizontalContentHeaderClick(ContentHeader cch) {
		contentHeaderClick(cch);
	}

	/**
	 * A well-formed title is used as the address, with the summary as the body. Otherwise a
	 * well-formed summary is used as the address, with no body. If neither is well-formed, nothing
	 * is sent.
	 */
	public void sendSMS(String title, String summary) {
		if (PhoneNumberUtils.isWellFormedSmsAddress(title))
			Utils.sendSMS(this, title, summary);
		else if (PhoneNumberUtils.isWellFormedSmsAddress(summary))
			Utils.sendSMS(this, summary, null);
	}

	/**
	 * Opens the scanner screen without asking for a result. The header is not passed on.
	 */
	private void scanQRCode(ContentHeader cch) {
		Intent intent = new Intent(ListViewActivity.this, CaptureActivity.class);

		startActivity(intent);

	}

	/**
	 * Looks up the item's URL. A file already downloaded is reused unless DownloadManager reports
	 * a newer version, in which case it is removed and fetched again. For a new download, the
	 * listener is added before downloadAndSave, so a quick finish is not missed. The list is then
	 * redrawn.
	 */
	private void download(final String cid, final String contentType) {
		try {
			BaseAppHelper.getResourceManager().getContentItem(
					getSessionId(false), cid,
					new XmlResourceLoadedCallback<ContentItem>() {

						@Override
						public void xmlResourceLoaded(
								final ContentItem document) {
							if (document != null) {
								Utils.disableThreadPolicy();
								runOnUiThread(new Runnable() {
									public void run() {

										String url = document
												.getContentDetail();
										DownloadManager dm = DownloadManager
												.getInstance(ListViewActivity.this);
										DownloadedFile df = dm
												.getDownloadedFile(url);
										if (df != null) {
											if (dm.isUpdatedVersionExists(df)) {
												dm.removeFile(df);
												df = null;
											}
										}

										if (df != null) {
											Utils.viewDownloadedFile(
													ListViewActivity.this, df);
										} else {
											Toast.makeText(
													ListViewActivity.this,
													contentType == null ? R.string.fileWillOpenAutomatically
															: R.string.willPlayAutomatically,
													Toast.LENGTH_LONG).show();
											openWhenDownloaded(dm, url);
											dm.downloadAndSave(url, cid,
													contentType);
											// Redraws the rows after the download starts.
											mCategoriesContentListAdapter
													.notifyDataSetChanged();
										}
									}
								});
							} else {
								Log.e(TAG, "Unable to load content item: "
										+ cid);
							}
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "init data", e);
		}
	}

	/**
	 * Opens the file once its download finishes. Downloads whose path differs from this URL are
	 * ignored. The listener removes itself on the match, so it fires only once.
	 */
	private void openWhenDownloaded(final DownloadManager dm, final String url) {
		dm.addDownloadListener(new DownloadManager.DownloadListener() {
			public void onDownloadStarted(String path) {
			}

			public void onDownloadProgress(DownloadedFile file, long size, long downloaded) {
			}

			public void onDownloadFinished(DownloadedFile file) {
				if (url.equals(file.getPath())) {
					dm.removeDownloadListener(this);
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.viewDownloadedFile(ListViewActivity.this, dm.getDownloadedFile(url));
						}
					});
				}
			}
		});
	}

	private void callByPhone(final String number) {
		// Adds a tel: prefix and then collapses a doubled prefix. For example, "tel:123" becomes
		// "tel:tel:123" and then "tel:123". ACTION_DIAL only opens the dialer with the number
		// filled in.
		String callString = "tel:" + number;
		Log.w("Nudennie", "LoaderCursorSupport");
		callString = callString.replaceAll("tel:tel:", "tel:");
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(callString));
		intent.putExtra(FROM_PHONE_CALL, true);
		startActivity(intent);
		

	}
	
	/**
	 * Only MY_PERMISSION_CALL_PHONE is handled. When it is granted, and a recheck of CALL_PHONE
	 * also passes, the dialer opens with a URI parsed from the second permissions entry.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	if (ContextCompat.checkSelfPermission(ListViewActivity.this,
                			Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(permissions[1]));
                		 startActivity(intent);
                	}
                   
                } else {
                	Log.e(TAG, "PERMISSION - DAIL_PHONE DENIED");
                }
                return;
            }
        }
    }

	/**
	 * Does nothing without a background image source. The image is requested at the list's current
	 * size. fastAction applies it directly, while action first hops to the UI thread.
	 * Bitmap.createBitmap throws when 400 exceeds the source height, which leads to the
	 * whole-image fallback.
	 */
	private void initListBackground(CategoryContentList resource,
			final ExpandableListView categoriesListView) {
		if (resource != null
				&& !Utils.isEmpty(resource.getBackgroundImageSrc())) {
			int width = categoriesListView.getWidth();
			int height = categoriesListView.getHeight();
			Utils.setDrawable(resource.getBackgroundImageSrc(), width,
					height, new Utils.Action() {
						@Override
						public void fastAction(Drawable d) {
							Bitmap srcBmp = ((BitmapDrawable) d).getBitmap();
							Bitmap dstBmp;
							try {
								// crop the background to its top part
								int BG_TOP = 400;
								dstBmp = Bitmap.createBitmap(srcBmp, 0, 0,
										srcBmp.getWidth(), BG_TOP);
							} catch (final Exception e) {
								// the image is too short to crop, use it whole
								dstBmp = Bitmap.createBitmap(srcBmp, 0, 0,
										srcBmp.getWidth(), srcBmp.getHeight());
							}
							BitmapDrawable bd = new BitmapDrawable(dstBmp);
							categoriesListView.setBackgroundDrawable(bd);
						}

						@Override
						public void action(final Drawable d) {
							Utils.disableThreadPolicy();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fastAction(d);
								}
							});
						}
					});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds up to four briefcase entries, only for those present in the configuration, and
		// always returns true so the menu is shown.
		ApplicationConfiguration ac = getApplicationConfiguration();
		addBriefcaseMenuItem(ac, menu, "Bookmarks",
				R.drawable.ic_menu_bookmarks, false);
		addBriefcaseMenuItem(ac, menu, "Notes", R.drawable.ic_menu_notes, false);
		addBriefcaseMenuItem(ac, menu, "Documents",
				R.drawable.ic_menu_documents, false);
		addBriefcaseMenuItem(ac, menu, "Passkeys",
				R.drawable.ic_menu_passkeys, false);
		return true;
	}

	/**
	 * A bookmark entry gets the fixed title "Bookmarks", while the others use their configured
	 * title. Every call here passes false for isPhotos, so each entry opens
	 * TabletToolsFragmentActivity with the item name as toolsActionParam. The menu item starts
	 * that intent when it is selected.
	 */
	private void addBriefcaseMenuItem(ApplicationConfiguration ac, Menu menu,
			String itemName, int iconResourceId, boolean isPhotos) {
		BriefcaseItem briefcaseItem = ac.getBriefcaseItems().get(itemName);
		if (briefcaseItem != null) {
			MenuItem mi;
			if (itemName.toLowerCase().contains("bookmark")) {
				mi = menu.add("Bookmarks");
			} else
				mi = menu.add(briefcaseItem.getTitle());

			mi.setIcon(iconResourceId);
			Intent showEntryIntent;
			if (isPhotos)
				showEntryIntent = new Intent(this,
						ImageThumbnailsActivity.class);
			else
				showEntryIntent = new Intent(this, TabletToolsFragmentActivity.class);
			showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showEntryIntent.putExtra("toolsActionParam",
					itemName);
			mi.setIntent(showEntryIntent);

		}
	}

	/**
	 * Blocks the calling thread on an HTTP request and decodes the response. The result is null
	 * when decoding fails or an IOException occurs.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			Log.e("src", src);
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			Log.e("Bitmap", "returned");
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
			return null;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Looks up the tapped child in the adapter and returns true to consume the click.
		ContentHeader ch = mCategoriesContentListAdapter.getChild(
				groupPosition, childPosition);

		onContentHeaderClick(ch);

		return true;
	}

	/**
	 * Starts a thread only if none is alive. Every 5 seconds it sends the first TwitterFeed
	 * group's tweets to mHandler, or a message with a null obj when there is none, unless
	 * haltTwitter is set. The thread keeps running through onPause.
	 */
	private void startTwitterThread() {
		if (twitterThread != null && twitterThread.isAlive())
			return;

		Thread t = new Thread() {

			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(5000);
						try {
							Message msg = new Message();
							CategoryContentList resource = mCategoriesContentListAdapter
									.getCategoryContentList();
							for (CategoryContent cc : resource
									.getCategoryContent()) {
								if (cc.getType().equals("TwitterFeed")) {
									msg.obj = cc.getTweets();
									break;
								}
							}
							if (!BaseAppActivityHelper.haltTwitter)
								mHandler.sendMessage(msg);
						} catch (Exception e) {
							// Any failure in one pass, such as the adapter being cleared in
							// onDestroy, leaves the loop and ends the thread. An interrupted sleep
							// is caught by the outer catch instead, and the loop goes on.
							break;
						}

					} catch (Exception e) {
						Log.e("bug", "Unable to start twitter thread ", e);
					}
				}
			}
		};
		t.start();
		twitterThread = t;
	}
	/**
	 * A map list is opened on the map with the intent's tab. Otherwise the content item is fetched
	 * and its header is handled as if tapped. Failures are only logged.
	 */
	public void showContent(String ccKey, boolean isMapList){
		try {
			
			if(isMapList) this.showListOnTheMap(getIntent().getStringExtra(TAB_PARAM), ccKey);
			else{
				BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), ccKey,
						new XmlResourceLoadedCallback<ContentItem>() {
							@Override
							public void xmlResourceLoaded(ContentItem resource) {
								try{
								ContentHeader ch=resource.getContentHeader();
								contentHeaderClick(ch);
								}catch(Exception e){Log.d(TAG, e.getMessage());}
							}
						});
			}
		} catch (Exception e) {
			Log.e(TAG, "init data", e);
		}
	}
}
