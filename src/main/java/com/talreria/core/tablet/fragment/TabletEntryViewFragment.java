/*
 * Displays one content item at a time in a WebView and records what was shown in a static History
 * that outlives the fragment. updateEntryView stores the requested entry in current and loads it
 * at once when the view exists; otherwise onActivityCreated loads it later. load asks the resource
 * manager for a map item or a content item and drops any answer that arrives after current has
 * moved on. show renders the item and refreshes the bookmark buttons from BookmarkManager, and
 * after each page finishes a location-aware page is given the last known position.
 */
package com.talreria.core.tablet.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.MapViewFragmentActivity;
import com.talreria.core.R;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;

/**
 * The tablet's entry pane (R.id.entry_view_fragment): shows one content item in a WebView and
 * keeps the history that Back walks through. Links go to the activity's helper first, like on
 * the phone's entry screen.
 */
public class TabletEntryViewFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TabletEntryViewFragment";

    /**
     * Set by the pager just before it shows an earlier entry, so that entry is not recorded again.
     */
    public static boolean isBackButtonPress = false;
    /**
     * Static, so the history survives a new fragment instance and is shared by every instance of
     * this pane.
     */
    public static History goBackObject = new History();

    /**
     * The entry most recently requested; load callbacks compare against it to drop stale answers.
     */
    private Entry current;
    /**
     * The entry whose load was last started; onActivityCreated compares it with current so a
     * request made before attachment is loaded then, but not twice.
     */
    private Entry loaded;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_entry_view, container, false);
        webView = (WebView) view.findViewById(R.id.tabletEntryWebView);
        // JavaScript is needed at least for the locationUpdateFunction call that updateLocation
        // makes.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True means the helper handled the link and the WebView stays on its page; a
                // detached fragment returns false and lets the WebView follow the link itself.
                return getActivity() != null && ((MVLBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, current.getEntryId(), url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page load, so the position call is made once the page's script
                // has loaded.
                updateLocation();
            }
        });
        ImageView setBookmarkButton = (ImageView) view.findViewById(R.id.setBookmarkButton);
        setBookmarkButton.setImageResource(R.drawable.ic_add_bookmark);
        setBookmarkButton.setOnClickListener(this);
        ImageView removeBookmarkButton = (ImageView) view.findViewById(R.id.removeBookmarkButton);
        removeBookmarkButton.setImageResource(R.drawable.ic_menu_bookmarks);
        removeBookmarkButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only a request that arrived while the pane had no activity; if updateEntryView
        // already loaded it, loaded equals current and nothing repeats.
        if (current != null && loaded != current) {
            load();
        }
    }

    /**
     * Shows the entry and records it in the history, unless Back asked for it or it is already
     * the last one. A pane that is not attached yet loads it once it is.
     */
    public void updateEntryView(String entryId, FragmentActivity activity, boolean isDefaultPage, boolean isMap, boolean isHtmlActiveLocation) {
        current = new Entry(entryId, isDefaultPage, isMap, isHtmlActiveLocation);
        // Back presses and repeats of the newest entry are not recorded: showing entry "a" twice
        // in a row keeps one "a" at the end of the history.
        if (!isBackButtonPress && !(goBackObject.hasContent() && TextUtils.equals(entryId, goBackObject.lastContent().getEntryId()))) {
            goBackObject.addContent(current);
        }
        // The flag covers a single call, so the next ordinary update is recorded again.
        isBackButtonPress = false;
        // Without an activity or a view, the entry waits in current for onActivityCreated.
        if (getActivity() != null && webView != null) {
            load();
        }
    }

    private void load() {
        // The entry is captured so the callbacks can tell whether it is still current when they
        // return.
        final Entry entry = current;
        loaded = entry;
        final MVLBaseAppActivity activity = (MVLBaseAppActivity) getActivity();
        try {
            if (entry.isMap()) {
                // Devices without Google Maps show the map item's place on a web map instead.
                String mapId = entry.getEntryId() != null ? entry.getEntryId() : MapViewFragmentActivity.MVLMapFragment.DEFAULT_MAP;
                // A null id asks for the default map; the callback may arrive off the UI thread,
                // so the WebView is touched only inside runOnUiThread.
                BaseAppHelper.getResourceManager().getMapItem(activity.getSessionId(false), mapId, new XmlResourceLoadedCallback<MapItem>() {
                    @Override
                    public void xmlResourceLoaded(final MapItem mapItem) {
                        // A null item, a newer request or a detached fragment each make the answer
                        // be dropped.
                        if (mapItem != null && entry == current && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ContentHeader header = mapItem.getContentHeader();
                                    webView.loadUrl("https://maps.google.com/maps?q=" + header.getLatitude() + "," + header.getLongitude());
                                }
                            });
                        }
                    }
                });
                // Map entries stop here, so they never reach show and leave the bookmark buttons
                // as they were.
                return;
            }
            BaseAppHelper.getResourceManager().getContentItem(activity.getSessionId(false), entry.getEntryId(), new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(final ContentItem contentItem) {
                    if (contentItem != null && entry == current && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show(contentItem);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "load " + entry.getEntryId(), e);
        }
    }

    private void show(ContentItem contentItem) {
        // Stored in the pager's static field, which onClick later reads for the bookmark actions.
        TabletFragmentTabsPager.contentItem = contentItem;
        String detail = contentItem.getContentDetail();
        String type = contentItem.getContentHeader().getContentDataType();
        // Images and documents are URLs to open; any other type with a detail is HTML text to
        // render.
        if ("Image".equals(type) || "Document".equals(type)) {
            webView.loadUrl(detail);
        } else if (detail != null) {
            // As on the phone: the page's own viewport tag is cut out and the escaped markup
            // decoded.
            int mvInd = detail.indexOf("<meta name=\"viewport\"");
            // An index of 0 is ignored; the tag is cut through its closing "/>", so a<meta
            // name="viewport" x/>b becomes ab.
            if (mvInd > 0) {
                detail = detail.substring(0, mvInd) + detail.substring(detail.indexOf("/>", mvInd) + 2);
            }
            detail = detail.replaceAll("\\'www.", "\\'http://www.").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
            webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
        }
        // Zoom follows the header flag and is set again for every item shown, so one zoomable page
        // does not leave zoom on for the next.
        webView.getSettings().setSupportZoom(contentItem.getContentHeader().isForZoom());
        webView.getSettings().setBuiltInZoomControls(contentItem.getContentHeader().isForZoom());
        showBookmarkState(contentItem.getContentHeader());
    }

    /**
     * One of the two buttons shows, for an entry that may be bookmarked: add, or remove when it
     * already is.
     */
    private void showBookmarkState(ContentHeader header) {
        boolean isBookmarked = BookmarkManager.getInstance().isBookmarked(header.getCid());
        // For a bookmarked item only the remove button shows; for one not bookmarked, add shows
        // only when the header allows bookmarking, otherwise neither shows.
        getView().findViewById(R.id.setBookmarkButton).setVisibility(header.isForBookmark() && !isBookmarked ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The header comes from the pager's shared item set by show, so clicks act on the last
        // item rendered.
        ContentHeader header = TabletFragmentTabsPager.contentItem.getContentHeader();
        if (v.getId() == R.id.setBookmarkButton) {
            Bookmark bookmark = new Bookmark();
            bookmark.setId(header.getCid());
            bookmark.setTitle(header.getTitle());
            bookmark.setSummary(header.getSummary());
            BookmarkManager.getInstance().saveBookmark(bookmark);
        } else {
            BookmarkManager.getInstance().removeBookmark(header.getCid());
        }
        // Reading the state again after saving or removing swaps which button is visible.
        showBookmarkState(header);
    }

    /**
     * An active-location page gets the last known position through its locationUpdateFunction.
     */
    private void updateLocation() {
        // Needs a current active-location entry, an attached activity and fine-location
        // permission; otherwise the page gets no position.
        if (current == null || !current.isHtmlActiveLocation() || getActivity() == null
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, and the first one in the list with a last known fix is
        // used; with none, nothing is sent.
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                // The position is pushed into the page by loading a javascript: URL into the same
                // WebView.
                webView.loadUrl("javascript:locationUpdateFunction(" + l.getLatitude() + "," + l.getLongitude() + "," + l.getAltitude() + ","
                        + l.getAccuracy() + "," + l.getAccuracy() + "," + 10 * 1000L + ")");
                return;
            }
        }
    }

    /**
     * One shown entry with the flags it was shown with.
     */
    public static class Entry {
        private final String entryId;
        private final boolean isDefaultPage;
        private final boolean isMap;
        private final boolean isHtmlActiveLocation;

        Entry(String entryId, boolean isDefaultPage, boolean isMap, boolean isHtmlActiveLocation) {
            this.entryId = entryId;
            this.isDefaultPage = isDefaultPage;
            this.isMap = isMap;
            this.isHtmlActiveLocation = isHtmlActiveLocation;
        }

        public String getEntryId() {
            return entryId;
        }

        public boolean isDefaultPage() {
            return isDefaultPage;
        }

        public boolean isMap() {
            return isMap;
        }

        public boolean isHtmlActiveLocation() {
            return isHtmlActiveLocation;
        }
    }

    /**
     * The entries shown, oldest first; the last one is on screen.
     */
    public static class History {
        private final ArrayList<Entry> entries = new ArrayList<Entry>();

        public boolean hasContent() {
            return !entries.isEmpty();
        }

        /**
         * Package-private, so code outside this package can read and drop entries but cannot add
         * them.
         */
        void addContent(Entry entry) {
            entries.add(entry);
        }

        /**
         * Drops the entry on screen.
         */
        public void removeContent() {
            // The history must not be empty; on an empty list this throws
            // IndexOutOfBoundsException.
            entries.remove(entries.size() - 1);
        }

        /**
         * The entry to show, or null when the history is empty.
         */
        public Entry lastContent() {
            // updateEntryView checks hasContent first, but this method also answers null on its
            // own.
            return entries.isEmpty() ? null : entries.get(entries.size() - 1);
        }
    }
}
