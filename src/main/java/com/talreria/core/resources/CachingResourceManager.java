/*
 * Fetches content, configuration and ids from a web service, keeps each raw response in a local
 * file and each parsed object as a serialized .parsed file, and hands results to callbacks. Most
 * public getters build a relative URL, record it as an offline statistic when isOffline reports
 * offline, add passkeys and location in extendRequest, and pass it to loadData. loadData's
 * background thread delivers the cached file first and then the freshly cached network stream, or
 * a local copy if the request fails. Each delivery tries getParsedObject before parseDocument,
 * which parses the stream and rewrites the .parsed file. Offline state, pending statistics and the
 * last configuration are static, so all instances share them, and callers get an instance id, then
 * a session id, before the content, search, map and rating calls, which do nothing without a
 * session unless offline.
 */
package com.talreria.core.resources;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.SandboxActivity;
import com.talreria.core.ServerUtilities;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BeaconInfo;
import com.talreria.core.model.Beacons;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.TransferrableObjectFactory;
import com.talreria.core.tools.FileManager;
import com.talreria.core.tools.InputStreamRequest;
import com.talreria.core.tools.MvlSingleton;
import com.talreria.core.tools.NetworkMonitor;
import com.talreria.core.tools.WebServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * This class caches loaded resources - a resource is loaded asynchronously via the {@link GetInputStreamTask} and stored in a local file; parsed objects are
 * stored in local files as well.
 * 
 */
@SuppressWarnings("nls")
public class CachingResourceManager implements LocationListener {

	private static final String TAG = "CachingResourceManager";
	private final Context context;
	private String serviceUrl;
	/**
	 * Parses service responses, into DOM documents for the id calls and into maps for
	 * parseDocument.
	 */
	private XmlDataLoader dataLoader = new XmlDataLoader();
	/**
	 * These values come from string resources; for a sandbox app they are re-read from App fields
	 * in the constructor and again before many requests, so a sandbox change takes effect on the
	 * next call.
	 */
	private String appDatasource;
	private String changeSetID;
	private String supportedContentTypes;

	/**
	 * Time of the last failed request; isOffline treats the service as offline until
	 * CHECK_OFFLINE_TIMEOUT has passed since it. Static, so a failure seen by one instance affects
	 * all.
	 */
	private static Date lastOfflineTime = null;
	/**
	 * Set when a host cannot be resolved or force cache mode is on; while true, sendOfflineStats
	 * posts nothing.
	 */
	private static boolean networkUnreachable = false;
	/**
	 * Last application configuration, also saved to the appConfig file so force cache mode can
	 * fall back to it.
	 */
	private static ApplicationConfiguration appConfig = null;

	/**
	 * Length of the offline window in milliseconds: 10000 means 10 seconds.
	 */
	private static final long CHECK_OFFLINE_TIMEOUT = 10000;
	/**
	 * Set by the constructor and onLocationChanged; extendRequest appends it as lat and lng when
	 * non-null.
	 */
	private Location lastKnownLocation = null;
	private String appKey;

	/**
	 * The macroview preferences hold session_id, the instance id per app version and the
	 * isPushEnabled flag.
	 */
	private SharedPreferences prefs;

	/**
	 * Name of the file holding the JSON text of statistics recorded while offline.
	 */
	private static String OFFLINE_STATS_ARRAY = "offlineStatsArray";

	private boolean isOfflineStatsEnabled = false;

	/**
	 * Pending statistics, one object per request made while offline; static, so all instances add
	 * to and clear the same list.
	 */
	private static JSONArray statsJSONArray = new JSONArray();

	private boolean isTrackingStarted = false;

	/**
	 * Seconds runInputStreamRequest waits for a Volley response.
	 */
	private static int REQUEST_TIMEOUT = 60;

	/**
	 * Retries left for getInstanceId; decremented on each failed attempt and not reset in this
	 * class, so the five attempts span the object's lifetime.
	 */
	int retry = 5;

	public CachingResourceManager(Context context, String serviceUrl) {
		// Keeping the application context rather than the given one ties stored state to the app's
		// lifetime instead of an activity's.
		this.context = context.getApplicationContext();
		this.serviceUrl = serviceUrl;
		this.appDatasource = context.getString(R.string.app_datasource);
		this.changeSetID = context.getString(R.string.changeset_id);
		this.supportedContentTypes = context.getString(R.string.supportedContentTypes);
		prefs = context.getSharedPreferences("macroview", Context.MODE_PRIVATE);
		isOfflineStatsEnabled = Boolean.parseBoolean(context.getString(R.string.isOfflineStatsEnabled));
		// Writes the current in-memory list to the file, so the file starts out matching whatever
		// statistics the static list already holds.
		if (isOfflineStatsEnabled) {
			saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
		}

		// Sandbox values override the resource values read above.
		if (App.isSandboxApp) {
			this.serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		// Any failure in location setup, including a missing location service, is swallowed so it
		// cannot abort construction.
		try {
			if (Utils.isSendLocation(context)) {
				if (lastKnownLocation == null || !isTrackingStarted) {

					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(true);
					criteria.setPowerRequirement(Criteria.POWER_LOW);

					// The true argument limits the choice to enabled providers; null means none
					// fits, and then no location is read or tracked.
					String provider = locationManager.getBestProvider(criteria, true);
					// Without the fine location permission nothing is requested and
					// lastKnownLocation stays null, so requests carry no coordinates.
					if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						if (provider != null) {
							lastKnownLocation = locationManager.getLastKnownLocation(provider);
							if (ApplicationConfiguration.isTrackUserLocation) {
								isTrackingStarted = true;
							}
							// Asks for updates spaced by at least 60000 ms (one minute) and 1
							// metre of movement, delivered to onLocationChanged.
							locationManager.requestLocationUpdates(provider, 60000, 1, this);
						}
					}
				}
			}
		}
		catch (Throwable tr) {

		}
	}

