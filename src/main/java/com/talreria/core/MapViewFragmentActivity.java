/*
 * Shows, in a native map view, either one content item as a marker or a content list as markers
 * fitted into view, together with the device's own position. The activity adds MVLMapFragment with
 * the intent extras as its arguments and forwards resume, pause, clicks and back to a fragment
 * helper it creates on first use. In the fragment, onCreateView asks the activity for the
 * application configuration, and onResult then requests the map asynchronously. onMapReady sets up
 * the map and location updates before showItems fetches the item or the list. Fetch callbacks move
 * to the UI thread and call one of the two setItems overloads, each of which clears the map first.
 */
package com.talreria.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.List;

/**
 * Activity shell: all map UI lives in MVLMapFragment, and this class supplies the helper and
 * forwards lifecycle and input to it.
 */
public class MapViewFragmentActivity extends MVLBaseAppActivity {

    private static final String TAG = "MapViewFragmentActivity";
    /**
     * Created on first use by getBaseAppActivityHelper; every use in this class goes through that
     * getter, so it is set whenever it is used.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;

    /**
     * Left empty: this screen builds no base UI of its own.
     */
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {

    }

    @Override
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second map over it.
        if (savedInstanceState == null) {
            MVLMapFragment fragment = new MVLMapFragment();
            // The fragment reads "category" and "map_list_category" from these arguments; the
            // empty bundle keeps getArguments non-null when the intent has no extras.
            fragment.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Facebook app event logging is activated only when an app id is configured.
        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }
        getBaseAppActivityHelper().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
    }

    @Override
    public void onClick(View view) {
        getBaseAppActivityHelper().onClick(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always reported as handled; with the "start" extra the helper handles it,
        // otherwise super runs and its result is discarded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean finishOnBack = getIntent().getBooleanExtra("start", false);
            if (finishOnBack) {
                getBaseAppActivityHelper().onBackPressed();
            } else {
                super.onKeyDown(keyCode, event);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Fragment holding the MapView, which must receive each lifecycle call as the Maps SDK
     * requires. It is also the location listener, the configuration callback and the map-ready
     * callback.
     */
    public static class MVLMapFragment extends Fragment implements LocationListener,
            BaseAppHelper.ApplicationConfigurationCallbackHandler, OnMapReadyCallback {
        /**
         * Means no particular item: onMapReady turns it into a null item id, so showItems falls
         * back to the configured default list, or to this id when none is configured.
         */
        public static final String DEFAULT_MAP = "Map-Default";
        /**
         * Set in onMapReady and null until then, so an options menu built earlier keeps its
         * layout's titles.
         */
        private ApplicationConfiguration applicationConfiguration;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Required for onCreateOptionsMenu to be called for this fragment.
            setHasOptionsMenu(true);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        @Override
        public void onPause() {
            super.onPause();

            // The null checks cover calls made before onCreateView has created the MapView; the
            // same holds for the forwarding methods below.
            if (mMapView != null)
                mMapView.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            if (mMapView != null)
                mMapView.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if (mMapView != null)
                mMapView.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            super.onStart();

            if (mMapView != null)
                mMapView.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();

            if (mMapView != null)
                mMapView.onStop();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();

            if (mMapView != null)
                mMapView.onLowMemory();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Created once in onCreateView and kept for the fragment's lifetime.
         */
        private MapView mMapView;
        /**
         * Null until onMapReady; updateLocationUI and initializeMap test for it, and the other
         * users run only after onMapReady has set it.
         */
        private GoogleMap mGoogleMap;
        /**
         * The inflated layout is kept so that a recreated view reuses the same MapView instead of
         * inflating and creating a new one.
         */
        private View mMapViewContainer = null;
        /**
         * Read from the "category" argument in onMapReady.
         */
        String categoryKey;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // mMapView.onCreate must run once, before the other forwarded lifecycle calls, so it
            // sits inside this first-inflate branch.
            if (mMapViewContainer == null) {
                mMapViewContainer = inflater.inflate(R.layout.map_view, container, false);

                mMapView = (MapView) mMapViewContainer.findViewById(R.id.map);
                mMapView.setFitsSystemWindows(true);
                mMapView.animate();
                mMapView.startLayoutAnimation();
                mMapView.onCreate(savedInstanceState);
            }
            // Requests the map on every view creation, once the configuration is there (onResult);
            // onMapReady then applies the settings and loads the content.
            ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration(this);
            return mMapViewContainer;
        }

        @Override
        public void onMapReady(GoogleMap map) {
            mGoogleMap = map;
            if(mGoogleMap!= null )
            {
                // Setting an info window adapter allows us to change the both the contents and look of the
                // info window.
                mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Because getInfoWindow returns a full custom frame, the map does not
                        // consult getInfoContents; the window shows the marker's title and
                        // snippet, which setItems fills from the content header.
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = inflater.inflate(R.layout.map_info_window, null);

                        // Getting reference to the TextView to set
                        // title
                        TextView tvLocality = (TextView) v.findViewById(R.id.tv_locality);

                        // Getting reference to the TextView to set
                        // snippet
                        TextView tvSnippet = (TextView) v.findViewById(R.id.tv_snippet);
                        marker.getPosition();

                        // Setting the title for the InfoWindow
                        tvLocality.setText(marker.getTitle());

                        // Setting the snippet
                        tvSnippet.setText(marker.getSnippet());

                        // Returning the view containing InfoWindow
                        // contents
                        return v;

                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        // Not used while getInfoWindow returns a view.
                        return null;
                    }
                });
            }
            // zoomBy is relative to the current zoom; a later camera move for the location or the
            // content sets the zoom absolutely.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomBy(15));

            mGoogleMap.setBuildingsEnabled(true);
            mGoogleMap.setIndoorEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);

            LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);

            // Asks for fine accuracy at low power, allows cost, and needs no altitude or bearing;
            // getBestProvider with true returns only an enabled provider, or null, and with null
            // no location is used at all.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // get the best provider (GPS or Network)
            String provider = locationManager.getBestProvider(criteria, true);

            if (provider != null) {
                // Without the fine location permission the map does not centre on the device,
                // receives no updates, and the my-location layer is not turned on here.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // A last known fix, if there is one, turns on the my-location layer through
                    // onLocationChanged and centres the map at zoom 15 until the content moves the
                    // camera.
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        // If location is not null, set map initial location
                        // to current GPS position location
                        onLocationChanged(location);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                    }

                    // update location every 60 sec or 1 meters changed
                    locationManager.requestLocationUpdates(provider, 60000, 1, this);
                }
            }
            // Arguments are read only once the map is ready, so values that initializeMap merged
            // in earlier are used here.
            categoryKey = getArguments().getString("category");
            // The configuration is taken from the activity here, not from the value onResult
            // received.
            applicationConfiguration = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration();
            // The pager passes DEFAULT_MAP when it names no item, so the list or the default applies.
            itemId = DEFAULT_MAP.equals(categoryKey) ? null : categoryKey;
            listId = getArguments().getString("map_list_category");
            // Example: category "Map-Default" with no map_list_category makes both ids null, so
            // showItems uses the configured default list.
            showItems(applicationConfiguration, itemId, listId);
        }

        /**
         * Shows one item: the marker and the camera use the ContentLocation's coordinates, while
         * the title, summary and colour come from the header.
         */
        private void setItems(MapItem mapItem) {
            final ContentLocation contentLocation = mapItem.getContentLocation();
            ContentHeader contentHeader = mapItem.getContentHeader();

            LatLng latLng = new LatLng(contentLocation.getLatitude(), contentLocation.getLongitude());
            // Each delivery (the cached copy, then the fresh one) replaces what the map shows.
            mGoogleMap.clear();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(contentHeader.getTitle());
            markerOptions.snippet(contentHeader.getSummary());
            Marker newMark = mGoogleMap.addMarker(markerOptions);
            // Only red, green and purple recolour the marker; any other code, or none, keeps the
            // default marker.
            if (contentHeader.getColorCode()!=null) {
                switch (contentHeader.getColorCode()) {
                    case "red":
                        newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        break;
                    case "green":
                        newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        break;
                    case "purple":
                        newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                        break;
                }
            }
            Log.wtf(TAG, "Map Type: " + contentLocation.getMapViewType());
            // The type is reset to normal first, so a value not listed below shows the normal map;
            // "Custom" selects the terrain type.
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            switch (contentLocation.getMapViewType()) {
                case "Hybrid":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case "Map":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case "Satellite":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case "Custom":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
            }
            // Recentres on the same point without changing the zoom set above; the info window
            // then opens through the adapter set in onMapReady.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            newMark.showInfoWindow();
        }

        /**
         * Places one marker for each positioned header across all content groups and fits the
         * camera to those markers.
         */
        private void setItems(CategoryContentList categoryContentList) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            boolean positioned = false;
            mGoogleMap.clear();
            for (CategoryContent cat : categoryContentList.getCategoryContent()) {
                for (ContentHeader item : cat.getHeaders()) {
                    // Exactly (0, 0) is taken as no position, while (0, 3.2) is still placed.
                    if (item.getLatitude() == 0 && item.getLongitude() == 0) {
                        continue;
                    }
                    Marker newMark = mGoogleMap
                            .addMarker(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).title(item.getTitle())
                                    .snippet(item.getSummary()));
                    if (item.getColorCode()!=null) {
                        switch (item.getColorCode()) {
                            case "red":
                                newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                break;
                            case "green":
                                newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                break;
                            case "purple":
                                newMark.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                                break;
                        }
                    }
                    // Example: markers at (10, 20) and (12, 25) give bounds from (10, 20) to (12,
                    // 25).
                    b.include(newMark.getPosition());
                    positioned = true;
                }
            }
            // The 15 is padding in pixels; with no positioned header the camera stays.
            if (positioned) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 15));
            }
        }

        /**
         * Updates were requested only with the permission granted, so they are removed under the
         * same check before the fragment, and then the MapView, are destroyed.
         */
        @Override
        public void onDestroy() {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getActivity()
                        .getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(this);
            }

            super.onDestroy();

            mMapView.onDestroy();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Last location reported while the fine location permission was granted; updateLocationUI
         * turns the my-location layer on or off depending on whether it is set.
         */
        Location mCurrentLocation;

        /**
         * Called once from onMapReady with the last known fix, and afterwards by the location
         * manager; the location is stored only while the permission is granted.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                mCurrentLocation = location;
            }
            updateLocationUI();
        }

        /**
         * init only requests the map; each request leads to one more onMapReady on this fragment
         * and so to another content load.
         */
        @Override
        public void onResult(ApplicationConfiguration applicationConfiguration) {
            init(applicationConfiguration);
        }

        private void init(ApplicationConfiguration applicationConfiguration) {
            mMapView.getMapAsync(this);
        }

        /**
         * Ids taken in onMapReady; showItems receives ids as parameters, which shadow these
         * fields.
         */
        String itemId;
        String listId;

        /**
         * Shows other ids on this map: the arguments take them, so a later onMapReady uses them
         * too, and a map that is already ready loads them at once.
         */
        public void initializeMap(Bundle bundle) {
            getArguments().putAll(bundle);
            if (mGoogleMap != null) {
                // Unlike in onMapReady, the category is passed as it is, so "Map-Default" here
                // loads the default item rather than the configured default list.
                showItems(applicationConfiguration, bundle.getString("category"), bundle.getString("map_list_category"));
            }
        }

        /**
         * When both ids are null, the fallback is a non-empty default list id from the
         * configuration, else the DEFAULT_MAP item; an item id, when present, takes precedence
         * over the list id.
         */
        private void showItems(ApplicationConfiguration applicationConfiguration,
                               String itemId, String listId) {
            Utils.disableThreadPolicy();
            if (itemId == null && listId == null) {
                if (applicationConfiguration.getDefaultMapListID() != null && applicationConfiguration.getDefaultMapListID().length() > 0) {
                    listId = applicationConfiguration.getDefaultMapListID();
                } else {
                    itemId = DEFAULT_MAP;
                }
            }
            try {
                if (itemId != null) {
                    BaseAppHelper.getResourceManager().getMapItem(
                            ((MVLBaseAppActivity) getActivity()).getSessionId(false),
                            itemId,
                            new XmlResourceLoadedCallback<MapItem>() {
                                @Override
                                public void xmlResourceLoaded(final MapItem mapItem) {
                                    // The map may only be changed on the UI thread, so setItems
                                    // runs through runOnUiThread; a null item leaves the map
                                    // unchanged.
                                    if (mapItem != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mMapView.invalidate();
                                                setItems(mapItem);
                                            }
                                        });
                                    }
                                }
                            });
                } else {
                    BaseAppHelper.getResourceManager().getCategoryContentList(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration(),
                            ((MVLBaseAppActivity) getActivity()).getSessionId(false), listId, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                        @Override
                        public void xmlResourceLoaded(final CategoryContentList categoryContentList) {
                            if (categoryContentList != null) {

                                // A single entry is shown as one map item, otherwise all entries are placed on the map
                                if (categoryContentList.getCategoryContent().size() == 1 && categoryContentList.getCategoryContent().get(0).getHeaders().size() == 1) {

                                    try {

                                        // The single header's cid is fetched as a full map item,
                                        // so the marker uses its ContentLocation and the item's
                                        // map type instead of the header's coordinates. Example:
                                        // one group with one header takes this path, while one
                                        // group with two headers, or two groups with one header
                                        // each, are placed as a list.
                                        List<ContentHeader> headers = categoryContentList
                                                .getCategoryContent().get(0).getHeaders();
                                        BaseAppHelper
                                                .getResourceManager()
                                                .getMapItem(((MVLBaseAppActivity) getActivity()).getSessionId(false),
                                                        headers.get(0).getCid(),
                                                        new XmlResourceLoadedCallback<MapItem>() {
                                                            @Override
                                                            public void xmlResourceLoaded(final MapItem mapItem) {
                                                                if (mapItem != null) {
                                                                    getActivity()
                                                                            .runOnUiThread(
                                                                                    new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            mMapView
                                                                                                    .invalidate();

                                                                                            setItems(mapItem);

                                                                                        }
                                                                                    });
                                                                }
                                                            }
                                                        });
                                    } catch (final Exception e) {
                                        // A failure while starting this nested request is logged
                                        // and leaves the map as it was.
                                        Log.e(TAG,
                                                "init activity", e);
                                    }
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMapView.invalidate();
                                            setItems(categoryContentList);
                                        }
                                    });
                                }
                            }
                        }
                    });

                }
            }
            catch (final Exception e) {
                // Failures while starting either request are logged, and the map keeps whatever it
                // showed before.
                Log.e(TAG, "init activity", e);
            }
        }

        /**
         * Example: a configured button text "Nearby" retitles the menu's second item; a null or
         * empty text, or a configuration that onMapReady has not set yet, keeps the title from the
         * menu file.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.map, menu);
            if (applicationConfiguration != null && applicationConfiguration.getDefaultMapButtonText() != null && !applicationConfiguration.getDefaultMapButtonText().equals("")) {
                menu.getItem(1).setTitle(applicationConfiguration.getDefaultMapButtonText());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Every item is consumed here with no further action.
            return true;
        }

        /**
         * Returns early before onMapReady; otherwise the my-location layer and its button follow
         * whether a location has been stored, which happens only while the permission is granted.
         */
        private void updateLocationUI() {
            if (mGoogleMap == null) {
                return;
            }

            if (mCurrentLocation != null) {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mGoogleMap.setMyLocationEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mCurrentLocation = null;
            }
        }
    }

}
