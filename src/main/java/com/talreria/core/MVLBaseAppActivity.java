/*
 * Serves as the shared base screen. It hands lifecycle events, configuration lookups, loading
 * indicators and clicks to a helper that is created on first use, builds toolbar gradients, and
 * starts the other screens and the optional game activities. It also shows content HTML in
 * WebViews: loadHTMLPage puts one reused WebView into a container the caller supplies, and
 * showPopup opens a dialog for each content id. Both fetch a ContentItem asynchronously, clean its
 * HTML and load it on the UI thread, then send link clicks first to the helper's doAction and then
 * to redirect, video and document handling. Timers post cids to a main-thread Handler that calls
 * showPopup, and onDestroy cancels them.
 */
package com.talreria.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.PopupConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.evnerel.sgp4f.UnityPlayerUniter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must implement initUI, which runs whenever a configuration arrives through
 * getApplicationConfiguration(boolean). The view click listener role only forwards clicks to the
 * helper.
 */
public abstract class MVLBaseAppActivity extends AppCompatActivity implements View.OnClickListener {

	protected static final String TAG = "MVLBaseAppActivity";

	/**
	 * Created on first use by getBaseAppActivityHelper; read directly only in onActivityResult.
	 */
	private BaseAppActivityFragmentHelper mBaseAppActivityHelper;

	/**
	 * Checked with a case-sensitive endsWith against a popup link's last path segment. A match is
	 * handed to an external viewer, so "clip.mp4" leaves the app but "CLIP.MP4" does not match.
	 */
	public static final String[] IGNORED_URLS = { ".mp3", ".mp4",
			".avi", ".wmv", ".mov" };

	/**
	 * Popup links whose last path segment ends in one of these are downloaded and opened through
	 * openDocument.
	 */
	public static final String[] DOCUMENT_URLS = { ".pdf" };

	/**
	 * Written by every popup content load, so it holds the item of whichever popup loaded last.
	 * saveBookmark reads it.
	 */
	private ContentItem contentItem;

	/**
	 * Created once in onCreate and reused by loadHTMLPage.
	 */
	public WebView htmlWebview = null;

	/**
	 * Replaced in onCreate by a Handler that turns each message's obj (a cid String) into a
	 * showPopup call.
	 */
	Handler mHandler = new Handler();

	/**
	 * Set to the entry id each time showEntry(boolean, String) starts an entry screen.
	 */
	String previousCid = "";

	/**
	 * Used as a set of cids whose popup is open or still loading; the values are always "". A cid
	 * is removed when its popup closes.
	 */
	private HashMap<String, String> currentPopups = new HashMap<String, String>();

	/** The popup timers of this screen, cancelled when it is destroyed. */
	private final List<Timer> popupTimers = new ArrayList<Timer>();