	/**
	 * Reports offline in force cache mode, and otherwise for 10 seconds after the last failure.
	 * Example: a failure at time t makes a call at t+4000 ms return true, while one at t+12000 ms
	 * clears lastOfflineTime and returns false. Each online answer calls sendOfflineStats
	 * synchronously, so a check can post queued statistics on the caller's thread.
	 */
	public boolean isOffline() {
		if (ApplicationConfiguration.isForceCacheOnlyMode) {
			// Marking the network unreachable here also keeps sendOfflineStats from posting.
			networkUnreachable = true;
			return true;
		}
		else {
			if (lastOfflineTime == null) {
				sendOfflineStats();
				return false;
			}

			long interval = System.currentTimeMillis() - lastOfflineTime.getTime();
			if (interval > CHECK_OFFLINE_TIMEOUT) {
				// Clearing the time lets the next failure start a fresh window.
				lastOfflineTime = null;
				sendOfflineStats();
				return false;
			}
		}
		return true;
	}

	/**
	 * Posts the statistics recorded while offline in one request and, on success, empties both the
	 * in-memory list and its file.
	 */
	private void sendOfflineStats() {
		if (!isOfflineStatsEnabled) {
			return;
		}
		if (networkUnreachable || statsJSONArray.toJSONString().equals("")) {
			return;
		}
		// The file text only gates the post; the body is built from the in-memory list.
		String offlineArrayStr = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);

