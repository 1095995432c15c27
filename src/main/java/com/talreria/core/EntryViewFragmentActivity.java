/*
 * Shows one content entry in a WebView, either fetched by entry id through the resource manager or
 * loaded straight from a URL in the intent, and surrounds it with bookmark, rating and share
 * controls. onCreate configures the web view, a JavaScript bridge named HTMLOUT and a
 * WebViewClient that turns special links (redirect prefixes, bookmark, dismiss, tel, mailto, media
 * files, PDFs, dfmp schemes) into native actions. When a page finishes, injected scripts send its
 * meta tags back through the bridge. Once the entry arrives, initData renders it by content type
 * and builds the bottom toolbar and share popup from the content header flags and the application
 * configuration. onClick and the options menu share contentItem and tempDetails to save bookmarks,
 * send ratings on background threads and start share screens. When the intent asks for it,
 * location fixes are pushed into the page's locationUpdateFunction after each load.
 */
package com.talreria.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.PasskeyMetaTags;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also registered as action-bar navigation listener, which ignores selections, and as location
 * listener; onClick handles the toolbar and popup ids itself and passes every other id to the base
 * class.
 */
public class EntryViewFragmentActivity extends MVLBaseAppActivity implements ActionBar.OnNavigationListener, LocationListener {	

	/**
	 * ENTRY_ID_PARAM selects an entry fetched through the resource manager and is also the content
	 * id sent with ratings; ENTRY_URL is only read when no entry id is present.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String SESSION_ID_PARAM = "sessionId";
	public static final String ENTRY_URL = "url";

	private static final String TAG = "EntryViewFragmentActivity";
	
	/**
	 * Last-path-segment suffixes that shouldOverrideUrlLoading hands to an outside viewer with
	 * ACTION_VIEW instead of loading them here; matching is case-sensitive endsWith, so "clip.mp4"
	 * matches but "clip.MP4" does not.
	 */
	public static final String[] IGNORED_URLS = { ".mp3", ".mp4", ".avi", ".wmv", ".mov" };
	/**
	 * Suffixes routed to openDocument, which only acts when the URL contains ".pdf".
	 */
	public static final String[] DOCUMENT_URLS = { ".pdf"};
	/**
	 * Hosts matched with endsWith in onPageStarted, so subdomains such as m.youtube.com match too;
	 * a page starting on one is opened outside and this activity finishes.
	 */
	public static final String[] IGNORED_HOSTS = { "youtube.com" };
	
	/**
	 * Set only by the resource manager callback in onCreate; stays null for pages opened by URL,
	 * which is why click and menu handlers test it first.
	 */
	private ContentItem contentItem;	
	/**
	 * Processed HTML of the last entry rendered by initData; reloaded in place of an unsupported
	 * dfmp link and used as the body of the email share. Stays empty for pages opened by URL.
	 */
	private String tempDetails = "";
	/**
	 * Set when the dfmp alert is shown and cleared by the next page start that is not a dfmp link,
	 * so repeated dfmp starts in a row raise only one alert.
	 */
	private boolean isGameAlertDisplayed = false;
	/**
	 * Read from the "isHtmlActiveLocation" intent extra; gates both the location registration in
	 * onCreate and every push in updateLocation.
	 */
	private boolean isActiveHtmlLocation = false;
	/**
	 * False from onPageStarted until onPageFinished; onLocationChanged pushes a fix to the page
	 * only while it is true, otherwise onPageFinished pushes it.
	 */
	private boolean isPageLoadFinished = false;
    /**
     * Latest fix, seeded from getLastKnownLocation and replaced in onLocationChanged; null until a
     * provider has reported one.
     */
    private Location lastKnownLocation = null;
	protected LocationManager locationManager;
	ContentHeader contentItemHeader;

	private WebView contentView = null;
	private String currentEntryId = "";
	private LinearLayout customHeaderView;
	private PopupWindow sharePopup;
	/**
	 * Star chosen in the rating dialog, 1 to 5; keeps its last value between dialogs and is 0 if
	 * Rate is pressed before any star was picked in this activity.
	 */
	int rateValue = 0;
	Dialog rateDialog;
	/**
	 * Shared by the rating dialog's timer, its animation runnable and the star click handlers: a
	 * star click sets it false, which stops the animation and lets the timer cancel itself.
	 */
	boolean isAnimationRunning = true;
	/**
	 * Taken from the useDarkAssets string resource; selects the gray icon set and dark gray header
	 * text instead of the white variants.
	 */
	boolean useDarkAssets = false;
	private MenuItem subMenu2Item;
	/**
	 * Limits replaceWebView to one retry of initData; initData clears it whenever it has content
	 * to render.
	 */
	private boolean firstTrial = false;
	/**
	 * Bookmark state for the menu toggle; it is reread from BookmarkManager before every toggle,
	 * so it never decides on its own.
	 */
	private boolean isBookmarkAdded = false;
	
	/**
	 * Sets the layout, orientation, web view settings, bridge and clients, then starts loading the
	 * entry or URL, and finally wires the toolbar buttons, the share popup and the custom
	 * action-bar header.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.entry_view_fragment);
		
		// Phones are held in portrait; tablets keep whatever orientation the system chooses.
		if(!App.getDeviceFeatures().isTablet()) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
		
		contentView = (WebView) findViewById(R.id.contentWebView);
		// add user agent for this current user agent for mobileapp app, it is like user agent for our self.
	    String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
	    // correctAgentString is the web view's default agent, a semicolon and App.getUserAgent();
	    // it is captured here before the fixed agent below replaces the setting, and onPageStarted
	    // puts it back for every page not on mobile.twitter.com.
	    contentView.getSettings().setUserAgentString(correctAgentString);
	    
	    String useDarkAssetsString = getResources().getString(R.string.useDarkAssets);
	    useDarkAssets = Boolean.parseBoolean(useDarkAssetsString);
		isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);
		
		// Universal file-URL access only exists from API 16; it lets scripts in file-based pages
		// read content from other origins, and onLoadResource reapplies it for every resource.
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
			contentView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// This fixed agent holds only until the first onPageStarted, which switches back to
		// correctAgentString for most pages.
		contentView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; en-gb; ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		// Placeholder chrome client; it is replaced by the console-logging client set right after
		// the bridge is added.
		contentView.setWebChromeClient(new WebChromeClient() {});
		contentView.getSettings().setLoadsImagesAutomatically(true);
		contentView.getSettings().setDomStorageEnabled(true);
		
		// Passing true also removes cached files on disk, so every opening of this activity starts
		// with an empty web cache.
		contentView.clearCache(true);
		
		// Location is only wired up when the intent asks for HTML location; otherwise
		// locationManager stays null and onDestroy skips removeUpdates.
		if (isActiveHtmlLocation) {
		 	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // With enabledOnly set to true, null comes back when no enabled provider fits the
            // criteria, and then no fix is read or requested.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                // Without the fine-location permission nothing is requested, lastKnownLocation
                // stays null and updateLocation never runs its script.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    // Asks for fixes at most once per 60000 ms (one minute) and only after at
                    // least 1 m of movement; onDestroy removes this listener.
                    locationManager.requestLocationUpdates(provider, 60000, 1, this);
                }
            }
		}		
		
		// Exposed to page scripts as HTMLOUT; onPageFinished calls its methods through javascript:
		// URLs, and on API 17 and later only the @JavascriptInterface methods can be reached from
		// a page.
		class JsObject {
		    private Activity activity;
		    
		    public JsObject(Activity activity) {
		    	this.activity = activity;
		    }		    
		    
		    /**
		     * Left empty on purpose: the injected script writes the version inside the argument
		     * expression, so this target only has to exist for that expression to run.
		     */
		    @JavascriptInterface
		    public void addAppVersion(String version) {}
		    
