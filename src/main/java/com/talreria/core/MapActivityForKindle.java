/*
 * Shows a map page for one content item, or for the first positioned entry of a list, using the
 * Google Maps JavaScript API inside a WebView rather than a native map view. onCreate builds the
 * shared tab and category UI through onResult and init when the helper already holds the
 * application configuration. It then requests a map item by the itemId extra or by DEFAULT_MAP;
 * when only a listId extra is given, init loads that list instead. Both loaders call back with a
 * ContentHeader, and showMap moves to the UI thread to load generated HTML centred on that
 * header's coordinates. How the back key is handled depends on the boolean "start" extra.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a map item (itemId, else the default one) or a map list (listId) as a Google Maps page
 * inside a WebView, built from the coordinates, under the common tab and category bar.
 */
public class MapActivityForKindle extends BaseAppActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler,
		View.OnClickListener {

    /**
     * Map item id requested in onCreate whenever the itemId extra is absent, unless a listId extra
     * makes init load a list instead.
     */
    public static final String DEFAULT_MAP = "Map-Default";

    /**
     * Intent extra naming the tab key; init writes it back when it has to pick a tab itself, so
     * later reads see the same tab.
     */
    public static final String TAB_PARAM = "tab";

	/**
	 * Intent extra naming a content list; it is only used when the itemId extra is absent.
	 */
	public static final String LIST_ID_PARAM = "listId";

	/**
	 * Intent extra naming the map item; when present it takes precedence over listId.
	 */
	public static final String ITEM_ID_PARAM = "itemId";

	/**
	 * Any exception from the base UI, the bar drawable or AppRater is logged and swallowed, so a
	 * failure here does not stop the activity.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
			
			View bottomNavigationBar = findViewById(R.id.actionsContainer);	
			bottomNavigationBar.setBackgroundDrawable(this.getBottomNavigationBarDrawable(applicationConfiguration));
            AppRater.viewContent(this, applicationConfiguration);

		} catch (Exception e) {
			Log.e("BaseAppActivity", "init activity", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before onResult and the drawer lookup, since both find views in
		// it.
		setContentView(R.layout.map_view_for_kindle);

		getApplicationConfiguration();
		ApplicationConfiguration applicationConfiguration = getBaseAppActivityHelper()
				.getApplicationConfiguration(this);

		// Within this method the tab bar, the category bar and any list load all go through
		// onResult, so they are skipped when the helper returns null here.
		if (applicationConfiguration != null) {
			onResult(applicationConfiguration);
		}

		getBaseAppActivityHelper().onStart();
		
		// The sliding drawer from the layout is hidden, and nothing in this activity shows it
		// again.
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
		
		drawer.setVisibility(View.GONE);
		

		String itemId = getIntent().getStringExtra(ITEM_ID_PARAM);
		// A list given without an item is shown by init, once the configuration is there.
		if (itemId == null && getIntent().getStringExtra(LIST_ID_PARAM) != null) {
			return;
		}
		// With no itemId and no listId, the request is for Map-Default; an exception while
		// starting the request is printed and the page stays empty.
		try {
			BaseAppHelper.getResourceManager().getMapItem(
    				getBaseAppActivityHelper().getSessionId(false),
    				itemId != null ? itemId : DEFAULT_MAP,
    				new XmlResourceLoadedCallback<MapItem>() {
    					@Override
    					public void xmlResourceLoaded(final MapItem mapItem) {
    						// The callback may come after the activity started finishing.
    						if (mapItem != null && !isFinishing()) {
    							// Only the header's coordinates are used; the map item's other
    							// data is not read here.
    							showMap(mapItem.getContentHeader());
    						}
    					}
    				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the map page centred on the header's position; views may only be touched on the UI
	 * thread, hence runOnUiThread.
	 */
	private void showMap(final ContentHeader header) {
    							runOnUiThread(new Runnable() {

    								@Override
    								public void run() {
    									
    									// Both coordinates enter the script through Java's
    									// double-to-string conversion, so 52.52 and 13.405 give
    									// LatLng(52.52,13.405), and a header at 0, 0 centres on
    									// LatLng(0.0,0.0).
    									double lat = header.getLatitude();
    									double lng = header.getLongitude();
    									
    									// The page loads the Maps script over HTTPS and runs
    									// initialize on body load, drawing a hybrid map at zoom 18
    									// centred on the point with no marker; the full-height
    									// styles let the canvas fill the WebView.
    									final String html = "<!DOCTYPE html> <html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />" + 
    											 "  <style type='text/css'> " +
    											 "   html { height: 100% } "+
    											 "  body { height: 100%; margin: 0; padding: 0 } "+
    											 "  #map_canvas { height: 100% } "+
    											 "</style> "+
    											 "<script type='text/javascript'   src='https://maps.googleapis.com/maps/api/js?sensor=true'> "+
    											 "</script> "+
    											 "<script type='text/javascript'> "+
    											 "  function initialize() {    "+
    											 "var mapOptions = {      " +
    											 "center: new google.maps.LatLng(" + 
    												lat + "," + lng + "),      "+
    											 "zoom: 18,      " +
    											 "mapTypeId: google.maps.MapTypeId.HYBRID   " +
    											 " };    var map = new google.maps.Map(document.getElementById('map_canvas'), " +
    											 "       mapOptions);  " +
    											"}" +
    											"</script>"+
    										"</head>"+
    										"<body onload='initialize()'>"+
    											" <div id='map_canvas' style='width:100%; height:100%'>"+
    											"</div>"+
    											"</body>"+
    											"</html>";
    									
    									Map<String, String> headers = new HashMap<String, String>();
    						    		headers.put("Accept-Language", Locale.getDefault().getLanguage());
    						    		headers.put("x-bally-useragent", App.getUserAgent());
    						    			

    						    		// The same WebView from map_view_for_kindle is reused, so
    						    		// each call replaces the page shown before.
    						    		WebView contentWebView = (WebView) findViewById(R.id.contentWebView);
    						    		
    						    		WebSettings webSettings = contentWebView.getSettings();
    						    		// The app's agent string is appended to the WebView's own,
    						    		// separated by a semicolon.
    						    		String userAgent = webSettings.getUserAgentString()+';'+App.getUserAgent();

    						    		contentWebView.getSettings().setUserAgentString(userAgent);
    						            // JavaScript must be on, otherwise neither the Maps script
    						            // nor the onload initialize call runs and the page stays
    						            // blank.
    						            contentWebView.getSettings().setJavaScriptEnabled(true);
    						            contentWebView.setWebChromeClient(new WebChromeClient());
    						            contentWebView.getSettings().setAllowFileAccess(true);
    						            contentWebView.getSettings().setLoadsImagesAutomatically(true);
    						            contentWebView.getSettings().setDomStorageEnabled(true);
    						            // Clearing the cache, disk files included, before each
    						            // load makes the WebView fetch the Maps script again.
    						            contentWebView.clearCache(true);
    						            // With a null base URL the page gets a blank origin; the
    						            // script tag's absolute HTTPS address still resolves.
    						            contentWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    								}
    							});
	}

	/**
	 * Steps run in order: base UI, tabs, function buttons, category bar colour, and init last. An
	 * exception in any step is logged and skips every step after it, including init.
	 */
	public void onResult(ApplicationConfiguration applicationConfiguration) {
		try {
			getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
			getBaseAppActivityHelper().initTabsUI(applicationConfiguration);
			getBaseAppActivityHelper().updateFunctionButtons(applicationConfiguration);

			LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
			categoriesContainer.setBackgroundColor(Utils.getColorValue(applicationConfiguration
					.getBackgroundColor()));
			
			init(applicationConfiguration);
		} catch (Exception e) {
			Log.e("BaseAppActivity", "init activity", e);
		}
	}

	/**
	 * Picks the tab and the highlighted category, builds the category bar for them, and for a
	 * list-only intent starts loading the list.
	 */
	private void init(ApplicationConfiguration applicationConfiguration) {
		try {
            String tabKey = getIntent().getStringExtra(TAB_PARAM);
            TabConfiguration currentTab = null;
            if (tabKey == null) {
                // Use the first tab that contains a map category
                tabs:
                for (TabConfiguration tab: applicationConfiguration.getTabs()) {
                    for (CategoryConfiguration categoryConfiguration: tab.getCategories()) {
                        // Example: tabs News[Article] and Places[Article, Map] select Places, and
                        // the key of Places is stored as the tab extra.
                        if ("Map".equals(categoryConfiguration.getType())) {
                            currentTab = tab;
                            getIntent().putExtra(TAB_PARAM, currentTab.getKey());
                            break tabs;
                        }
                    }
                }
            } else {
                for (TabConfiguration tab: applicationConfiguration.getTabs()) {
                    if (tab.getKey().equals(tabKey)) {
                        currentTab = tab;
                        break;
                    }
                }
            }

            // If no tab matched, currentTab is null and this throws into the catch below, so no
            // category bar is built and no list is loaded; a tab with no categories throws here in
            // the same way. The first category is the fallback, and the first category of type Map
            // replaces it, e.g. [Info, Map, Map] highlights the first Map.
            String categoryKey = currentTab.getCategories().get(0).getKey();
            for (CategoryConfiguration category: currentTab.getCategories()) {
                if (category.getType().equals("Map")) {
                    categoryKey = category.getKey();
                    break;
                }
            }

            getBaseAppActivityHelper().initCategoryButtons(applicationConfiguration, currentTab, categoryKey);
            getBaseAppActivityHelper().setCurrentTab(applicationConfiguration, currentTab);

			String itemId = getIntent().getStringExtra(ITEM_ID_PARAM);
			String listId = getIntent().getStringExtra(LIST_ID_PARAM);
			// Only a list without an item is loaded here; onCreate makes the item request.
			if (itemId == null && listId != null) {
				BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration,
						getBaseAppActivityHelper().getSessionId(false), listId, false, null,
						new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(CategoryContentList list) {
						// Centred on the list's first header that has a position.
						if (list != null && !isFinishing()) {
							for (CategoryContent content : list.getCategoryContent()) {
								for (ContentHeader header : content.getHeaders()) {
									// A header counts as unpositioned only when both coordinates
									// are exactly 0, so (0, 7.1) is shown while (0, 0) is skipped;
									// if no header qualifies, no page is loaded.
									if (header.getLatitude() != 0 || header.getLongitude() != 0) {
										showMap(header);
										return;
									}
								}
							}
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("BaseAppActivity", "init data", e);
		}
	}

	@Override
	public void onClick(View view) {
		getBaseAppActivityHelper().onClick(view);
	}

	/**
	 * With the "start" extra set, back goes to the helper's onBackPressed; otherwise the default
	 * handling runs. In both cases the back key is reported as handled, replacing the value super
	 * returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean finishOnBack = getIntent().getBooleanExtra("start", false);
			if (finishOnBack) {
				getBaseAppActivityHelper().onBackPressed();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