		if (offlineArrayStr.length() > 0) {
			HttpURLConnection urlConn = null;
			try {
				// The analytics endpoint hangs off the service root: a service URL ending in
				// /ContentService/ loses that segment and gains OfflineApi/PostClientAnalytics.
				String requestString = serviceUrl.replaceAll("/ContentService", "") + "OfflineApi/PostClientAnalytics";
				URL mUrl = new URL(requestString);
				urlConn = (HttpURLConnection) mUrl.openConnection();
				urlConn.setRequestProperty("User-Agent", App.getUserAgent());
				urlConn.setRequestProperty("x-bally-useragent", App.getUserAgent());
				urlConn.setRequestMethod("POST");
				urlConn.setConnectTimeout(15000);
				urlConn.setReadTimeout(15000);
				urlConn.setDoOutput(true);
				// Builds the body from the list's JSON text, unquoting the req and date keys, and
				// replaces i=null and hash=null, which a URL gets when recorded before an instance
				// or session id existed, with placeholder tokens.
				String str = statsJSONArray.toJSONString().replaceAll("\"req\"", "req").replaceAll("\"date\"", "date").replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED")
						.replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");
				// Writes the body as UTF-8 bytes.
				urlConn.getOutputStream().write(str.getBytes("UTF8"), 0, str.getBytes("UTF8").length);

				InputStream serviceStream = urlConn.getInputStream();
				InputStreamReader is = new InputStreamReader(serviceStream);
				// Reads the whole response body line by line; line breaks are dropped.
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(is);
				String read = br.readLine();

				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
				String appVersion = Utils.appVersion();
				// The instance id is stored per app version, so after an upgrade a new one is
				// looked for.
				String instanceId = prefs.getString("instanceId" + appVersion, null);

				// When no id is stored yet, a 200 response body becomes the instance id, and
				// getInstanceId can then return it without its own request.
				if (instanceId == null) {
					if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						prefs.edit().putString("instanceId" + appVersion, sb.toString()).apply();
						BaseAppHelper.offlineStatsComplete = true;
					}
				}
				// Reached once the response was read without an exception; clearing only here
				// keeps failed posts queued for the next online check.
				serviceStream.close();
				statsJSONArray.clear();
				saveObjectInFile("", OFFLINE_STATS_ARRAY);
				networkUnreachable = false;
			}
			catch (UnknownHostException e) {
				// An unresolvable host opens the 10 second offline window; any other exception
				// leaves the queue as it is.
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
		}

	}

	public boolean isNetworkUnreachable() {
		return networkUnreachable;
	}

	/**
	 * Returns the id cached in App.instanceId when present; otherwise asks the service, unless
	 * offline, in which case it records the request and returns null.
	 */
	public String getInstanceId(String applicationKey, String applicationVersion) throws Exception {
		if (App.instanceId != null) {
			return App.instanceId;
		}
		else {
			if (App.isSandboxApp) {
				// A sandbox app uses its own key instead of the argument.
				applicationKey = appKey;
			}
			String relativeURL = "App/Instance?ecid=" + applicationKey + "&av=" + applicationVersion + "&format=&ds=" + appDatasource;
			// Offline, the request is only recorded and the method ends with null.
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			if (!isOffline()) {

				try {

					String instanceId;
					// With offline statistics enabled the id comes from the analytics post's
					// response: a stored one is returned, and until that post has completed, null
					// is returned rather than requesting an id.
					if (isOfflineStatsEnabled) {
						String appVersion = Utils.appVersion();
						instanceId = prefs.getString("instanceId" + appVersion, null);
						if (instanceId != null) {
							return instanceId;
						}
						else if (!BaseAppHelper.offlineStatsComplete && instanceId == null) {
							return null;
						}
					}

					final String requestString = serviceUrl + relativeURL;
					Log.i(TAG, "InstanceId requestString= " + requestString);
					// Blocks for up to REQUEST_TIMEOUT seconds; the empty listener means failures
					// only show as a null stream from runInputStreamRequest.
					InputStream serviceStream = runInputStreamRequest(Request.Method.GET, requestString, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
					// The id is the text of the first element named string in the XML response.
					instanceId = dataLoader.loadXmlResourceContent(serviceStream).getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
					Utils.safeClose(serviceStream);
					networkUnreachable = false;
					// Caching in App.instanceId makes later calls return at once.
					App.instanceId = instanceId;
					return instanceId;
				}
				catch (UnknownHostException e) {
					// An unknown host opens the offline window and null is returned.
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;

				}
				catch (Exception ex) {
					// Other failures retry by recursion while the shared counter stays positive:
					// starting at 5, the first call and four retries run, then null is returned,
					// and later calls no longer retry.
					Log.d(TAG, "network unreachable " + ex);
					retry--;
					if (retry > 0) {
						// retry a limited number of times until the instance id is received
						return getInstanceId(applicationKey, applicationVersion);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A non-empty session_id in preferences is returned without a request and survives restarts;
	 * only a successful request writes it.
	 */
	public String getSessionId(final String instanceId) throws Exception {
		// instanceId is used only inside the URL, so a null id is sent as the text null.
		if (!prefs.getString("session_id", "").equals("")) {
			return prefs.getString("session_id", "");
		}
		else {
			String relativeURL = "App/Session?i=" + instanceId + "&csid=" + changeSetID + "&df=" + App.getDeviceFeatures().getMask() + "&format=&devType=&os=&sct=" + supportedContentTypes;

			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}

			if (!isOffline()) {
				try {
					// The request below runs synchronously on the calling thread.
					Utils.disableThreadPolicy();
					if (App.isSandboxApp) {
						serviceUrl = App.serviceURL;
						appDatasource = App.datasource;
						changeSetID = App.changeSetID;
						supportedContentTypes = App.supportedContentTypes;
						appKey = App.appKey;

						// Without a sandbox service URL the sandbox screen is started and the
						// bundled service URL is used for this request; FLAG_ACTIVITY_NEW_TASK is
						// required because the context here is not an activity.
						if (serviceUrl == null) {
							Intent showCategoryIntent = new Intent(context, SandboxActivity.class);
							App.isSandboxLoaded = true;
							showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(showCategoryIntent);
							serviceUrl = context.getString(R.string.service_url);
						}
					}

					final String requestString = extendRequest(serviceUrl + relativeURL);
					URL mUrl = new URL(requestString);
					final URLConnection urlCon = mUrl.openConnection();
					urlCon.setRequestProperty("User-Agent", App.getUserAgent());
					urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
					InputStream serviceStream = urlCon.getInputStream();
					// Like the instance id, the session is the text of the first string element.
					String session = dataLoader.loadXmlResourceContent(serviceStream).getElementsByTagName("string").item(0).getFirstChild().getNodeValue();

					serviceStream.close();
					networkUnreachable = false;
					prefs.edit().putString("session_id", session).apply();
					return session;
				}
				catch (IOException e) {
					// Any IO failure, not only an unknown host, opens the offline window and the
					// method returns null.
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}

			}

			return null;
		}
	}

	/**
	 * Loads the configuration through loadData and hands the result to the callback. The hash
	 * comes from getSessionId(App.instanceId), not from the sessionId argument. With forceLoad the
	 * anonymous callback keeps only the latest stream and parses it in finish, so the callback
	 * gets just the final load; without it every delivery is parsed at once, so it may be called
	 * for the cached copy and again for the fresh one.
	 */
	public void getApplicationConfiguration(String sessionId, final XmlResourceLoadedCallback<ApplicationConfiguration> applicationConfigurationReloadedCallback,
			final boolean forceLoad) throws Exception {
		String relativeURL = "App/Config?hash=" + getSessionId(App.instanceId) + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
		// Offline the request is recorded, but loadData still runs and can be served from the
		// cached file.
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);
		Log.wtf("Load", "Time Before: " + Calendar.getInstance().getTimeInMillis());
		loadData(requestString, new DataLoadCallback() {
			private boolean newlyLoaded;
			private Date lmDate;
			private InputStream data;

			@Override
			public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
				// Holding the stream defers parsing to finish; the previously held stream is
				// closed first so only the last one stays open.
				if (forceLoad) {
					if (this.data != null) {
						Utils.safeClose(this.data);
					}
					this.data = data;
					this.lmDate = lastModified;
					this.newlyLoaded = newlyLoaded;
				}
				else {
					getAC(data, lastModified, newlyLoaded);
					Utils.safeClose(data);
				}
			}

			// getParsedObject does not read data, so the stream is still unread if parseDocument
			// is needed. A stored object is replaced when missing, or when the load is new and the
			// object's own last modified date is before this load's date.
			private void getAC(InputStream data, Date lastModified, boolean newlyLoaded) {
				ApplicationConfiguration result = null;
				try {
					result = getParsedObject(requestString, data, lastModified);
				}
				catch (Exception ex) {
					Log.i(TAG, "Get Application Configuration Error: " + requestString);
					Log.i(TAG, "Get Application Configuration Error: " + ex.getMessage());
				}
				if (result == null || (newlyLoaded && result.getLastModifiedDate().before(lastModified))) {
					result = parseDocument(requestString, data, ApplicationConfiguration.FACTORY);
				}

				// In force cache mode the saved configuration is reused and kept flagged, so the
				// app keeps showing old content; if none was saved, the new result is used as is.
				if (result.isForceCacheOnlyMode()) {
					CachingResourceManager.this.appConfig = (ApplicationConfiguration) loadObjectFromFile("appConfig");
					if (CachingResourceManager.this.appConfig != null) {
						CachingResourceManager.this.appConfig.setForceCacheOnlyMode(true);
						saveObjectInFile(CachingResourceManager.this.appConfig, "appConfig");
						result = CachingResourceManager.this.appConfig;
					}
				}
				else {
					CachingResourceManager.this.appConfig = result;
					saveObjectInFile(CachingResourceManager.this.appConfig, "appConfig");
				}

				// Push registration starts only with a GCM registration id, push enabled in the
				// configuration, an instance id and the flag still unset; the flag is written on
				// the background thread after register returns.
				if (!GCMRegistrar.getRegistrationId(context).equals("") && result.isPushEnabled() && !prefs.getBoolean("isPushEnabled", false)) {
					if (App.instanceId != null) {
						new Thread() {
							@Override
							public void run() {
								ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context), App.instanceId);
								prefs.edit().putBoolean("isPushEnabled", true).apply();
							}
						}.start();
					}
				}

				// On tablets the static field takes the result even when force cache mode found no
				// saved copy and cleared it.
				if (App.getDeviceFeatures().isTablet()) {
					CachingResourceManager.this.appConfig = result;
				}
				applicationConfigurationReloadedCallback.xmlResourceLoaded(result);
			}

			// Reached when neither the network nor a local copy could be read.
			@Override
			public void inaccessible() {
				applicationConfigurationReloadedCallback.xmlResourceLoaded(null);
			}

			// Parses the held stream here, after the last onLoad, when forceLoad deferred it.
			@Override
			public void finish() {
				Log.wtf("Load", "Time FINISHED: " + Calendar.getInstance().getTimeInMillis());
				if (forceLoad) {
					getAC(data, lmDate, newlyLoaded);
				}
			}
		}, forceLoad, null);

	}

	/**
	 * One object file format for the app: FileManager's, which NetworkMonitor uses as well.
	 */
	private void saveObjectInFile(Object obj, String name) {
		FileManager.getInstance().saveObjectInFile(obj, name);
	}

	private Object loadObjectFromFile(String name) {
		return FileManager.getInstance().loadObjectFromFile(name);
	}

	/**
	 * Returns without calling the callback when there is no session and the service is online. A
	 * fresh list for a notification group category is merged into the stored one, and the merged,
	 * saved copy goes to the callback marked as a notification; any other list has every header
	 * marked viewed first.
	 */
	public void getCategoryContentList(final ApplicationConfiguration ac, String sessionId, final String categoryKey, final boolean ignoreOld, final String specificPk,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {

		if (sessionId == null && !isOffline()) {
			return;
		}

		loadCategoryContentList(ac, sessionId, categoryKey, ignoreOld, specificPk, new XmlResourceLoadedCallback<CategoryContentList>() {
			@Override
			public void xmlResourceLoaded(CategoryContentList resource) {
				if (resource != null) {
					for (TabConfiguration tabConfiguration : ac.getTabs()) {
						for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
							if (cc.isNotificationGroup() && cc.getKey().equals(categoryKey)) {
								// Without a stored list the loop goes on and the fresh list is
								// delivered below.
								CategoryContentList res = loadOldCategoryContentList(cc.getKey());
								if (res != null) {
									merge(res, resource);
									saveCategoryContentList(cc.getKey(), res);
									res.setNotification(true);
									categoryContentListLoadCallback.xmlResourceLoaded(res);
									return;
								}
							}
						}
					}
					if (!resource.isNotification()){
						for(CategoryContent content : resource.getCategoryContent()){
							for (ContentHeader ch : content.getHeaders()){
								ch.setViewed(true);
							}
						}
					}
					categoryContentListLoadCallback.xmlResourceLoaded(resource);
				}
				else {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}
			}
		});
	}

	/**
	 * Merges ccl into oldData in place and returns true when headers were added or removed, or a
	 * new header matches no old one. Categories matched by name lose expired headers and gain new
	 * unexpired ones with unknown cids; unmatched new categories are appended; empty categories
	 * are dropped. Example: old A holds cids 1 (expired) and 2, new A holds 2, 3 and 4: cid 1
	 * goes, 3 and 4 are each inserted at the front, giving 4, 3, 2, and true is returned.
	 */
	public boolean merge(CategoryContentList oldData, CategoryContentList ccl) {

		// This one time decides expiry for every header in the merge.
		Date currentDate = new Date();

		boolean changed = false;

		for (int i = 0; i < oldData.getCategoryContent().size(); i++) {
			CategoryContent oldContent = oldData.getCategoryContent().get(i);

			ccl: for (CategoryContent newContent : ccl.getCategoryContent()) {
				if (!oldContent.getName().equals(newContent.getName())) {
					continue;
				}

				// Runs before expired headers are removed, so viewed flags can be copied from
				// headers about to be dropped.
				changed |= checkAndMergeChanges(oldContent.getHeaders(), newContent.getHeaders());

				HashSet<String> keys = new HashSet<String>();

				for (Iterator<ContentHeader> iterator = oldContent.getHeaders().iterator(); iterator.hasNext();) {
					ContentHeader ch = iterator.next();
					if (ch.getExpirationDate().before(currentDate)) {
						iterator.remove();
						changed = true;
					}
					else {
						keys.add(ch.getCid());
					}

				}

				// The new header objects themselves, with viewed flags already copied and date set
				// to now, are moved into the old list.
				for (ContentHeader ch : newContent.getHeaders()) {
					if (!keys.contains(ch.getCid()) && ch.getExpirationDate().after(currentDate)) {
						ch.setDate(new Date());
						oldContent.getHeaders().add(0, ch);
						changed = true;
					}
				}
				// Only the first new category with a matching name is merged.
				break ccl;
			}
		}

		nextNew: for (CategoryContent newContent : ccl.getCategoryContent()) {
			for (CategoryContent oldContent : oldData.getCategoryContent()) {
				if (oldContent.getName().equals(newContent.getName())) {
					continue nextNew;
				}
			}
			// The new category object is added as is, and its expired headers are then removed
			// from that same object.
			oldData.getCategoryContent().add(newContent);
			for (Iterator<ContentHeader> iterator = newContent.getHeaders().iterator(); iterator.hasNext();) {
				ContentHeader ch = iterator.next();
				if (ch.getExpirationDate().before(currentDate)) {
					iterator.remove();
				}
			}
			changed = true;
		}
		// Dropping an empty category does not set changed, so a category that was already empty is
		// removed without affecting the result.
		for (Iterator<CategoryContent> iterator = oldData.getCategoryContent().iterator(); iterator.hasNext();) {
			CategoryContent cc = iterator.next();
			if (cc.getHeaders().isEmpty()) {
				iterator.remove();
			}
		}

		return changed;

	}

	/**
	 * Adds and removes nothing; that is left to merge. Each new header is compared with every old
	 * one, so the cost grows with the product of the two list sizes.
	 */
	private boolean checkAndMergeChanges(ArrayList<ContentHeader> oldData, ArrayList<ContentHeader> newData) {
		boolean changed = false;
		// A new header equal to an old one takes its viewed flag; one equal to none is a change.
		nextNew: for (int i = 0; i < newData.size(); i++) {
			ContentHeader newHeader = newData.get(i);
			for (ContentHeader oldHeader : oldData) {
				if (newHeader.deepEquals(oldHeader)) {
					newHeader.setViewed(oldHeader.isViewed());
					continue nextNew;
				}
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Stored lists live in App.ccHashMap under NotificationCategory_<key>.stored. The method is
	 * synchronized on this manager, so it orders access only among callers sharing the same
	 * instance.
	 */
	public synchronized CategoryContentList loadOldCategoryContentList(String key) {
		return App.ccHashMap.get("NotificationCategory_" + key + ".stored");
	}

	/**
	 * Before replacing a stored list, each new header whose title equals any stored header's
	 * title, in any category, inherits a set viewed flag; flags are only turned on here. A deep
	 * copy is stored, and any exception is swallowed.
	 */
	public synchronized void saveCategoryContentList(String key, CategoryContentList ccl) {
		try {
			CategoryContentList existingCCList = App.ccHashMap.get("NotificationCategory_" + key + ".stored");
			if (existingCCList != null) {
				for (CategoryContent cc : ccl.getCategoryContent()) {
					for (ContentHeader ch : cc.getHeaders()) {
						for (CategoryContent ecc : existingCCList.getCategoryContent()) {
							for (ContentHeader ech : ecc.getHeaders()) {
								if (ch.getTitle().equals(ech.getTitle())) {
									if (ech.isViewed()) {
										ch.setViewed(true);

									}
								}
							}
						}
					}
				}
				App.ccHashMap.remove("NotificationCategory_" + key + ".stored");

			}
			App.ccHashMap.put("NotificationCategory_" + key + ".stored", ccl.deepCopy());
		}
		catch (Exception ex) {

		}
	}

	/**
	 * Requests a category's content list when a session exists or the service is offline;
	 * otherwise the callback is not called.
	 */
	public void loadCategoryContentList(final ApplicationConfiguration ac, String sessionId, final String categoryKey, final boolean ignoreOld, final String specificPk,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			String relativeURL = null;

			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			if (specificPk == null) {
				// Without specificPk only the session hash is sent; with one the URL also carries
				// pk, an empty pivotDate and the device feature mask.
				relativeURL = "ContentList/" + categoryKey + "?hash=" + sessionId;
			}
			else {
				relativeURL = "ContentList/" + categoryKey + "?hash=" + sessionId + "&pk=" + specificPk + "&pivotDate=" + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
			}

			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);
			final String gaView = null;
			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
					try {
						// ignoreOld skips the delivery of the cached copy, so only a fresh load
						// reaches the callback; otherwise the callback can fire twice.
						if (ignoreOld && !newlyLoaded) {
							return;
						}
						// A stored parsed list is used when it is not older than this delivery; a
						// failure reading it only means the stream is parsed.
						CategoryContentList result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						}
						catch (Exception ex) {

						}

						if (result == null) {
							result = parseDocument(requestString, data, CategoryContentList.FACTORY);
						}
						categoryContentListLoadCallback.xmlResourceLoaded(result);
					}
					finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, gaView);
		}
	}

	/**
	 * Same cache-then-network flow as loadCategoryContentList; Uri.encode escapes the query so
	 * spaces and ampersands cannot break the URL.
	 */
	public void search(String sessionId, String request, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			String relativeURL = "Search/Content?search=" + Uri.encode(request) + "&hash=" + sessionId;
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);
			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
					try {
						CategoryContentList result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						}
						catch (Exception ex) {
						}

						if (result != null) {
							categoryContentListLoadCallback.xmlResourceLoaded(result);
						}
						else {
							result = parseDocument(requestString, data, CategoryContentList.FACTORY);
							categoryContentListLoadCallback.xmlResourceLoaded(result);
						}
					}
					finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, null);
		}
	}

	/**
	 * Returns the serialized object from the .parsed file that parseDocument writes for the same
	 * URL, but only when that file is not older than lastModified; otherwise null. The stream is
	 * not read. Example: the cached delivery passes the raw file's time, so a parsed file written
	 * after that raw file is reused; a fresh delivery passes the current time, so the older parsed
	 * file yields null and the caller re-parses.
	 */
	@SuppressWarnings("unchecked")
	<T> T getParsedObject(String requestString, InputStream stream, Date lastModified) throws Exception {
		T result = null;
		String fileName = Utils.urlToFileName(requestString) + ".parsed";
		File file = context.getFileStreamPath(fileName);

		if (file.exists() && !new Date(file.lastModified()).before(lastModified)) {
			ObjectInputStream ois = null;
			FileInputStream fileInputStream = null;
			BufferedInputStream bufferedInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
			}
			catch (Exception e) {
				Log.wtf("Error", e.getStackTrace() + "");
			}
			try {
				bufferedInputStream = new BufferedInputStream(fileInputStream, Utils.BUFFER_SIZE_10K);
			}
			catch (Exception e) {
				Log.wtf("Error", e.getStackTrace() + "");
			}
			try {
				ois = new ObjectInputStream(bufferedInputStream);
			}
			catch (Exception e) {
				Log.wtf("Error", e.getStackTrace() + "");
			}
			finally {
				// Reading happens in finally, so a failure to open the file surfaces as an
				// exception from here, which callers catch before falling back to parseDocument.
				result = (T) ois.readObject();
				Utils.safeClose(ois);
			}
		}

		return result;
	}

	/**
	 * Parses the stream to a map, builds the object with the factory and rewrites the .parsed file
	 * that getParsedObject reads, so its modification time becomes now. Synchronized, so one parse
	 * and write runs at a time per instance.
	 */
	synchronized <T> T parseDocument(String requestString, InputStream stream, TransferrableObjectFactory<T> factory) {
		String fileName = Utils.urlToFileName(requestString) + ".parsed";

		HashMap<String, ?> data = dataLoader.parse(stream);
		try {
			// An ErrorCode entry is only logged as a stack trace; the map still goes to the
			// factory.
			if (data.containsKey("ErrorCode")) {
				throw new WebServiceException(data);
			}
		}
		catch (WebServiceException e) {
			e.printStackTrace();
		}
		T res = factory.createObject(data);
		// The map is emptied once the object is built, so a factory that kept a reference to it
		// would see it empty.
		data.clear();

		FileOutputStream fos = null;
		// Failures opening or writing the file are only printed; the parsed object is returned
		// either way.
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(fos, Utils.BUFFER_SIZE_10K));
			oos.writeObject(res);
			oos.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Utils.safeClose(oos);
		Utils.safeClose(fos);
		return res;
	}

	/**
	 * Gets a content item for a specified id, using the stored parsed copy if it is up to date. If loading fails the callback receives null.
	 * 
	 * @param sessionId
	 * @param ciId
	 * @param contentItemReloadedCallback
	 * @throws Exception
	 */
	public void getContentItem(String sessionId, final String ciId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			String relativeURL = "Content/" + ciId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}

			final String requestString = extendRequest(serviceUrl + relativeURL);
			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
					try {
						ContentItem result = null;
						try {
							// A failure reading the stored copy only means the stream is parsed
							// below.
							result = getParsedObject(requestString, data, lastModified);
						}
						catch (Exception ex) {

						}

						// An exception thrown by the callback itself also lands in the catch
						// below, so the callback can then be called a second time with null.
						try {
							if (result != null) {
								contentItemReloadedCallback.xmlResourceLoaded(result);
							}
							else {
								result = parseDocument(requestString, data, ContentItem.FACTORY);
								contentItemReloadedCallback.xmlResourceLoaded(result);
							}
						}
						catch (Exception e) {
							Log.e(TAG, "error on loading content item id=" + ciId, e);
							contentItemReloadedCallback.xmlResourceLoaded(null);
						}
					}
					finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, null);
		}
	}

	/**
	 * Gets a content item for a specified id. The callback is only invoked when no up to date parsed copy is stored; if parsing fails it receives null.
	 * 
	 * @param sessionId
	 * @param ciId
	 * @param contentItemReloadedCallback
	 * @throws Exception
	 */
	public void getContentItemFromServerOnly(String sessionId, final String ciId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			String relativeURL = "Content/" + ciId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}

			final String requestString = extendRequest(serviceUrl + relativeURL);
			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
					try {
						ContentItem result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						}
						catch (Exception ex) {

						}
						// An up-to-date stored copy ends the delivery without a callback; since
						// the cached delivery passes the raw file's time and a fresh one the
						// current time, usually only the fresh load reaches the callback.
						if (result != null) {
							return;
						}
						try {
							result = parseDocument(requestString, data, ContentItem.FACTORY);
							contentItemReloadedCallback.xmlResourceLoaded(result);
						}
						catch (Exception e) {
							Log.e(TAG, "error on loading content item id=" + ciId, e);
							contentItemReloadedCallback.xmlResourceLoaded(null);
						}
					}
					finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, null);
		}
	}

	public void getMapItem(String sessionId, String miId, final XmlResourceLoadedCallback<MapItem> mapItemReloadedCallback) throws Exception {

		if (sessionId != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			String relativeURL = "Map/" + miId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);
			final String gaView = null;
			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
					try {
						MapItem result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						}
						catch (Exception ex) {

						}
						// Both the cached delivery and the fresh load reach the callback, so it
						// can be called twice.
						if (result != null) {
							mapItemReloadedCallback.xmlResourceLoaded(result);
						}
						else {
							result = parseDocument(requestString, data, MapItem.FACTORY);
							mapItemReloadedCallback.xmlResourceLoaded(result);
						}
					}
					finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					mapItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, gaView);
		}
	}

	/**
	 * Sends a rating by a synchronous GET on the caller's thread and ignores the response body. A
	 * null or empty contentId sends nothing.
	 */
	public void rate(String sessionId, String contentId, Integer rate) throws Exception {
		if (sessionId != null || isOffline()) {

			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			if (contentId != null && !contentId.equals("")) {
				// Offline, the rating is still attempted after being recorded; a failure then just
				// renews the offline window.
				final String relativeURL = "Content/" + contentId + "/AddRating/" + rate + "?hash=" + sessionId;
				if (isOffline()) {
					saveOfflineStats(relativeURL);
				}
				final String requestString = extendRequest(serviceUrl + relativeURL);
				HttpURLConnection urlConnection = null;
				try {
					URL requestURL = new URL(requestString);
					urlConnection = (HttpURLConnection) requestURL.openConnection();
					urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
					urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
					urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
					// Opening the input stream sends the request; closing it at once discards the
					// response.
					urlConnection.getInputStream().close();
				}
				catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
				finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no session and the service is online, null when
	 * offline or the host is unknown, and otherwise the text of the first string element of the
	 * response. The long URL is sent as the UTF-8 POST body; other IO failures propagate to the
	 * caller.
	 */
	public String getShortURL(String inputURL, String sessionId) throws Exception {
		String shortURL = "";
		if (sessionId == null && !isOffline()) {
			return shortURL;
		}
		else {
			if (!isOffline()) {
				try {
					String requestString = serviceUrl + "Short/Url?hash=" + sessionId;
					URL mUrl = new URL(requestString);
					HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();
					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoOutput(true);
					if (inputURL != null) {
						urlConn.getOutputStream().write(inputURL.getBytes("UTF8"), 0, inputURL.getBytes("UTF8").length);
					}
					InputStream serviceStream = urlConn.getInputStream();

					shortURL = dataLoader.loadXmlResourceContent(serviceStream).getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
					serviceStream.close();
					networkUnreachable = false;
					return shortURL;
				}
				catch (UnknownHostException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}
			return null;
		}
	}

	/**
	 * Reports an action on a background thread and returns at once; failures only update the
	 * offline state. Null content or group ids are sent as empty values, and the request text is
	 * URL-encoded with the platform default encoding.
	 */
	public void notifyDfmp(final String sessionId, final String contentId, final String groupId, final String dfmpRequest) {

		if (sessionId == null && !isOffline()) {
			return;
		}

		if (App.isSandboxApp) {
			serviceUrl = App.serviceURL;
			appDatasource = App.datasource;
			changeSetID = App.changeSetID;
			supportedContentTypes = App.supportedContentTypes;
			appKey = App.appKey;
		}

		String relativeURL = "Content/AddAction?hash=" + sessionId + "&cid=" + (contentId == null ? "" : contentId) + "&gid=" + (groupId == null ? "" : groupId) + "&dfmp="
				+ URLEncoder.encode(dfmpRequest) + "&df=" + App.getDeviceFeatures().getMask() + "&px=";

		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}

		final String requestString = extendRequest(serviceUrl + relativeURL);
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL requestURL = new URL(requestString);
					urlConnection = (HttpURLConnection) requestURL.openConnection();
					urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
					urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
					urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
					urlConnection.getInputStream().close();
				}
				catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
				finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}.start();

	}

	/**
	 * tags is appended after an ampersand without encoding, so it must already be in name=value
	 * form joined by ampersands. The request runs on its own thread and ignores the response.
	 */
	public void sendPushTags(String tags, String instanceId) {

		if (App.isSandboxApp) {
			serviceUrl = App.serviceURL;
			appDatasource = App.datasource;
			changeSetID = App.changeSetID;
			supportedContentTypes = App.supportedContentTypes;
			appKey = App.appKey;
		}
		final String relativeURL = "Push/ChangeTags?i=" + instanceId + "&" + tags;

		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}

		final String requestString = extendRequest(serviceUrl + relativeURL);

		new Thread() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL requestURL = new URL(requestString);
					urlConnection = (HttpURLConnection) requestURL.openConnection();
					urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
					urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
					urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
					urlConnection.getInputStream().close();
				}
				catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
				finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Loads a resource from a url on a background thread. If a locally cached copy exists it is delivered first; the newly loaded data is then written
	 * to the cache and delivered. If the request fails, the cached copy is delivered instead, and
	 * with none the callback is told the data is inaccessible.
	 * 
	 * @param dataUrl
	 * @param callback
	 * @param forceLoad
	 * @param gaView
	 * @throws Exception
	 */
	public void loadData(final String dataUrl, final DataLoadCallback callback, final boolean forceLoad, final String gaView) throws Exception {
		// Rejects a null or empty URL at once; otherwise returns immediately, and every callback
		// runs on the inner network thread, which the outer thread exists only to start.
		if (dataUrl == null || dataUrl.length() == 0) {
			throw new IllegalArgumentException("empty url - programm error");
		}
		else {
			Thread t = new Thread() {
				@Override
				public void run() {
					Thread inputStreamThread = new Thread(new GetInputStreamTask(dataUrl, new GetInputStreamTask.Callback() {

						@Override
						public void onError(Throwable t) {
							Log.e(TAG, "Stream Error. Attempting to load from prebundle: " + dataUrl + " " + t.getMessage());
							String filePath;
							// URLs under serviceUrl map to cache paths through
							// Utils.convertUrlToFilePath; any other URL has each ? and & replaced
							// by an underscore, so x?a=1&b=2 becomes x_a=1_b=2.
							if (dataUrl.startsWith(serviceUrl)) {
								Log.wtf(TAG, "ServiceURL - " + serviceUrl + "  , DataURL - " + dataUrl);
								filePath = Utils.convertUrlToFilePath(dataUrl);
							}
							else {
								filePath = dataUrl.replaceAll("[\\?\\&]", "_");
								Log.wtf(TAG, "NO ServiceURL, DataURL - " + dataUrl);
							}

							File file = Utils.cacheFileToLocalStorage(context, filePath);
							InputStream stream;
							try {
								stream = new BufferedInputStream(new FileInputStream(file), Utils.BUFFER_SIZE_10K);
								// The local copy is delivered as newly loaded with the current
								// date, so ignoreOld does not skip it and a parsed file older than
								// now is not reused.
								callback.onLoad(stream, Utils.cacheFileToLocalStorage(context, filePath), new Date(), true);
								callback.finish();
							}
							catch (Exception e) {
								// Any failure here, including one thrown by the callback, ends in
								// inaccessible.
								Log.e(TAG, "Exception reading " + dataUrl + " from prebundle: " + t);
								callback.inaccessible();
							}
						}

						@Override
						public void onFinish(InputStream inputStream) {

							String filePath;
							if (dataUrl.startsWith(serviceUrl)) {
								filePath = Utils.convertUrlToFilePath(dataUrl);
							}
							else {
								filePath = dataUrl.replaceAll("[\\?\\&]", "_");
							}
							File file = Utils.cacheFileToLocalStorage(context, filePath);
							InputStream stream;
							try {
								// The cached copy is delivered first, as not newly loaded. If it
								// cannot be opened, only a warning is logged and the fresh load
								// still follows.
								stream = new BufferedInputStream(new FileInputStream(file));
								callback.onLoad(stream, Utils.cacheFileToLocalStorage(context, filePath), new Date(file.lastModified()), false);
							}
							catch (Exception ex) {
								Log.w(TAG, "unable to use precached file " + dataUrl + "  " + ex.getMessage());
							}

							try {
								// loadAndCacheData overwrites the same file with the network data
								// and returns a stream over it, dated now and newly loaded; finish
								// follows only if this onLoad returns normally.
								callback.onLoad(loadAndCacheData(file, inputStream), Utils.cacheFileToLocalStorage(context, filePath), new Date(), true);
								callback.finish();
							}
							catch (Exception e) {
								// On failure neither finish nor inaccessible is called, so the
								// caller hears nothing more after any cached delivery.
								Log.e(TAG, "Error parsing inputStream: " + e);
								Utils.safeClose(inputStream);
							}

						}
					}));
					inputStreamThread.start();
				}
			};
			t.start();
		}
	}

	/**
	 * Copies the network stream into the cache file and returns a buffered stream reading the file
	 * back, so callers get the data from disk. A copy failure is logged and the partly written
	 * file is still returned; if the file cannot be created, the unread network stream is returned
	 * instead.
	 */
	private InputStream loadAndCacheData(File file, InputStream serviceStream) {
		try {
			FileOutputStream fileOutput = new FileOutputStream(file);
			try {
				Utils.copy(serviceStream, fileOutput);
			}
			catch (Exception e) {
				Log.e(TAG, "loadAndCacheData Exception: " + e);
			}
			InputStream stream = new BufferedInputStream(new FileInputStream(file), Utils.BUFFER_SIZE_10K);
			Utils.safeClose(serviceStream);
			Utils.safeClose(fileOutput);
			return stream;
		}
		catch (IOException e) {
			return serviceStream;
		}
	}

	/**
	 * Appends all passkeys as one comma-separated pk parameter and then the location as lat and
	 * lng. Example: passkeys "a b" and "c" turn X?hash=h into X?hash=h&pk=a+b,c; in a URL without
	 * ? the first added parameter starts with ? instead.
	 */
	private String extendRequest(String request) {
		StringBuilder req = new StringBuilder(request);
		final List<Passkey> keys = PasskeysManager.getInstance().getAllPasskeys();
		if (!keys.isEmpty()) {
			req.append(req.indexOf("?") > 0 ? "&" : "?").append("pk=");
			for (Passkey passkey : keys) {
				req.append(URLEncoder.encode(passkey.getKey())).append(",");
			}
			// Drops the comma after the last key.
			req.setLength(req.length() - 1);
		}
		if (lastKnownLocation != null) {
			req.append(req.indexOf("?") > 0 ? "&lat=" : "?lat=").append(lastKnownLocation.getLatitude());
			req.append("&lng=").append(lastKnownLocation.getLongitude());
		}
		return req.toString();
	}

	/**
	 * Later requests carry this location through extendRequest.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Appends one entry holding the request and its local time, then rewrites the whole list to
	 * its file. The date has the form /Date(millis+HHMM)/, for example /Date(1000+0200)/ for 1000
	 * ms in a zone two hours ahead of UTC.
	 */
	private void saveOfflineStats(String relativeURL) {
		if (!isOfflineStatsEnabled) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("date", "/Date(" + new Date().getTime() + getCurrentTimezoneOffset() + ")/");
			object.put("req", relativeURL);
			statsJSONArray.add(object);
			saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the zone offset at the current instant as sign, hours and minutes. Example: 19800000
	 * ms gives 5 hours and 330 % 60 = 30 minutes, so +0530; -12600000 ms gives 3 and 30 after
	 * Math.abs, so -0330.
	 */
	private static String getCurrentTimezoneOffset() {

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		// Taking the offset at the current time includes daylight saving time.
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		String offset = String.format(Locale.getDefault(), "%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

		return offset.replaceAll(":", "");
	}

	/**
	 * Opens the URL with default connection settings on the thread that runs it, reports the
	 * outcome to NetworkMonitor, and then calls onFinish with the open stream or onError with the
	 * failure. Only IOException, which includes a malformed URL, reaches onError.
	 */
	private static class GetInputStreamTask implements Runnable {

		private final String resourceName;
		private final Callback callback;

		GetInputStreamTask(String uri, Callback callback) {
			this.resourceName = uri;
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(resourceName);
				InputStream stream = url.openConnection().getInputStream();
				NetworkMonitor.getInstance().success();
				callback.onFinish(stream);
			}
			catch (IOException e) {
				NetworkMonitor.getInstance().fail();
				callback.onError(e);
			}
		}

		interface Callback {
			void onFinish(InputStream inputStream);

			void onError(Throwable t);
		}
	}

	/**
	 * Returns two fixed beacon entries built in code rather than loaded from the service; each
	 * call creates new objects.
	 */
	public ArrayList<BeaconInfo> getBeaconsInfo() {
		ArrayList<BeaconInfo> beaconsInfo = new ArrayList<BeaconInfo>();

		BeaconInfo beaconInfo = new BeaconInfo();
		beaconInfo.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		beaconInfo.setMajor(59936);
		beaconInfo.setMinor(22446);
		beaconInfo.setName("Beacon 1");
		beaconInfo.setDescription("");
		beaconInfo.setType("");
		beaconInfo.setLatitude("0");
		beaconInfo.setLongitude("0");
		beaconInfo.setMapCoordinateX(216);
		beaconInfo.setMapCoordinateY(305);
		beaconInfo.setPopupViewEntryCID("You are close to beacon 1");

		beaconsInfo.add(beaconInfo);

		BeaconInfo beaconInfo1 = new BeaconInfo();
		beaconInfo1.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		beaconInfo1.setMajor(32164);
		beaconInfo1.setMinor(58315);
		beaconInfo1.setName("Beacon 2");
		beaconInfo1.setDescription("");
		beaconInfo1.setType("");
		beaconInfo1.setLatitude("0");
		beaconInfo1.setLongitude("0");
		beaconInfo1.setMapCoordinateX(216);
		beaconInfo1.setMapCoordinateY(305);
		beaconInfo1.setPopupViewEntryCID("You are close to beacon 2");

		beaconsInfo.add(beaconInfo1);

		return beaconsInfo;
	}

	/**
	 * Reports a region event synchronously, without passkeys or location and without recording it
	 * offline. For In the leave time is sent empty, for Out the enter time; any other status sends
	 * both. Parameters are concatenated without encoding. An unknown host is only logged and opens
	 * no offline window; other IO failures propagate.
	 */
	public void monitorPlayerRegion(String playerID, String instanceID, String enterRegionTiming, String leaveRegionTiming, String latitude, String longitude, String radius, String playerLocationLatitude,
			String playerLocationLongitude, String regionStatus) throws Exception {

		/**
		 * regionStatus = In/Out
		 */

		if (regionStatus.equals("In")) {
			leaveRegionTiming = "";
		}
		else if (regionStatus.equals("Out")) {
			enterRegionTiming = "";
		}

		String relativeURL = "Player/MonitorPlayerRegion/" + playerID + "?i=" + instanceID + "&devType=Android" + "&playerInOutStatus=" + regionStatus + "&regionId=" + "&inRegionDate="
				+ enterRegionTiming + "&outRegionDate=" + leaveRegionTiming + "&latitude=" + latitude + "&longitude=" + longitude + "&radius=" + radius + "&playerLatitude=" + playerLocationLatitude
				+ "&playerLongitude=" + playerLocationLongitude;

		if (!isOffline()) {
			try {
				String requestString = serviceUrl + relativeURL;
				URLConnection urlCon = new URL(requestString).openConnection();
				urlCon.setRequestProperty("User-Agent", App.getUserAgent());
				urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();
				networkUnreachable = false;
			}
			catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Parses every delivery, cached or fresh, so the callback can be called twice, and never
	 * consults the stored parsed copy. The request is made regardless of session or offline state.
	 */
	public void fetchBeacons(String instanceId, String sessionId, final XmlResourceLoadedCallback<Beacons> beaconsReloadedCallback) throws Exception {
		String relativeURL = "IndoorGeofencing/Configuration?i=" + instanceId + "&hash=" + sessionId;

		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);
		final String gaView = null;
		loadData(requestString, new DataLoadCallback() {
			@Override
			public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception {
				try {
					Beacons result = parseDocument(requestString, data, Beacons.FACTORY);
					beaconsReloadedCallback.xmlResourceLoaded(result);
				}
				finally {
					Utils.safeClose(data);
				}
			}

			@Override
			public void inaccessible() {
				beaconsReloadedCallback.xmlResourceLoaded(null);
			}

			@Override
			public void finish() {

			}
		}, true, gaView);

	}

	/**
	 * Queues a Volley request whose future is both the response and the error listener, and blocks
	 * the calling thread for up to REQUEST_TIMEOUT seconds. Interruption, a failed request or a
	 * timeout is passed to errorListener as a VolleyError and null is returned. Volley delivers
	 * results on the main thread by default, so this must be called from another thread.
	 */
	private InputStream runInputStreamRequest(int method, String url, Response.ErrorListener errorListener) {
		RequestFuture<InputStream> future = RequestFuture.newFuture();
		InputStreamRequest request = new InputStreamRequest(method, url, future, future) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Each request carries the user agent in two headers and the device language.
				Map<String, String> params = new HashMap<>();
				params.put("User-Agent", App.getUserAgent());
				params.put("x-bally-useragent", App.getUserAgent());
				params.put("Accept-Language", Locale.getDefault().getLanguage());
				return params;
			}
		};
		MvlSingleton.getInstance(context).getRequestQueue().add(request);
		try {
			return future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		}
		catch (ExecutionException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		}
		catch (TimeoutException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		}
		return null;
	}

}