			@JavascriptInterface
	        public void processPasskeyMetaTags(String html) {

                // The argument is the '~'-joined list of meta names built in onPageFinished; the
                // null, empty and literal "undefined" checks skip pages whose script produced
                // nothing.
                if (html != null && html.length() >= 1 && !html.equalsIgnoreCase("undefined")) {
                		// Example: "description~viewport~promo~" yields the tokens description,
                		// viewport and promo; StringTokenizer drops the empty piece after the last
                		// '~' and any pieces between doubled separators.
                		StringTokenizer strToken = new StringTokenizer( html, "~");

                		// With no tag groups configured, nothing is saved whatever the page holds.
                		ArrayList<PasskeyMetaTags> passkeyMetaTags = getApplicationConfiguration().getPasskeyMetaTags();
                		if (passkeyMetaTags != null) {
                			while (strToken.hasMoreTokens()) {
                				String metaTag = strToken.nextToken();
                				// Every token is checked against every configured group, so one
                				// meta name can unlock several passkeys, and the havePasskey test
                				// keeps a passkey from being saved twice.
                				for(PasskeyMetaTags passkeyMetaTag : passkeyMetaTags) {
                					if(passkeyMetaTag.getMetaTags().contains(metaTag)) {
                						Passkey passkey = new Passkey();
                						passkey.setKey(passkeyMetaTag.getPasskey());
                						if (!PasskeysManager.getInstance().havePasskey(passkeyMetaTag.getPasskey())) {
	                						PasskeysManager.getInstance().savePasskey(passkey);
	                	                } 
                					} 
                				}
                			}
                		}
	            } 

	        }
			