	/**
	 * Builds the helper on the first call, so lifecycle methods and public wrappers can use it in
	 * any order. Callers on the main thread get the same instance each time.
	 */
	public BaseAppActivityFragmentHelper getBaseAppActivityHelper(){
		if(mBaseAppActivityHelper == null){
			mBaseAppActivityHelper = new BaseAppActivityHelper(this);
		}
		return mBaseAppActivityHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// A Handler built with no arguments uses the Looper of the thread running onCreate, which
		// is the main thread. Timer threads can therefore post cids here, and showPopup runs where
		// dialogs may be created.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				String cid = (String) msg.obj;
				showPopup(cid);
			}

		};
		// Created before any loadHTMLPage call, which expects this WebView to exist and to have no
		// parent yet.
		htmlWebview = new WebView(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getBaseAppActivityHelper().onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getBaseAppActivityHelper().onDestroy();
		// Cancelling stops every later run of each timer, so no popup message is posted for a
		// screen that has been destroyed. A task already running may still finish.
		for (Timer timer : popupTimers) {
			timer.cancel();
		}
	}


	public String getSessionId(boolean useOldSession) {
		return getBaseAppActivityHelper().getSessionId(useOldSession);
	}

	public String getInstanceId()throws Exception{
		return getBaseAppActivityHelper().getInstanceId();
	}

	protected void initBaseUI(ApplicationConfiguration applicationConfiguration)
			throws Exception {
		getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
	}

	public GradientDrawable getNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		return getBaseAppActivityHelper().getNavigationBarDrawable(applicationConfiguration);
	}

	/**
	 * The gradient runs top to bottom through three stops: a lighter shade, then the base toolbar
	 * tint twice. The base colour therefore fills the lower two thirds, under a 1-pixel black
	 * outline.
	 */
	public GradientDrawable getBottomNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		int value = Utils.getColorValue(applicationConfiguration
				.getContentToolbarTintColor());
		int lighterValue = Utils.lighter(value);

		int[] colors = { lighterValue, value, value };

		GradientDrawable gdBottomNavbar = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);

		gdBottomNavbar.setShape(GradientDrawable.RECTANGLE);
		gdBottomNavbar.setStroke(1, getResources().getColor(R.color.black));
		return gdBottomNavbar;
	}

	/**
	 * Same gradient as the bottom navigation bar, except that the tint colour is built with the
	 * given alpha, so the toolbar can be see-through.
	 */
	public GradientDrawable getContentToolbarDrawable(
			ApplicationConfiguration applicationConfiguration, int alpha) {
		int value = Utils.getColorValue(applicationConfiguration
				.getContentToolbarTintColor(), alpha);
		int lighterValue = Utils.lighter(value);

		int[] colors = { lighterValue, value, value };

		GradientDrawable gdBottomNavbar = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);

		gdBottomNavbar.setShape(GradientDrawable.RECTANGLE);
		gdBottomNavbar.setStroke(1, getResources().getColor(R.color.black));
		return gdBottomNavbar;
	}

	public void showGrid(String viewKey, String selectedCategory) {

		getBaseAppActivityHelper().showGrid(viewKey, selectedCategory);
	}

	public void showHorizontalList(String viewKey, String selectedCategory) {
		getBaseAppActivityHelper().showHorizontalList(viewKey,selectedCategory);
	}


	public void startLoading() {
		getBaseAppActivityHelper().startLoading();
	}

	public void finishLoading() {
		getBaseAppActivityHelper().finishLoading();

	}

	public ApplicationConfiguration getApplicationConfiguration() {
		return getApplicationConfiguration(false);
	}

	public ApplicationConfiguration getApplicationConfiguration(
			boolean forceRefreshApplicationConfiguration) {
		// The handler passed on calls initUI with the configuration. Any exception from initUI is
		// logged here and not thrown to the caller.
		return getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration config) {
				try{
					 initUI(config);
				}catch(Exception e){
					 Log.e(TAG, "initUI", e);
				}
			}}, forceRefreshApplicationConfiguration);
	}

	/**
	 * When the helper returns a configuration straight away, the given handler is also called here
	 * with that result. A null return skips this call and is passed back as null.
	 */
	public ApplicationConfiguration getApplicationConfiguration(BaseAppHelper.ApplicationConfigurationCallbackHandler applicationConfigurationCallbackHandler) {
		
		ApplicationConfiguration applicationConfiguration = getBaseAppActivityHelper().getApplicationConfiguration(applicationConfigurationCallbackHandler); 
		if(applicationConfiguration != null){
			applicationConfigurationCallbackHandler.onResult(applicationConfiguration);
		}
		return applicationConfiguration;
	}

	public abstract void initUI(ApplicationConfiguration applicationConfiguration)
			throws Exception;

	/**
	 * Records entryId in previousCid before starting the entry screen with both values as extras.
	 */
	public void showEntry(boolean isHtmlActiveLocation, String entryId) {

		Intent intent = new Intent(this, EntryViewFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("isHtmlActiveLocation", isHtmlActiveLocation);
		intent.putExtra("entryId", entryId);
		previousCid = entryId;
		startActivity(intent);

	}

	/**
	 * Only the url goes into the intent; isRichMedia is not used.
	 */
	public void showEntry(String url, boolean isRichMedia) {

		Intent intent = new Intent(this, EntryViewFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("url", url);
		startActivity(intent);

	}

	public void showPostcard(String postcardId) {

		Intent intent = new Intent(this, TemplateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("postcardId", postcardId);
		startActivity(intent);

	}

	/**
	 * The activity class is looked up by name at run time. A build without it only logs an error
	 * instead of failing.
	 */
	public void openUnityGame() {
		Class< ? > unityGameActivityClass = Utils.stringToClass("com.talreria.core.UnityGameActivity");
		if(unityGameActivityClass != null){
		Intent intent = new Intent(this, unityGameActivityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		}else{
		   Log.e(TAG, "UnityGameActivity class not found.");
		}
	}


	/**
	 * Each game screen is loaded by class name. If the class is missing, the stack trace is
	 * printed and nothing opens.
	 */
	public void openRoulette() {
		try {
		       Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
		       Intent i = new Intent(this, cRoulette);
		       startActivity(i);
		       } 
		catch (ClassNotFoundException e) {
		       e.printStackTrace();
		}
	}

	public void openVideoPoker() {
		try {
		       Class cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
		       Intent i = new Intent(this, cVideoPoker);
		       i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		       startActivity(i);
		       }
		catch (ClassNotFoundException e) {
		       e.printStackTrace();
		}

	}

	public void openBlackJack() {
		try {
		       Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
		       Intent i = new Intent(this, cBlackJack);
		       i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		       startActivity(i);
		       } 
		catch (ClassNotFoundException e) {
		       e.printStackTrace();
		}
	}

	public void showWagering(String cid) {

			Intent intent = new Intent(this, WageringActivity.class);
			intent.putExtra(WageringActivity.EXTERNAL_REFERENCE, cid);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);

	}

	public void showLoyaltyLink(String cid) {

			Intent intent = new Intent(this, LoyaltyLinkingActivity.class);
			intent.putExtra(LoyaltyLinkingActivity.EXTERNAL_REFERENCE, cid);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);

	}


	@Override
	public void onClick(View view) {
		getBaseAppActivityHelper().onClick(view);
	}

	/**
	 * Reads the helper field directly, not through getBaseAppActivityHelper, so the helper must
	 * already exist when a result comes back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mBaseAppActivityHelper.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getBaseAppActivityHelper().onPause();
		// Hides any loading indicator as the screen leaves the foreground, so none stays up when
		// it returns.
		finishLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getBaseAppActivityHelper().onResume();
	}



	/**
	 * Walks the view tree depth first and clears each background drawable's callback so drawables
	 * no longer point back at their views, then empties each ViewGroup. Groups that do not support
	 * removeAllViews, such as AdapterView subclasses, throw UnsupportedOperationException; the
	 * fallback then tries to empty their first child instead, ignoring any further failure.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			int childCount = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < childCount; i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					try {
						((ViewGroup) ((ViewGroup) view).getChildAt(0))
								.removeAllViews();
					} catch (UnsupportedOperationException e1) {

					} catch (Exception e2) {

					}
				}
			}

		}
	}


	/**
	 * Matches the fully qualified class name exactly against the services that ActivityManager
	 * reports as running. Integer.MAX_VALUE asks for the whole list.
	 */
	protected boolean isServiceRunning(String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (serviceClassName.equals(runningServiceInfo.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Adds htmlWebview to v, so v must be a container that can take it and the WebView must not
	 * have a parent yet. Content loads asynchronously after the method returns; the Context
	 * argument is not used.
	 */
	public void loadHTMLPage(final String cid, ViewGroup v, Context c) {

		Log.i(TAG, "loadHTMLPage");

			v.addView(htmlWebview);

			// Adds the app's own user-agent token after a ";" so the server can recognise requests
			// from the app.
			String ua = htmlWebview.getSettings().getUserAgentString()
					+ ";" + App.getUserAgent();
			htmlWebview.getSettings().setUserAgentString(ua);


			htmlWebview.getSettings().setJavaScriptEnabled(true);
			// JavaScript may run, but may not open new windows on its own. Local DOM storage is
			// turned on for the loaded pages.
			htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

			htmlWebview.getSettings().setLoadWithOverviewMode(true);
			htmlWebview.getSettings().setDomStorageEnabled(true);
			htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);

			htmlWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				Log.i("ChromeClient", "CONSOLE_ERROR ="+cm.message()+ ", "+ cm.messageLevel());
			    return super.onConsoleMessage(cm);
			}

		});

			// Every link the page follows passes through here before the WebView loads it.
			// Returning true means the code below has dealt with the URL.
			htmlWebview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					boolean handled = true;
					if (url.toLowerCase().contains(".pdf")) {
						view.loadUrl("https://docs.google.com/gview?embedded=true&url="
								+ url.replaceAll("file:///data/data/"
										+ getPackageName() + "/files/http/",
										"http://"));

					} else {

						// The helper gets the first chance at every other URL, together with this
						// page's cid. The redirect and video cases below run only when it reports
						// false.
						boolean isActionExecuted = getBaseAppActivityHelper().doAction(null, cid, url);
						if (!isActionExecuted) {
							if (url.toLowerCase().contains("//redirect/")) {

								int index = url.toLowerCase().lastIndexOf(
										"//redirect/") + 11;
								String newUrl = url.substring(index);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language",
										Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent",
										App.getUserAgent());
								view.loadUrl(newUrl, headers);

							} else if (url.toLowerCase().contains(
									"//inbrowserurlredirect/")) {

								// The marker "//inbrowserurlredirect/" is 23 characters long, so
								// the rest of the URL is loaded inside this WebView with the same
								// headers.
								int index = url.toLowerCase().lastIndexOf(
										"//inbrowserurlredirect/") + 23;
								String newUrl = url.substring(index);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language",
										Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent",
										App.getUserAgent());
								view.loadUrl(newUrl, headers);
							} else {

								Uri uri = Uri.parse(url);

								// YouTube-scheme links go to whatever app handles ACTION_VIEW for
								// them.
								if (url.contains("vnd.youtube")) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								} else {
									// False lets the WebView load the URL itself.
									handled = false;
								}
							}

						}
					}
					return handled;
				}

				@Override
				public void onLoadResource(WebView webview, String url) {

					super.onLoadResource(webview, url);

				}

				@Override
				public void onPageStarted(final WebView webview, String url,
						Bitmap favicon) {

					super.onPageStarted(webview, url, favicon);

				}

				// The default WebViewClient handling called first cancels the load, so the dialog
				// only tells the user about the certificate error and offers a Cancel button that
				// closes it.
				@Override
				public void onReceivedSslError(WebView webview,
						final SslErrorHandler handler, SslError error) {

					super.onReceivedSslError(webview, handler, error);
					AlertDialog.Builder builder = new AlertDialog.Builder(webview
							.getContext());
					builder.setMessage(R.string.notification_error_ssl_cert_invalid);
					builder.setNegativeButton(
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}

				@Override
				public void onPageFinished(WebView webview, String url) {

					super.onPageFinished(webview, url);

				}

				@Override
				public void onReceivedError(WebView webview, int errorCode,
						String description, String failingUrl) {

					super.onReceivedError(webview, errorCode, description,
							failingUrl);
				}

			});
			try {

				// The callback may run on a background thread, so all WebView work is moved to the
				// UI thread. An exception thrown while requesting the item is printed and the
				// WebView stays empty.
				BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cid,
						new XmlResourceLoadedCallback<ContentItem>() {
							@Override
							public void xmlResourceLoaded(final ContentItem resource) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// No item, like an empty detail, leaves the WebView blank.
										// getContentDetail must not return null here.
										String detail = resource == null ? "" : resource
												.getContentDetail();
										if (!detail.isEmpty()) {
											// The page's own viewport meta tag is cut out up to
											// its closing ">", self-closed or not. A tag at index 0
											// is left in place because the check is mvInd > 0.
											int mvInd = detail
													.indexOf("<meta name=\"viewport\"");
											if (mvInd > 0) {
												int endInd = detail.indexOf(">",
														mvInd);
												detail = detail.substring(0, mvInd)
														+ detail
																.substring(endInd + 1);
											}
											// setScrollbarFadingEnabled is called through
											// reflection; if the lookup or call fails, the page
											// still loads.
											try {
												Method myMethod = WebView.class
														.getMethod(
																"setScrollbarFadingEnabled",
																boolean.class);
												myMethod.invoke(htmlWebview, true);
											} catch (Exception e1) {
											}
											if (htmlWebview != null) {
												detail = detail.replaceAll(
														"\\'www.",
														"\\'http://www.");
												// Only &lt;, &gt; and &quot; are decoded; other
												// entities such as &amp; stay encoded.
												detail = detail
														.replaceAll("&lt;", "<")
														.replaceAll("&gt;", ">")
														.replaceAll("&quot;",
																"\"");
												try {
													detail = detail
															.replaceAll(
																	"dfmp://Redirect/file:///data/data/"
																			+ getPackageName()
																			+ "/files/http/",
																	"dfmp://Redirect/http://");
													Log.i(TAG, "detail = "
															+ detail);
												} catch (Exception e) {
													Log.d(TAG, e.getMessage());
												}

												// API levels 16 to 18 get a fixed base URL, so
												// relative references resolve against it. Other
												// levels load with no base URL.
												if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
														|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
														|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
													htmlWebview
															.loadDataWithBaseURL(
																	"http://content.example/",
																	detail,
																	"text/html",
																	"UTF-8", null);
												} else {
													htmlWebview.loadDataWithBaseURL(
															null, detail,
															"text/html",
															"UTF-8", null);
												}

												// The final HTML is also stored in shared
												// preferences after it is handed to the WebView.
												com.talreria.core.tools.AppSharedPreferences.Macroview
														.setHTMLString(detail);
											}
										}
									}
								});

							}
						});
			} catch (final Exception e) {
				try {
					e.printStackTrace();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

	}

	/**
	 * Compares the configuration's latest version number with this package's versionCode; for
	 * example latest 12 against installed 10 shows the dialog. The dialog cannot be cancelled, and
	 * its only button sets App.isNewVersionChecked and opens the download URL. A check only looks
	 * at the configuration already at hand and does not wait for one that arrives later.
	 */
	protected void checkForNewVersion() {

		try {

			final ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
			int localAppVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			if (applicationConfiguration != null && applicationConfiguration.getLatestAppVersion() > localAppVersion && !App.isNewVersionChecked) {
				// Thread policy is relaxed before the dialog is posted to the UI thread; the exact
				// effect depends on Utils.disableThreadPolicy.
				Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(MVLBaseAppActivity.this);
							builder.setMessage(R.string.new_version_available).setCancelable(false).setPositiveButton("Update Now",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									App.isNewVersionChecked = true;
									String url = applicationConfiguration.getAppDownloadURL();
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Start P4f game from here. Needs minimum API level 14
	 * */
	public void openPlay4Fun() {
		// Launches only when the API level is at least 14 and the player class is found by name;
		// otherwise a non-cancelable "not supported" dialog with a Close button appears.
		Class< ? > unityNativeActivityClass = Utils.stringToClass("com.evnerel.sgp4f.UnityPlayerUniter");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && unityNativeActivityClass != null) {
		
				// The event observer is optional: when its class exists, a no-argument instance is
				// made and its setup method called. Any failure there is logged, and the game
				// still starts.
				Class< ? > eventObserverClass = Utils.stringToClass("com.talreria.p4f.events.EventObserver");
				if(eventObserverClass != null){
					try {
						Object eo = eventObserverClass.getConstructor().newInstance();
						Method method = eventObserverClass.getDeclaredMethod("setup");
						method.invoke(eo);
					} catch (Exception e) {
						Log.e(TAG, "Failed to setup P4f EventObserver", e);
					} 
				}
				Intent intent = new Intent(this, UnityPlayerUniter.class);
				// NEW_TASK together with CLEAR_TASK makes the game the only activity in a fresh
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.p4f_not_supported)).setCancelable(false).setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
	
	}



	/**
	 * Shows a content popup at most once per cid at a time. Closing the popup frees its cid; a
	 * popup whose content never loads keeps its cid in currentPopups and blocks it from being
	 * shown again.
	 */
	public void showPopup(final String cid) {

		// The cid is claimed before any loading, so a second timer firing for the same cid while
		// the first popup loads is ignored.
		if(!currentPopups.containsKey(cid)){

			currentPopups.put(cid, "");
	
			// The dialog is built and set up here but shown only after its content has loaded, in
			// the UI-thread runnable below.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_view);
	
			final WebView webView = (WebView) dialog
					.findViewById(R.id.popupWebview);
	
			final LinearLayout popupContainer = (LinearLayout) dialog
					.findViewById(R.id.popupContainer);
	
			final ImageView ivClose = (ImageView) dialog
					.findViewById(R.id.ivClose);
			// The close button frees the cid at once; the dismiss listener below frees it again,
			// which changes nothing.
			ivClose.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View clickedView) {
					
					currentPopups.remove(cid);
					dialog.dismiss();
	
				}
	
			});
			// Any close, by the close button or the back key, frees the cid for later showings.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface closed) {
					currentPopups.remove(cid);
				}
			});
	
			webView.getSettings().setJavaScriptEnabled(true);
			// The cache is cleared so the popup does not show an old copy of its content.
			webView.clearCache(true);
	
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	
			webView.setWebViewClient(new WebViewClient() {
	
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = true;
					// In-popup command links: "//bookmark" saves the most recently loaded content
					// item as a bookmark, and "//dismiss" finishes this activity.
					if (url.toLowerCase().contains("//bookmark")) {
	
						saveBookmark();
	
					} else if (url.toLowerCase().contains("//dismiss")) {
	
						finish();
	
					} else {
	
						// Actions go with this popup's own cid.
						boolean isActionExecuted = getBaseAppActivityHelper().doAction(null, cid, url);
						if(!isActionExecuted){
							if (url.toLowerCase().contains("//redirect/")) {
								
								// Same marker handling as in loadHTMLPage: 11 and 23 are the
								// lengths of "//redirect/" and "//inbrowserurlredirect/".
								int index = url.toLowerCase().lastIndexOf("//redirect/")+11;
								String newUrl = url.substring(index);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language", Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent", App.getUserAgent());
								view.loadUrl(newUrl, headers);
							
							}else if(url.toLowerCase().contains("//inbrowserurlredirect/")){
							
								int index = url.toLowerCase().lastIndexOf("//inbrowserurlredirect/")+23;
								String newUrl = url.substring(index);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language", Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent", App.getUserAgent());
								view.loadUrl(newUrl, headers);
							}else{
								
								Uri uri = Uri.parse(url);
	
								if (url.contains("vnd.youtube")) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								} else {
									// A null last path segment (such as a URL with no path) skips
									// the media and document checks and lets the WebView load the
									// URL.
									String fileName = uri.getLastPathSegment();
	
									if (fileName != null) {
	
										for (String urlPostfix : IGNORED_URLS) {
											if (fileName.endsWith(urlPostfix)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);
												// Returns early, since the external viewer already
												// has the link and the WebView must not load it as
												// well.
												return true;
											}
										}
										for (String urlPostfix : DOCUMENT_URLS) {
	
											if (fileName.endsWith(urlPostfix)) {
												// finishThisActivity is false, so the screen stays
												// open under the document.
												openDocument(url, false);
												return true;
											}
										}
									}
	
									handled = false;
								}
							}
						}
	
					}
	
					return handled;
				}
			});
	
			try {
	
				// A null item leaves the dialog unshown. An exception thrown while requesting the
				// item is printed, and the cid stays claimed.
				BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {
					@Override
					public void xmlResourceLoaded(final ContentItem resource) {
	
						contentItem = resource;
						if (contentItem != null) {
							Utils.disableThreadPolicy();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
	
									// This popup's own item: the field may hold another popup's by now.
									String detail = resource.getContentDetail();
									ContentHeader ch = resource.getContentHeader();
	
									// "Medium" makes the window full width and two thirds of the
									// screen height; on a 1920-pixel screen that is 1280. "Small"
									// uses a third of the height plus 50 dp scaled to pixels (640
									// plus that amount). Any other value keeps the dialog's
									// default size.
									if ("Medium".equals(ch.getPopupViewSize())) {
										dialog.getWindow().setLayout(Utils.getScreenWidth(), Utils.getScreenHeight() * 2 / 3);
									} else if ("Small".equals(ch.getPopupViewSize())) {
										dialog.getWindow().setLayout(Utils.getScreenWidth(), Utils.getScreenHeight() / 3 + Utils.dpToScaledPixels(MVLBaseAppActivity.this, 50));
									}
	
	
									// Only the "HTML" data type gets the viewport and entity
									// cleanup and is loaded as markup. Any other type treats the
									// detail text as a URL to load.
									if ("HTML".equals(ch.getContentDataType())) {
										int mvInd = detail.indexOf("<meta name=\"viewport\"");
										if (mvInd > 0) {
											int endInd = detail.indexOf(">", mvInd);
											detail = detail.substring(0, mvInd)
													+ detail.substring(endInd + 1);
	
										}
	
										try {
											Method myMethod = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
											myMethod.invoke(webView, true);
										} catch (Exception e1) {
										}
	
										if (webView != null) {
											detail = detail.replaceAll(
													"\\'www.",
													"\\'http://www.");
											detail = detail.replaceAll("&lt;",
													"<").replaceAll("&gt;", ">")
													.replaceAll("&quot;", "\"");
	
											webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
											webView.setMapTrackballToArrowKeys(false);
	
											if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
													|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
													|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
												webView.loadDataWithBaseURL(
														"http://content.example/",
														detail, "text/html",
														"UTF-8", null);
											} else {
												webView.loadDataWithBaseURL(null,
														detail, "text/html",
														"UTF-8", null);
											}
	
											// Built-in zoom controls are already on from setup;
											// this step decides whether zooming is supported at
											// all.
											if (ch.isForZoom()) {
												webView.getSettings().setSupportZoom(true);
												webView.getSettings().setBuiltInZoomControls(true);
											} else {
												webView.getSettings().setSupportZoom(false);
											}
										}
									} else {
										webView.loadUrl(detail);
									}
	
									// The rounded background is used only for "Round"; any other
									// corner style, null included, gets square corners.
									Drawable bg = null;
									if ("Round".equals(ch.getPopupViewCornerStyle())) {
										bg = getResources().getDrawable(R.drawable.rounded_corners);
									} else {
										bg = getResources().getDrawable(R.drawable.square_corners);
									}
	
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
										popupContainer.setBackground(bg);
									} else {
										popupContainer.setBackgroundDrawable(bg);
									}
	
	
									if (ch.isPopupViewShowCloseButton()) {
										ivClose.setVisibility(View.VISIBLE);
									} else {
										ivClose.setVisibility(View.GONE);
									}
	
	
									// A fully transparent window background, so only the popup
									// container's own rounded or square drawable shows.
									ColorDrawable colorDrawable = new ColorDrawable(Color.GRAY);
									colorDrawable.setAlpha(0);
									dialog.getWindow().setBackgroundDrawable(
											colorDrawable);
	
									// The header's transparency value becomes the WebView's alpha,
									// where 0 is invisible and 1 is opaque.
									webView.setAlpha(ch.getPopupViewTransparency());
	
	
									// Maps the header's animation name to a window animation
									// style. Unknown names keep the dialog's default animation.
									if ("FadeInAndOut".equals(ch.getPopupViewAnimation())) {
										dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;
									} else if ("SlideInFromLeft".equals(ch.getPopupViewAnimation())) {
										dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromLeft;
									} else if ("SlideInFromRight".equals(ch.getPopupViewAnimation())) {
										dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
									} else if ("SlideInFromTop".equals(ch.getPopupViewAnimation())) {
										dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromTop;
									} else if ("SlideInFromBottom".equals(ch.getPopupViewAnimation())) {
										dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromBottom;
									}
	
	
									dialog.show();
								}
							});
						}
	
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The configuration's list must not be null. Each entry gets a one-shot timer.
	 */
	protected void showAppStartPopups(ApplicationConfiguration appConfig) {

		ArrayList<PopupConfiguration> appStartPopups = appConfig
				.getAppStartPopups();

		// Each popup gets its own Timer thread, cancelled when this screen is destroyed. The delay is
		// in seconds, so 5 becomes 5000 ms.
		for (int i = 0; i < appStartPopups.size(); i++) {
			PopupConfiguration popup = appStartPopups.get(i);
			final String cid = popup.getCid();
			int timeIntervalBeforeDisplay = popup.getTimeBeforeDisplay();

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.obj = cid;
					// The viewed flag is set before the message is sent, so an app-start popup is
					// offered once per cid across launches, even if its content later fails to
					// load.
					if (!AppSharedPreferences.Macroview.isContentIdViewed(cid)) {
						
						AppSharedPreferences.Macroview
								.setContentIdViewed(cid);
						mHandler.sendMessage(msg);
					}

				}
			};

			Timer timer = new Timer();
			popupTimers.add(timer);
			timer.schedule(task, timeIntervalBeforeDisplay * 1000);

		}

	}

	/**
	 * Scheduled popups repeat and never check the viewed flag. Each timer waits the delay in
	 * seconds, then fires every interval in minutes; for example 10 minutes gives a period of
	 * 600000 ms. A period of zero or less makes Timer.schedule throw IllegalArgumentException.
	 */
	protected void showScheduledPopups(ApplicationConfiguration appConfig) {

		ArrayList<PopupConfiguration> scheduledPopups = appConfig
				.getScheduledPopups();

		for (int i = 0; i < scheduledPopups.size(); i++) {

			PopupConfiguration popup = scheduledPopups.get(i);
			final String cid = popup.getCid();
			int timeIntervalBeforeDisplay = popup.getTimeBeforeDisplay();
			int timeInterval = popup.getTimeInterval();

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.obj = cid;
					// If the previous popup for this cid is still open or loading, showPopup
					// ignores the message.
					mHandler.sendMessage(msg);
				}
			};

			Timer timer = new Timer();
			popupTimers.add(timer);
			// Timer.Schedule(TimerTask,Delay,Period)
			timer.schedule(task,
					timeIntervalBeforeDisplay * 1000, // *1000 ->to make in
														// milliseconds
					timeInterval * 60 * 1000); // *60*1000 ->to make in minute

		}

	}

	/**
	 * Uses the contentItem field, so it must not be null and should hold the popup's item. The
	 * bookmark is keyed by the header's cid; a cid that is already saved only gets an "already
	 * bookmarked" toast.
	 */
	private void saveBookmark() {
		ContentHeader entryItemHeader = contentItem.getContentHeader();

		boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(entryItemHeader.getCid());

		if (!isBookmarkAdded) {

			Bookmark bookmark = new Bookmark();
			bookmark.setId(entryItemHeader.getCid());
			bookmark.setTitle(entryItemHeader.getTitle());

			bookmark.setSummary(entryItemHeader.getSummary());
			BookmarkManager.getInstance().saveBookmark(bookmark);

			Toast.makeText(MVLBaseAppActivity.this,
					R.string.bookmarkAdded,
					Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(MVLBaseAppActivity.this,
					"This page is already bookmarked.",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A cached copy is reused unless the download manager reports a newer version, in which case
	 * the copy is removed and fetched again. Without a usable copy, a non-cancelable horizontal
	 * progress dialog tracks the download until it finishes.
	 */
	private void openDocument(final String url, final boolean finishThisActivity) {
		
		final DownloadManager dm = DownloadManager.getInstance(this);
		DownloadedFile df = dm.getDownloadedFile(url);
		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df != null) {
			Utils.viewDownloadedFile(this, df);
			if (finishThisActivity) {
				finish();
			}
		} else {
			 final ProgressDialog progressDialog = new ProgressDialog(this);
			 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 progressDialog.setMessage("Loading...");
			 progressDialog.setCancelable(false); 
			 progressDialog.show(); 
			 dm.addDownloadListener(new DownloadManager.DownloadListener(){
				 @Override
				 public void onDownloadStarted(String url) {
				 }
				 @Override
				 public void onDownloadProgress(final DownloadedFile df, long total, long completed) {
					 // Progress and total are cast from long to int before they reach the dialog,
					 // so the values shown are wrong for files over Integer.MAX_VALUE bytes.
					 progressDialog.setProgress((int) completed);
					 progressDialog.setMax((int)total);
				 }
				 @Override
				 public void onDownloadFinished(final DownloadedFile df) {
					Utils.disableThreadPolicy();
					// The finish callback may come from a download thread, so dismissing the
					// dialog and opening the file are moved to the UI thread.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							progressDialog.dismiss();
							Utils.viewDownloadedFile(MVLBaseAppActivity.this, df);
							if (finishThisActivity) {
								MVLBaseAppActivity.this.finish();
							}
						}
					});
					 // The listener removes itself after the first finished download, so it reacts
					 // to only one completion.
					 dm.removeDownloadListener(this);
				 }
			 });
			 dm.downloadAndSave(url);
		}
}

	/**
	 * A null class is ignored. A service already listed as running is not started again; otherwise
	 * it is started through the Application context.
	 */
	protected void startService(Context context, Class<?> serviceClass) {

           if(serviceClass != null){
		if (!isServiceRunning(serviceClass.getName())) {
			
		  Log.i(TAG,"serviceClass.getName() = "+serviceClass.getName());
			Intent serviceIntent = new Intent(context, serviceClass);
			getApplication().startService(serviceIntent);

		} }

	}

}