            /**
             * Receives the content of the page's DisableNativeScrolling meta tag; only "true", in
             * any letter case, changes anything.
             */
            @JavascriptInterface
            public void processDisableNativeScrolling(String html) {

            	if (html != null && html.length() > 0 && !html.equalsIgnoreCase("undefined")) {
            		if (html.equalsIgnoreCase("true"))
            			contentView.setOnTouchListener(new View.OnTouchListener() {
            				@Override
            			    public boolean onTouch(View v, MotionEvent event) {
            			        // Returning true for ACTION_MOVE consumes drags so the web view
            			        // does not scroll, while down and up events still reach it as
            			        // taps; no code in this activity removes the listener once it is
            			        // set.
            			        return (event.getAction() == MotionEvent.ACTION_MOVE);
            			    }
            			});
            	} 

            }
        }	
		
		// The name HTMLOUT must match the object used in the javascript: URLs of onPageFinished.
		contentView.addJavascriptInterface(new JsObject(this), "HTMLOUT");
		// Page console output is written to the log at info level; returning true marks each
		// message as handled.
		contentView.setWebChromeClient(new WebChromeClient(){
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("EntryViewFragmentActivity WebChromeClient", cm.message());
                return true;
            }
        });
		
		contentView.setWebViewClient(new WebViewClient() {
			
			public void onLoadResource(WebView view, String urlLoaded) {
				if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
					contentView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				}
				
				String url = urlLoaded;
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}			
				
				super.onLoadResource(view, url);
			}
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				
				// When the network monitor reports offline, every request is answered from the
				// file Utils.cacheFileToLocalStorage returns; any failure there yields an empty
				// text/plain body. Online, super returns null and the web view fetches normally.
				// This callback runs off the UI thread.
				if (NetworkMonitor.getInstance().isOffline()) {				
					try {
						File file = Utils.cacheFileToLocalStorage(EntryViewFragmentActivity.this, url);
						FileInputStream fi = new FileInputStream(file);
						return new WebResourceResponse("*/*", "base64", fi);
					} catch (Exception e) {
						ByteArrayInputStream bi = new ByteArrayInputStream("".getBytes());
						return new WebResourceResponse("text/plain", "UTF-8", bi);
					} 
				} else {
					return super.shouldInterceptRequest(view, url);
				}
			}
			
			// Runs the two meta-tag scripts and the version script in that order, then marks the
			// page finished, pushes the current location and stops the loading indicator; an
			// exception from finishLoading is only logged.
			@Override
			public void onPageFinished(WebView view, String urlLoaded) {

				String url = urlLoaded;
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				
		    	// The script scans every meta element and returns the content of the first one
		    	// named DisableNativeScrolling, or undefined when there is none.
		    	view.loadUrl("javascript:HTMLOUT.processDisableNativeScrolling((function getDisableNativeScrolling(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++)" +
		    			 " { if(document.getElementsByTagName(\"meta\")[i].name == \"DisableNativeScrolling\"){ return document.getElementsByTagName(\"meta\")[i].content }}})());");			

				// The script concatenates each meta name followed by '~'; metas named description
				// and promo give "description~promo~", and an unnamed meta adds a bare '~' that
				// the tokenizer skips.
				view.loadUrl("javascript:HTMLOUT.processPasskeyMetaTags((function getMetaTags(){var metaTags = ''; for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++)" +
						 " { metaTags = metaTags + document.getElementsByTagName(\"meta\")[i].name + '~';} return metaTags;})());");
		    	
		    	//Add appVersion
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String appVersion = pInfo.versionName;
		    	// The version name is spliced into the script as a single-quoted string and
		    	// written into the element with id MVLAppVersionNumber; on a page without that
		    	// element the script fails inside the page and nothing is written.
		    	view.loadUrl("javascript:HTMLOUT.addAppVersion((function fillAppVersion(){ document.getElementById(\"MVLAppVersionNumber\").innerHTML='"+ appVersion +"'; })());");		    	
		    	
				// Set before updateLocation so that fixes arriving later through onLocationChanged
				// go straight to the page.
				isPageLoadFinished = true;
				updateLocation();
				super.onPageFinished(view, url);
				
				
				try {
					finishLoading();
				} catch(Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				Log.i(TAG, "HTTPERROR TOMANY " + cancelMsg.toString());
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}
			
			// This and onTooManyRedirects only log the deprecated callbacks and keep
			// WebViewClient's default handling.
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "HTTPERROR ERROR " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			// Starts the loading indicator, clears the finished flag and strips redirect prefixes
			// exactly as onLoadResource does before deciding how the page may proceed.
			@Override
			public void onPageStarted(WebView view, String urlStarted, Bitmap favicon) {
				try {
					startLoading();
				} catch(Exception e) {
					Log.d(TAG, e.getMessage());
				}
				
				isPageLoadFinished = false;					
				String url = urlStarted;
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}

				// dfmp protocol cannot be supported in android version
				if ((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed) {
					// A dfmp link cannot run here: the last rendered entry HTML (tempDetails,
					// empty for pages opened by URL) is loaded in its place and the not-available
					// alert is shown once, without calling super.
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);					
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewFragmentActivity.this);
					   
				    builder.setMessage(R.string.game_not_available)
				           .setCancelable(false)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(final DialogInterface dialog, int id) {			                   
				                    dialog.dismiss();
				               }
				           });

				    // Create the alert box
				    AlertDialog alert = builder.create();
				    alert.show();					
				} else {
					isGameAlertDisplayed = false;
					
					// Only non-dfmp starts reach this host check; a matching host leaves this
					// activity entirely, so return skips super.onPageStarted.
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					if (host != null) {
						for(final String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								finish();
								return;
							}							
						}
					}
					
										
					// if not twitter load twitter in mobile app's own user agent. 
					if (!url.startsWith("http://mobile.twitter.com") && !url.startsWith("https://mobile.twitter.com") ) {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}
					super.onPageStarted(view, url, favicon);
				}
			}
			
			// Any certificate error cancels that load without asking the user.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    handler.cancel();
			}
			
			// Returning true keeps the web view from loading the URL itself. Trace: "//bookmark"
			// saves a bookmark, tel: opens the dialer, "//dismiss" closes the activity, and all
			// three return true; a plain https page that doAction does not claim and that has no
			// media or PDF suffix ends with false, so the web view loads it.
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean result = true;
				
				// Matched with contains on the lowercased URL, so any URL holding "//bookmark"
				// anywhere triggers saveBookmark.
				if (url.toLowerCase().contains("//bookmark")) {
					saveBookmark();
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					view.reload();
				} else {
					// The mail app is started here, but the method carries on through the checks
					// below; the final assignment then returns true for mailto: URLs.
					if (url.startsWith("mailto:")){
			            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));  
			            startActivity(intent);
					}
					
					// Like the bookmark test, "//dismiss" is matched anywhere in the lowercased
					// URL.
					if (url.toLowerCase().contains("//dismiss")) {
						finish();
					} else {
						
						// Load Twitter pages directly in the web view.
						if (url.toLowerCase().contains("https://twitter.com") || url.toLowerCase().contains("https://mobile.twitter.com")) {
							// Twitter pages are loaded here whatever doAction decides below.
							view.loadUrl(url);
						}						
						
						// a page opened by URL has no content item, so its links go without a cid
						boolean handled = getBaseAppActivityHelper().doAction(null, contentItem == null ? null : contentItem.getContentHeader().getCid(), url);
						if (! handled) {		
							if (url.toLowerCase().contains("//redirect/")) {
								String directUrl = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language", Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent", App.getUserAgent());
								view.loadUrl(directUrl, headers);
							} else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
								String directUrl = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language", Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent", App.getUserAgent());
								view.loadUrl(directUrl, headers);
							} else {									
								Uri uri = Uri.parse(url);
								// A vnd.youtube link is handed to whichever app handles it; result
								// stays true so the web view does not try to load it.
								if (url.contains("vnd.youtube")){ // launch the YouTube app
								    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								    startActivity(intent);											
								}	
								else{									
									String fileName = uri.getLastPathSegment();
									if (fileName != null) {
										for(final String postfix : IGNORED_URLS) {
											if (fileName.endsWith(postfix)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);											
												return true;
											}
										}							
										for(final String postfix : DOCUMENT_URLS) {
											if (fileName.endsWith(postfix)) {
												openDocument(url, false);
												return true;
											}
										}									
									}									
									// a mailto: link went to the mail app above; the web view must not load it
									result = url.startsWith("mailto:");
								}
							}
						} else {
							Log.i(TAG, "shouldOverrideUrlLoading TRUE");
						}
					}
				}
				
				return result;
			}
		});
		
		// App event logging is only started when a Facebook app id is configured in the static
		// field.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		
		final String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);
		if (entryId != null) {
			// Leaves the current page in place when the same entry is requested again and its
			// header disables refresh.
			if (entryId.equals(currentEntryId) && contentItem.getContentHeader().isDisableAppRefresh()) {
				return;
			}
			currentEntryId = entryId;
			// Without a session the entry cannot be fetched; returning here also skips the button,
			// share popup and header setup below.
			String sid = getSessionId(false);
			if (sid == null) {
				return;
			}
		
			getApplicationConfiguration();
		
			try {
				// The fetch reports through a callback; it stores the entry, then switches to the
				// UI thread to hide the action bar when the header asks and to render the entry
				// through initData.
				BaseAppHelper.getResourceManager().getContentItem(sid, entryId, new XmlResourceLoadedCallback<ContentItem>() {

					@Override
					public void xmlResourceLoaded(ContentItem resource) {
						contentItem = resource;
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (contentItem != null && contentItem.getContentHeader().isHideNavBar()) {
									getSupportActionBar().hide();
								}
								
								initData();
							}
						});
					}
			   	 });
			} catch(Exception e) {
				// A failed request is logged and reported through Utils.sendExceptionToDeveloper,
				// and the loading indicator is stopped, leaving the page blank.
				Log.e(TAG, "BaseAppHelper.getResourceManager() ", e);
				Utils.sendExceptionToDeveloper(EntryViewFragmentActivity.this, e);
				finishLoading();
			}
		} else {
			// Pages opened by URL never get a content item, so the bookmark, rate and share
			// handlers find contentItem null and do nothing.
			String url = getIntent().getStringExtra(ENTRY_URL);
			if (url != null) {
				Map<String, String> headers = new HashMap<String, String>();
				
				headers.put("Accept-Language", Locale.getDefault().getLanguage());
	            headers.put("x-bally-useragent", App.getUserAgent());
	            
				contentView.loadUrl(url, headers);
			}
		}

		// All four toolbar buttons share this activity's onClick, which dispatches on the view id.
		findViewById(R.id.rateButton).setOnClickListener(this);		
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		
		// The popup is built once and reused; the last constructor argument makes it focusable,
		// and initData later toggles its email, Twitter and Facebook rows.
		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setOutsideTouchable(true);
		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);
			
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		customHeaderView = (LinearLayout) inflator.inflate(R.layout.inner_action_bar, null);
		// A tap anywhere on the custom header acts as the back key, which onBackPressed may turn
		// into a return to the tabs screen.
		customHeaderView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		// FragmentTabsPager.itemPosition picks the tab whose title is shown, and -1 blanks both
		// lines; any exception, such as an out-of-range tab or category index, blanks them as
		// well.
		int iPosition = FragmentTabsPager.itemPosition;		
		try {
			if(iPosition != -1) {
				CharSequence tName = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText(tName);		
				int darkGray = Utils.getColorValue("#585858");
				if (useDarkAssets) {
					((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item_gray));
					((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(darkGray);
				} else {
					((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item));
					((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(Color.WHITE);
				}
				
				TabConfiguration tabConfiguration = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);
				CharSequence catgName = tabConfiguration.getCategories().get(FragmentTabsPager.categoryPosition).getTitle();
				
				TextView subHeader = (TextView) customHeaderView.findViewById(R.id.entryCatgName);
				// A category titled like its tab is hidden: tab "News" with category "News" shows
				// one line, while category "Sport" appears as a second line.
				if(catgName.equals(tName)) {
					subHeader.setVisibility(View.GONE);
				} else {
					subHeader.setText(catgName);
					if (useDarkAssets) {
						subHeader.setTextColor(darkGray);
					} else {
						subHeader.setTextColor(Color.WHITE);
					}
				}
			} else {
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");		
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
			}
		} catch (Exception e) {
			((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");		
			((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
		}
		// DISPLAY_SHOW_CUSTOM replaces all other display options, so the bar shows only the custom
		// header, without title or home icon.
		getSupportActionBar().setCustomView(customHeaderView);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		if (applicationConfiguration != null) {
			getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		}

	}
	
	/**
	 * Builds the base UI, paints the bottom action bar and informs AppRater of a content view; any
	 * exception is logged so the activity still opens.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			AppRater.viewContent(this, applicationConfiguration);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}
	
	/**
	 * onPause and onStop both pause the web view's own processing, and onResume restarts it.
	 */
	@Override
	protected void onPause(){
		contentView.onPause();
		super.onPause();
	}
	
	@Override 
	protected void onStop(){
		contentView.onPause();
		super.onStop();		
	}

	/**
	 * Stops location updates, blanks the web view with empty data, hands the layout root
	 * relLayout1 to unbindDrawables and then asks for a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		// Add user agent for this current user agent for browser app, it is like user agent...		
	    String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();		
	    contentView.getSettings().setUserAgentString(correctAgentString);
	    
        if (contentView != null) {
            contentView.loadData("", "text/html", "utf-8");
        }
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}
	
	/**
	 * Calls the page's locationUpdateFunction only when HTML location is on and a fix exists; a
	 * fix at 51.5, -0.12 with altitude 35.0 and accuracy 8.0 yields
	 * "javascript:locationUpdateFunction(51.5,-0.12,35.0,8.0,8.0,10000)". Accuracy fills two
	 * arguments and the age is always 10000 ms, not the fix's real age.
	 */
	private void updateLocation() {
		if (isActiveHtmlLocation && lastKnownLocation != null) {
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();
			float accuracy = lastKnownLocation.getAccuracy();
			double altitude = lastKnownLocation.getAltitude();
			long age = 10 * 1000L;
			
			contentView.loadUrl("javascript:locationUpdateFunction(" + latitude + "," + longitude + "," + altitude + "," + accuracy + "," + accuracy + "," + age + ")");
		}
	}
	
	/**
	 * Renders contentItem by its data type and then sets up the bottom toolbar and share popup;
	 * with no content it shows the empty view instead.
	 */
	private void initData() {
		WebView webView = (WebView) findViewById(R.id.contentWebView);
		if (webView != null) {
			webView.clearCache(true);
			webView.destroyDrawingCache();
		} 
		
		// A missing entry goes to replaceWebView, which calls back into initData once more and
		// then stops.
		if (contentItem == null) {
			replaceWebView(webView);
		} else {
			firstTrial = false;
			String detail = contentItem.getContentDetail();
	        
			switch (contentItem.getContentHeader().getContentDataType()) {
			case "Document":
				// For documents the detail is the document's URL, opened outside through
				// openDocument.
				openDocument(detail, true);
				break;
				
			case "Image":
				// For images the detail is the image URL, loaded directly with the same headers as
				// other direct loads.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", Locale.getDefault().getLanguage());
				headers.put("x-bally-useragent", App.getUserAgent());
				webView.loadUrl(detail, headers);
				break;

			default:
				// Other types carry HTML. The page's own viewport meta tag is cut out, but only
				// when found past index 0, so one at the very start is kept: "<head><meta
				// name=\"viewport\" content=\"width=320\"/></head>" becomes "<head></head>".
				int mvInd = detail.indexOf("<meta name=\"viewport\"");
				if (mvInd > 0) {
					// the tag ends at its ">", whether or not it is self-closed
					int endInd = detail.indexOf(">", mvInd);
					detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
				}
				
				try {
					// Scrollbar fading is turned on by reflection; if the method cannot be found
					// or called, the page simply keeps the default.
					Method setScrollbarFadingEnabledMethod = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
					setScrollbarFadingEnabledMethod.invoke(webView, true);
				} catch (Exception e) {
					// Do nothing.
				}	
				
				if (webView != null) {
					// WorkAround fix for http:// missing hyperlinks problem
					// missing www. means its missing http:// as well
					detail = detail.replaceAll("\\'www.", "\\'http://www.");			        	

					// Entity-escaped markup such as &lt;b&gt; is turned back into real tags so the
					// page renders it instead of showing the text; &amp; is not touched.
					detail = detail.replaceAll("&lt;", "<");
					detail = detail.replaceAll("&gt;", ">");
					detail = detail.replaceAll("&quot;", "\"");			
					
					webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setMapTrackballToArrowKeys(false);
								
					// Outside API 16 to 18 the HTML loads with a null base URL, which the web view
					// treats as about:blank.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
						// In order to fix the problem with broken image links, need to pass base url. And also javascript methods load correctly with this base url on Android versions 4.1, 4.2 and 4.3.
						webView.loadDataWithBaseURL("http://mobileapp.example/",detail, "text/html", "UTF-8", null);
					}
					else {
						webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
					}
					
					// The loading indicator is stopped as soon as loading begins; onPageFinished
					// stops it again when the page is done.
					finishLoading();
					// Zoom and the built-in zoom controls follow the header's isForZoom flag for
					// each entry.
					if (contentItem.getContentHeader().isForZoom()) {
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);			
					} else {
						webView.getSettings().setSupportZoom(false);
						webView.getSettings().setBuiltInZoomControls(false);
					}
				}
				
				// Kept for the dfmp fallback in onPageStarted and for the email share.
				tempDetails = detail;
				final ContentToolBar contentToolBar = getApplicationConfiguration().getContentToolBar();
				
				boolean isForTellAFriend = contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter();
				
				boolean showContentToolBar = true;
					
				// With none of the bookmark, rating or share flags, the bottom bar is hidden and
				// the web view is stretched to fill the RelativeLayout.
				if (! (contentItem.getContentHeader().isForBookmark() || contentItem.getContentHeader().isForRating() || isForTellAFriend)) {
					showContentToolBar = false;
					findViewById(R.id.actionsContainer).setVisibility(View.GONE);
					ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					webView.setLayoutParams(params);
				} 

				// Without a configured ContentToolBar the bar uses the built-in buttons, each
				// shown according to its header flag.
				if (contentToolBar == null && showContentToolBar) {
					LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
					if (actionsContainer != null) {
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setPadding(Utils.dpToScaledPixels(this, 10), 0, 0, 0);
						actionsContainer.setBackground(getBottomNavigationBarDrawable(getApplicationConfiguration()));
					}
					
					if (contentItem.getContentHeader().isForBookmark()) {
						// Exactly one bookmark button is visible: add when the cid is not
						// bookmarked, remove when it is.
						boolean isBookmarked = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());
						if (findViewById(R.id.setBookmarkButton) != null) {
							findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);
						} 
						if (findViewById(R.id.removeBookmarkButton) != null) {
							findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
						}
					} else {
						findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
						findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
					}
					findViewById(R.id.setBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), 
							Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
					findViewById(R.id.removeBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), 
							Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
					
					findViewById(R.id.rateButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), 
							Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
					findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ?  View.VISIBLE : View.GONE);
					
					isForTellAFriend = contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter();
					findViewById(R.id.shareButton).setVisibility(isForTellAFriend ? View.VISIBLE : View.GONE);
					findViewById(R.id.shareButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), 
							Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
					sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ?  View.VISIBLE : View.GONE);
					sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ?  View.VISIBLE : View.GONE);
					sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ?  View.VISIBLE : View.GONE);
					
					// Popup rows also depend on configuration: an empty sharing link URL hides
					// both Facebook and Twitter even if the header allows them, an empty consumer
					// key hides Twitter, and an empty app id hides Facebook.
					if (getApplicationConfiguration().getSharingLinkServiceURL().equals("")) {
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
					}
					
					if (getApplicationConfiguration().getTwitterConsumerKey().equals("")) {
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
					}
					
					if (getApplicationConfiguration().getFacebookAppId().equals("")) {
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
					}
					
					if (! (contentItem.getContentHeader().isForBookmark() || contentItem.getContentHeader().isForRating() || isForTellAFriend)) {
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						webView.setLayoutParams(params);
					}
				} 
				
				// With a configured toolbar the bar is painted with its opacity and filled with
				// the configured buttons.
				if (contentToolBar != null && showContentToolBar) {
					LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
					
					actionsContainer.setVisibility(View.VISIBLE);
					actionsContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), contentToolBar.getOpacity()));

					// An inline rating bar replaces the rate button, with a 20 px spacer after it.
					if (contentToolBar.isRateControl()) {
						findViewById(R.id.rateButton).setVisibility(View.GONE);
						findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
						LinearLayout spacer = new LinearLayout(this);
						spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
						actionsContainer.addView(spacer);
					}
					
					if (contentToolBar.getButtonList() != null) {
						for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {
							ContentToolBar.ToolbarButton button = contentToolBar.getButtonList().get(i);
							
							String imgSrc = button.getImg();
							
							// Each configured button gets an ImageView with the id of the matching
							// built-in control, so onClick handles it the same way; a type with no
							// match keeps no id and falls to super.onClick.
							final ImageView iv = new ImageView(this);
							iv.setOnClickListener(this);
							if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
								iv.setId(R.id.toFacebook);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
								findViewById(R.id.rateButton).setVisibility(View.GONE);
								findViewById(R.id.rateBarInline).setVisibility(View.GONE);
								iv.setId(R.id.rateButton);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
								iv.setId(R.id.toTwitter);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
								iv.setId(R.id.toEmail);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK)) {
								
									// For bookmark buttons no image is drawn (imgSrc becomes
									// null); the built-in add and remove buttons are toggled to
									// the current bookmark state instead.
									if (contentItem.getContentHeader().isForBookmark()) {
										imgSrc = null;
										if(BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid())) {
											ImageView setBookmarkButton = (ImageView) findViewById(R.id.setBookmarkButton);
											setBookmarkButton.setVisibility(View.GONE);
											
											ImageView removeBookmarkButton = (ImageView) findViewById(R.id.removeBookmarkButton);
											removeBookmarkButton.setVisibility(View.VISIBLE);
										} else {
											ImageView setBookmarkButton = (ImageView) findViewById(R.id.setBookmarkButton);
											setBookmarkButton.setVisibility(View.VISIBLE);
											
											ImageView removeBookmarkButton = (ImageView) findViewById(R.id.removeBookmarkButton);
											removeBookmarkButton.setVisibility(View.GONE);
										}									
								}
							} 
							
							if (imgSrc != null) {								
								// The image is requested at 48 by 48; fastAction sizes the view at
								// 1.5 times the drawable's intrinsic size, so a 48 by 48 drawable
								// gives a 72 by 72 view, and action routes the same work through
								// runOnUiThread.
								Utils.setDrawable(imgSrc, 48, 48, new Utils.Action() {
									
								@Override
								public void fastAction(Drawable d) {
									iv.setImageDrawable(d);
									iv.setLayoutParams(new LinearLayout.LayoutParams(d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2));
								}
								
								@Override
								public void  action(final Drawable d) {
									Utils.disableThreadPolicy();
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											fastAction(d);
										}
									});
								}
							});
							
							// The view is only added when the toolbar has menus and the button is
							// a share type allowed by the header; otherwise it is built but never
							// shown. Each added button is followed by a 20 px wide, 1 px tall
							// spacer.
							if (contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0 && ((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook())
									|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter()) || (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend()))) { 
								actionsContainer.addView(iv);
								LinearLayout spacer = new LinearLayout(this);
								spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
								actionsContainer.addView(spacer);
								}
							}
						}
					}
				}
				
				// When menus are configured, the share button follows the header's share flags and
				// each popup row follows the flag for its button type across all menus.
				if (contentToolBar != null && contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0) {
					findViewById(R.id.shareButton).setVisibility(isForTellAFriend ? View.VISIBLE : View.GONE);
					
					for (int k = 0; k < contentToolBar.getMenuList().size(); k++) {
						final ContentToolBar.ToolbarMenu menu = contentToolBar.getMenuList().get(k);

						for (int m = 0; m < menu.getButtonList().size(); m++) {
							final ContentToolBar.ToolbarButton menuButton = menu.getButtonList().get(m);
							
							if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
								sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ?  View.VISIBLE : View.GONE);
							} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
								sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ?  View.VISIBLE : View.GONE);
							} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
								sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ?  View.VISIBLE : View.GONE);
							}
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Hides the web view and bar, shows the empty view styled from the table-cell colors and
	 * primary font, and keeps the default text size when the configured size is 0.
	 */
	private void replaceWebView(WebView webView) {
		webView.setVisibility(View.GONE);
		findViewById(R.id.actionsContainer).setVisibility(View.GONE);
		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		
		// When no configuration is available the call with true is used to obtain one.
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration == null) {
			applicationConfiguration = getApplicationConfiguration(true);
		}
		
		emptyView.setBackgroundColor(Utils.getColorValue(applicationConfiguration.getTableCellColor()));
		emptyView.setTextColor(Utils.getColorValue(applicationConfiguration.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(EntryViewFragmentActivity.this, applicationConfiguration.getTableCellPrimaryFontName());
		if (tf != null) {
			emptyView.setTypeface(tf);
		}
		if (applicationConfiguration.getTableCellPrimaryFontPoints() != 0) {
			emptyView.setTextSize((float) applicationConfiguration.getTableCellPrimaryFontPoints());
		}
		
		finishLoading();
		// contentItem is not fetched again, so the retry repeats the same check; the second pass
		// finds firstTrial set and stops, giving at most two passes.
		if (! firstTrial) {
			// retry loading the entry once
			firstTrial = true;
			initData();
		}
	}

	/**
	 * Only URLs containing ".pdf", in any letter case, are opened, through ACTION_VIEW with
	 * FLAG_ACTIVITY_CLEAR_TOP; any other value does nothing.
	 */
	@SuppressLint("InlinedApi")
	private void openDocument(String details, boolean removePreviousFromStack) {
		if (details.toLowerCase().contains(".pdf")) {
			Uri uriUrl = Uri.parse(details);
			Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Turns each <object> block into a link to dfmp + R.string.dfmp_postfix + "://EmbeddedVideo/"
	 * followed by the movie parameter, which is the dfmp scheme that onPageStarted catches. The
	 * link wraps a table that uses the preview (or the bundled poster) as background and the
	 * object's width and height.
	 */
	public static String handleVideoTags(Context context, String details) {
		String detail = details;
		String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";

		// Each pass rewrites the first remaining <object>...</object> block, so the loop ends when
		// no <object is left in the text.
		while (detail.contains("<object")) {
			int objInd = detail.indexOf("<object");
			int objEnd = detail.indexOf("</object>", objInd) + "</object>".length();

			String url = getParamValue(detail, "movie", objInd);
			if (url == null) {
				break;
			}

			String preview = getParamValue(detail, "preview", objInd);
			if (preview == null) {
				preview = "file:///android_asset/default_video_poster.png";
			}

			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			if (preview == null) {
				sb.append("<a href=\"").append(videoPrefix).append(url).append("\"><img src=\"").append("file:///android_asset/default_video_poster.png").append("\" /></a>");
			} else {
				sb.append("<a href=\"").append(videoPrefix).append(url);
				sb.append("\"><table background=\"").append(preview);

				String w = getAttribute(detail, "width", objInd);
				String h = getAttribute(detail, "height", objInd);
				sb.append("\" width=").append(w).append(" height=").append(h).append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
			}
			sb.append(detail.substring(objEnd));

			detail = sb.toString();
		}
		
		return detail;
	}
	
	/**
	 * Returns the text between the param's value=" and the next "> after it; from <param
	 * name="movie" value="v.mp4"> the key movie gives v.mp4. The search starts at indexToStart.
	 */
	private static String getParamValue(String details, String key, int indexToStart) {
		String embSrcHeader = "<param name=\"" + key + "\" value=\"";
		int embSrc = details.indexOf(embSrcHeader, indexToStart) + embSrcHeader.length();
		if (embSrc < 0) {
			return null;
		}
		int embSrcEnd = details.indexOf("\">", embSrc);
		return details.substring(embSrc, embSrcEnd);
	}
	
	/**
	 * Returns the text from just after key=" through the next quote, keeping that quote:
	 * width="320" gives 320" with the closing quote attached, which the caller writes straight
	 * into the table tag.
	 */
	private static String getAttribute(String detail, String key, int indexToStart) {
		String embSrcHeader = key + "=\"";
		int embSrc = detail.indexOf(embSrcHeader, indexToStart) + embSrcHeader.length();
		if (embSrc < 0) {
			return null;
		}
		int embSrcEnd = detail.indexOf("\"", embSrc) + "\"".length();
		return detail.substring(embSrc, embSrcEnd);
	}
		
	@Override
	public void onClick(View v) {
		// null until the content has loaded, and on a page opened by URL: the buttons that need it do nothing then
		final ContentHeader contentItemHeader = contentItem == null ? null : contentItem.getContentHeader();
		
		// The rate dialog cannot be cancelled with the back key; it closes only through Rate or
		// Cancel.
		if (v.getId() == R.id.rateButton) {	
			rateDialog = new Dialog(EntryViewFragmentActivity.this, R.style.cust_rate_dialog);
		    rateDialog.setContentView(R.layout.rating_layout);
		    rateDialog.setTitle(R.string.rateThis);
		    rateDialog.setCancelable(false);			
			
			final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);
			
			// A star click records its value and stops the animation; star one is not redrawn
			// here, so it keeps the look the animation gave it.
			startRateOne.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
				    startRateTwo.setImageResource (R.drawable.empty_star);
				    startRateThree.setImageResource (R.drawable.empty_star);
				    startRateFour.setImageResource (R.drawable.empty_star);				
				    startRateFive.setImageResource (R.drawable.empty_star);
				    rateValue  = 1;
				    isAnimationRunning = false;
				}
			});
			
			startRateTwo.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
				    startRateTwo.setImageResource (R.drawable.highlight_star);
				    startRateThree.setImageResource (R.drawable.empty_star);
				    startRateFour.setImageResource (R.drawable.empty_star);				
				    startRateFive.setImageResource (R.drawable.empty_star);
				    rateValue  = 2;
				    isAnimationRunning = false;
				}
			});
			
			startRateThree.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
				    startRateTwo.setImageResource (R.drawable.highlight_star);
				    startRateThree.setImageResource (R.drawable.highlight_star);
				    startRateFour.setImageResource (R.drawable.empty_star);				
				    startRateFive.setImageResource (R.drawable.empty_star);
				    rateValue  = 3;
				    isAnimationRunning = false;
				}
			});
			
			startRateFour.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
				    startRateTwo.setImageResource (R.drawable.highlight_star);
				    startRateThree.setImageResource (R.drawable.highlight_star);
				    startRateFour.setImageResource (R.drawable.highlight_star);				
				    startRateFive.setImageResource (R.drawable.empty_star);
				    rateValue  = 4;
				    isAnimationRunning = false;
				}
			});
			
			startRateFive.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
				    startRateTwo.setImageResource (R.drawable.highlight_star);
				    startRateThree.setImageResource (R.drawable.highlight_star);
				    startRateFour.setImageResource (R.drawable.highlight_star);				
				    startRateFive.setImageResource (R.drawable.highlight_star);
				    startRateFive.setImageResource (R.drawable.highlight_star);
				    rateValue  = 5;
				    isAnimationRunning = false;
				}
			});
		    
		    Button button = (Button) rateDialog.findViewById(R.id.RateBtn);
		    // The rating is sent off the UI thread with the current session and the intent's entry
		    // id; without an entry id nothing is sent but the dialog is still dismissed.
		    button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
					new Thread() {
						public void run() {
							try {
								if (contentId != null && ! contentId.equals("")) {
									BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					}.start();
				}
			});
		    
		    Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
		    cancelBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					rateDialog.dismiss();
				}
			});
		    
		    isAnimationRunning = true;
		    rateDialog.show();

		    // The runnable steps every 300 ms on the UI thread: counter starts at -4, so the first
		    // four ticks (-3 to 0) change nothing, ticks 1 to 5 light one more star each, 6 to 10
		    // hold all five, and 11 resets to 0, so each later cycle lasts 11 ticks, 3.3 s.
		    final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				int counter = -4;
				public void run() {
					if (isAnimationRunning) {
						counter++;

						if (counter == 1) {
							startRateOne.setImageResource (R.drawable.highlight_star);
							startRateTwo.setImageResource (R.drawable.empty_star);
							startRateThree.setImageResource (R.drawable.empty_star);
							startRateFour.setImageResource (R.drawable.empty_star);
							startRateFive.setImageResource (R.drawable.empty_star);
						} else if (counter == 2) {
							startRateOne.setImageResource (R.drawable.highlight_star);
							startRateTwo.setImageResource (R.drawable.highlight_star);
							startRateThree.setImageResource (R.drawable.empty_star);
							startRateFour.setImageResource (R.drawable.empty_star);
							startRateFive.setImageResource (R.drawable.empty_star);
						}

						else if (counter == 3){
							startRateOne.setImageResource (R.drawable.highlight_star);
							startRateTwo.setImageResource (R.drawable.highlight_star);
							startRateThree.setImageResource (R.drawable.highlight_star);
							startRateFour.setImageResource (R.drawable.empty_star);
							startRateFive.setImageResource (R.drawable.empty_star);
						}

						else if (counter == 4){
							startRateOne.setImageResource (R.drawable.highlight_star);
							startRateTwo.setImageResource (R.drawable.highlight_star);
							startRateThree.setImageResource (R.drawable.highlight_star);
							startRateFour.setImageResource (R.drawable.highlight_star);
							startRateFive.setImageResource (R.drawable.empty_star);
						}

						else if (counter == 5){
							startRateOne.setImageResource (R.drawable.highlight_star);
							startRateTwo.setImageResource (R.drawable.highlight_star);
							startRateThree.setImageResource (R.drawable.highlight_star);
							startRateFour.setImageResource (R.drawable.highlight_star);
							startRateFive.setImageResource (R.drawable.highlight_star);
						}

						else if (counter == 11){
							counter = 0; 
						}				
					}
				}
			};

			if (rateDialog.isShowing()) {
				// The timer thread only posts the runnable to the UI-thread handler; its first run
				// is immediate because the delay is 0.
				final Timer swipe = new Timer();
				swipe.schedule(new TimerTask() {
					@Override
					public void run() {
						// one step of the stars each 300 ms, until a star is picked or the dialog closes
						if (isAnimationRunning && rateDialog.isShowing()) {
							// Each tick posts one animation step.
							handler.post(runnable);
						} else {
							swipe.cancel();
						}
					}

				}, 0, 300);
			} 	
		} else if (v.getId() == R.id.rateBarInline) {
			// The inline bar's rating is cut to an int, so 3.5 stars are sent as 3, on a
			// background thread like the dialog rating.
			int rating = (int) ((RatingBar) v.findViewById(R.id.rateBarInline)).getRating();
			final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
			new Thread() {
				public void run() {
					try {
						if (contentId != null && ! contentId.equals("")) {
							BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rating);
						}								
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}
			}.start();
		} else if (v.getId() == R.id.shareButton) {
			View view = sharePopup.getContentView();
			view.measure(0, 0);
			// The popup's right edge lines up with the button's and it sits above it: for a 100 by
			// 50 button and a 200 by 150 popup the offset is (-100, -200).
			sharePopup.showAsDropDown(v, (v.getWidth() - view.getMeasuredWidth()), -v.getHeight() - view.getMeasuredHeight());
		} else if (v.getId() == R.id.toEmail && contentItemHeader != null) {
			sharePopup.dismiss();		
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItemHeader.getTitle());
			// When the HTML carries the location script, everything up to the first ';' is
			// dropped; Html.fromHtml then turns what is left into styled text, so the mail body
			// has no tags.
			String newTempDetails = tempDetails;
			if (newTempDetails.contains("locationUpdateFunction")) {
				newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			}			
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + 
									getString(R.string.shareTextPostfix) + "\n\n" +	
									Html.fromHtml(newTempDetails));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
								
		} else if (v.getId() == R.id.toTwitter && contentItemHeader != null) {
			sharePopup.dismiss();
			Intent twitterIntent = new Intent(this, PostToTwitterActivity.class);
			// The share link is the sharing service URL with the cid appended; if shortening
			// throws, the long link is kept.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			try {
				shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
			} catch (Exception ex) {
			}
            twitterIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
            startActivity(twitterIntent);
		} else if (v.getId() == R.id.toFacebook && contentItemHeader != null) {
			sharePopup.dismiss();
			Intent facebookIntent = new Intent(this, PostToFacebookActivity.class);
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			facebookIntent.putExtra("body",
					contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(facebookIntent);
		}  else if (v.getId() == R.id.setBookmarkButton && contentItemHeader != null) {
			
			// Saving an existing bookmark only shows a toast, so a cid is never stored twice from
			// here.
			if(BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid())) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			} else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance().saveBookmark(bookmark);
				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
				
				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.removeBookmarkButton && contentItemHeader != null) {
			// Removing swaps the buttons back so the add button is visible again.
			BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());
			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		}  else {
			super.onClick(v);
		}
	}
	
	@Override
	public void onBackPressed() {
		// An intent left by FragmentTabsPager is used once: it is started, cleared and this
		// activity finishes; otherwise normal back handling applies.
		if(FragmentTabsPager.currentIntent != null) {
			startActivity(FragmentTabsPager.currentIntent);
			FragmentTabsPager.currentIntent = null;
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Adds three always-shown action items with empty titles, identified only by icon: a bookmark
	 * toggle, rate, and a share submenu with three targets.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (contentItem != null) {
			contentItemHeader = contentItem.getContentHeader();
			isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
		}
		
		// add bookmarks button
		SubMenu subMenu2 = menu.addSubMenu("");
		// Kept in a field so the bookmark item can be reached after the menu is built.
		subMenu2Item = subMenu2.getItem();		
		if (useDarkAssets) {
			subMenu2Item.setIcon(R.drawable.ic_add_bookmark_gray);
		} else {
			subMenu2Item.setIcon(R.drawable.ic_add_bookmark);		
		}
		subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Rereads the bookmark state before each toggle, adds or removes accordingly and flips the
		// cached flag; returning false lets normal menu handling go on.
		subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				contentItemHeader = contentItem == null ? null : contentItem.getContentHeader();
				if (contentItemHeader != null) {
					isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
						
					if(isBookmarkAdded) {
						BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());
						Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkRemoved, Toast.LENGTH_SHORT).show();
					} else {
						Bookmark bookmark = new Bookmark();
						bookmark.setId(contentItemHeader.getCid());
						bookmark.setTitle(contentItemHeader.getTitle());
						bookmark.setSummary(contentItemHeader.getSummary());
						BookmarkManager.getInstance().saveBookmark(bookmark);

						View v = findViewById(R.id.setBookmarkButton);
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						
						v = findViewById(R.id.removeBookmarkButton);
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						
						Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();						
					}
					
					isBookmarkAdded = !isBookmarkAdded;
				}
				
				return false;				
			}
		});	

		// add rate to the menu
		SubMenu subMenu3 = menu.addSubMenu("");		
		MenuItem subMenu3Item = subMenu3.getItem();
		if (useDarkAssets) {
			subMenu3Item.setIcon(R.drawable.ic_rate_star_gray);
		} else {
			subMenu3Item.setIcon(R.drawable.ic_rate_star);
		}
		subMenu3Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenu3Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Builds the same rating dialog as onClick's rate branch, but only wires it when
				// every star view is found and only sets handlers on buttons that exist.
				rateDialog = new Dialog(EntryViewFragmentActivity.this, R.style.cust_rate_dialog);
			    rateDialog.setContentView(R.layout.rating_layout);
			    rateDialog.setTitle(R.string.rateThis);
			    rateDialog.setCancelable(false);	
			    
				final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
				final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
				final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
				final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
				final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);
				
				if (startRateOne != null && startRateTwo != null && 
							startRateThree != null && startRateFour != null && startRateFive != null) {
					startRateOne.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
						    startRateTwo.setImageResource (R.drawable.empty_star);
						    startRateThree.setImageResource (R.drawable.empty_star);
						    startRateFour.setImageResource (R.drawable.empty_star);				
						    startRateFive.setImageResource (R.drawable.empty_star);
						    rateValue  = 1;
						    isAnimationRunning = false;
						}
					});
					
					startRateTwo.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
						    startRateTwo.setImageResource (R.drawable.highlight_star);
						    startRateThree.setImageResource (R.drawable.empty_star);
						    startRateFour.setImageResource (R.drawable.empty_star);				
						    startRateFive.setImageResource (R.drawable.empty_star);
						    rateValue  = 2;
						    isAnimationRunning = false;
						}
					});
					
					startRateThree.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
						    startRateTwo.setImageResource (R.drawable.highlight_star);
						    startRateThree.setImageResource (R.drawable.highlight_star);
						    startRateFour.setImageResource (R.drawable.empty_star);				
						    startRateFive.setImageResource (R.drawable.empty_star);
						    rateValue  = 3;
						    isAnimationRunning = false;
						}
					});
					
					startRateFour.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
						    startRateTwo.setImageResource (R.drawable.highlight_star);
						    startRateThree.setImageResource (R.drawable.highlight_star);
						    startRateFour.setImageResource (R.drawable.highlight_star);				
						    startRateFive.setImageResource (R.drawable.empty_star);
						    rateValue  = 4;
						    isAnimationRunning = false;
						}
					});
					
					startRateFive.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
						    startRateTwo.setImageResource (R.drawable.highlight_star);
						    startRateThree.setImageResource (R.drawable.highlight_star);
						    startRateFour.setImageResource (R.drawable.highlight_star);				
						    startRateFive.setImageResource (R.drawable.highlight_star);
						    rateValue  = 5;
						    isAnimationRunning = false;
						}
					});
					
					Button button = (Button) rateDialog.findViewById(R.id.RateBtn);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
								new Thread() {
									public void run() {
										try {
											if (contentId != null && ! contentId.equals("")) {
												BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
											}
											rateDialog.dismiss();
										} catch (Exception e) {
											Log.e("bug", "unable to rate", e);
										}
									}
								}.start();
							}
						});	
					}
						
					Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
					if (cancelBtn != null) {
						cancelBtn.setOnClickListener(new View.OnClickListener() {			
							@Override
							public void onClick(View v) {
								rateDialog.dismiss();
							}
						});
					}
					
				    isAnimationRunning = true;
				    rateDialog.show();

				    final Handler handler = new Handler();
					// Same 300 ms animation as in onClick: four idle ticks, five filling steps,
					// five full ticks, then a reset to 0 at tick 11.
					final Runnable runnable = new Runnable() {
						int counter = -4;
						public void run() {
							if (!isAnimationRunning) {
								return;
							}
							counter++;
							if (counter == 1) {
								startRateOne.setImageResource (R.drawable.highlight_star);
								startRateTwo.setImageResource (R.drawable.empty_star);
								startRateThree.setImageResource (R.drawable.empty_star);
								startRateFour.setImageResource (R.drawable.empty_star);
								startRateFive.setImageResource (R.drawable.empty_star);
							} else if (counter == 2) {
								startRateOne.setImageResource (R.drawable.highlight_star);
								startRateTwo.setImageResource (R.drawable.highlight_star);
								startRateThree.setImageResource (R.drawable.empty_star);
								startRateFour.setImageResource (R.drawable.empty_star);
								startRateFive.setImageResource (R.drawable.empty_star);
							}

							else if (counter == 3){
								startRateOne.setImageResource (R.drawable.highlight_star);
								startRateTwo.setImageResource (R.drawable.highlight_star);
								startRateThree.setImageResource (R.drawable.highlight_star);
								startRateFour.setImageResource (R.drawable.empty_star);
								startRateFive.setImageResource (R.drawable.empty_star);
							}

							else if (counter == 4){
								startRateOne.setImageResource (R.drawable.highlight_star);
								startRateTwo.setImageResource (R.drawable.highlight_star);
								startRateThree.setImageResource (R.drawable.highlight_star);
								startRateFour.setImageResource (R.drawable.highlight_star);
								startRateFive.setImageResource (R.drawable.empty_star);
							}

							else if (counter == 5){
								startRateOne.setImageResource (R.drawable.highlight_star);
								startRateTwo.setImageResource (R.drawable.highlight_star);
								startRateThree.setImageResource (R.drawable.highlight_star);
								startRateFour.setImageResource (R.drawable.highlight_star);
								startRateFive.setImageResource (R.drawable.highlight_star);
							}

							else if (counter == 11){
								counter = 0; 
							}
						}
					};

					if (rateDialog.isShowing()) {
						final Timer swipe = new Timer();
						swipe.schedule(new TimerTask() {
							@Override
							public void run() {
								// one step of the stars each 300 ms, until a star is picked or the dialog closes
								if (isAnimationRunning && rateDialog.isShowing()) {
									handler.post(runnable);
								} else {
									swipe.cancel();
								}
							}

						}, 0, 300);
					} 	
				}
				
				return false;
			}
		});		
		
		// Add share button
		SubMenu subMenu1 = menu.addSubMenu("");
		
		// Each share entry needs a loaded contentItem and does nothing on pages opened by URL.
		MenuItem mi = subMenu1.add("Facebook");
		mi.setIcon(R.drawable.facebook);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (contentItem != null) {
					Intent facebookIntent = new Intent(EntryViewFragmentActivity.this, PostToFacebookActivity.class);
					String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
					facebookIntent.putExtra("body",
							contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
					startActivity(facebookIntent);
				}
				
				return false;			
			}
		});	
			
		mi = subMenu1.add("Gmail");
		mi.setIcon(R.drawable.ic_gmail);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (contentItem != null) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// Asks for message/rfc822 content, where the toolbar email button uses
					// text/html; subject and body are built the same way.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItem.getContentHeader().getTitle());
					String newTempDetails = tempDetails;
					if (newTempDetails.contains("locationUpdateFunction")) {
						newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
					}			
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + 
											getString(R.string.shareTextPostfix) + "\n\n" +	
											Html.fromHtml(newTempDetails));
					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
				}
				
				return false;		
			}
		});	
		
		mi = subMenu1.add("Twitter");
		mi.setIcon(R.drawable.twitter);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (contentItem != null) {
					Intent twitterIntent = new Intent(EntryViewFragmentActivity.this, PostToTwitterActivity.class);
					String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
					try {
						shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
					} catch (Exception ex) {
					}
					twitterIntent.putExtra("body", contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
		            startActivity(twitterIntent);
				}
				
				return false;
			}
		});
		
		MenuItem subMenu1Item = subMenu1.getItem();
		if (useDarkAssets) {
			subMenu1Item.setIcon(R.drawable.ic_social_share_gray);
		} else {
			subMenu1Item.setIcon(R.drawable.ic_social_share);		
		}
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * List navigation selections are not handled here; returning false leaves them unconsumed.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	/**
	 * Keeps every fix, but only pushes it into the page once the current page has finished
	 * loading.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
		if (isPageLoadFinished) {
			updateLocation();
		}
	}

	/**
	 * Provider enable, disable and status changes are ignored; only new fixes matter here.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	
	@Override
	protected void onResume(){
		
		super.onResume();
		contentView.onResume();
	}
	
/**
 * Called for "//bookmark" links in the page; it does nothing before the entry is loaded and shows
 * a toast whether it saves a new bookmark or finds the cid already bookmarked.
 */
private void saveBookmark(){
	if (contentItem == null) {
		return;
	}
	final ContentHeader contentItemHeader = contentItem.getContentHeader();
	boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
				
	if (! isBookmarkAdded) {
		Bookmark bookmark = new Bookmark();
		bookmark.setId(contentItemHeader.getCid());
		bookmark.setTitle(contentItemHeader.getTitle());
		bookmark.setSummary(contentItemHeader.getSummary());
		BookmarkManager.getInstance().saveBookmark(bookmark);
		
		Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show(); 							
	}  else {
		Toast.makeText(EntryViewFragmentActivity.this, "This page is already bookmarked.", Toast.LENGTH_LONG).show(); 
	}
}
}
