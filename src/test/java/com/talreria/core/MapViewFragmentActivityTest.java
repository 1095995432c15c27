/*
 * Tests the map page in its phone, link, tablet and stand-alone forms, with the content service on
 * port 8765 serving src/main/content. mapTab opens the main screen through a launcher start and
 * then sends it a second intent for tab 2, carrying the "places" tag and any extra key/value
 * pairs. fragment picks the MVLMapFragment out of the support fragment manager. map asks the
 * fragment's MapView for its GoogleMap and idles the looper so that the callback can deliver it.
 * assertPlaces checks the three markers of the places list, in order, together with a camera that
 * frames them.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.talreria.contentservice.ContentService;
import com.talreria.core.MapViewFragmentActivity.MVLMapFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * The Map page of the phone main screen (the Map tab's MVLMapFragment) and MapViewFragmentActivity,
 * with the content service stand-in serving the sample content: the Map tab's default list is
 * "places" (harbour red, museum green, lighthouse purple); harbour is also a map item (Hybrid).
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentActivityTest {
    /**
     * Index of the Map tab. It is sent as ITEM_POSITION on phones and selected as the navigation
     * item on tablets.
     */
    private static final int MAP_TAB = 2;
    private ContentService service;

    @Before
    public void startService() throws Exception {
        SplashScreenActivityTest.resetProcess();
        service = new ContentService(8765, new File("src/main/content"));
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The phone main screen on the Map tab, started as the app's map links start it. */
    static FragmentTabsPager mapTab(String... extras) {
        // A full launcher start runs first, so the intent below reaches an app that has already
        // completed its splash start.
        Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentTabsPager.class)
                .putExtra(FragmentTabsPager.ITEM_POSITION, MAP_TAB).putExtra("tag", "places");
        // Extras are read as key/value pairs: ("a","b","c","d") becomes a=b and c=d. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Launcher.follow(intent, FragmentTabsPager.class, 30000);
    }

    static MVLMapFragment fragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MVLMapFragment) return (MVLMapFragment) f;
        }
        // Returns null when no such fragment is attached, so map() then fails with a
        // NullPointerException.
        return null;
    }

    static GoogleMap map(Fragment f) {
        // A one-element array lets the anonymous callback hand its result back, because it can
        // only capture final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) f.getView().findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        // The callback runs while the looper idles. If it has not run by then, the method returns
        // null.
        Launcher.idle();
        return map[0];
    }

    /** Checks the markers and camera of the places list: one per header, all in view. */
    static void assertPlaces(GoogleMap map) {
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        assertEquals("Harbour office", markers.get(0).getTitle());
        assertEquals("Ships, maps and a lighthouse lens.", markers.get(1).getSnippet());
        // Hues are checked by index, so marker order must follow the order of the list's headers:
        // red, green, then violet.
        assertEquals(BitmapDescriptorFactory.HUE_RED, markers.get(0).getIcon().getHue(), 0);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, markers.get(1).getIcon().getHue(), 0);
        assertEquals(BitmapDescriptorFactory.HUE_VIOLET, markers.get(2).getIcon().getHue(), 0);
        CameraPosition camera = map.getCameraPosition();
        // The expected target (51.50325, -0.11925) is not the harbour's own position (51.5033,
        // -0.1196). This shows the camera is placed to fit all three markers, not centred on the
        // first one. The zoom bounds are deliberately loose.
        assertEquals(51.50325, camera.target.latitude, 1e-6);
        assertEquals(-0.11925, camera.target.longitude, 1e-6);
        assertTrue("fits the places: " + camera, camera.zoom > 12 && camera.zoom < 18);
    }

    @Test
    public void theMapTabShowsTheConfiguredDefaultListAndItsMenuTheDefaultMapButton() {
        FragmentTabsPager pager = mapTab();
        assertPlaces(map(fragment(pager)));

        // The PopupMenu serves only to obtain a Menu instance for onCreatePanelMenu to fill.
        Menu menu = new PopupMenu(pager, pager.getWindow().getDecorView()).getMenu();
        pager.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("All places", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void aMapLinkShowsTheItemWithItsColourMapTypeAndInfoWindow() {
        FragmentTabsPager main = Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        // A Map link for a single item. Its started intent is taken from the shadow application
        // and then followed.
        main.getBaseAppActivityHelper().doAction(null, null, "dfmp://Map/harbour");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentTabsPager pager = Launcher.follow(link, FragmentTabsPager.class, 30000);
        MVLMapFragment fragment = fragment(pager);
        GoogleMap map = map(fragment);

        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(51.5033, marker.getPosition().latitude, 0);
        assertEquals(-0.1196, marker.getPosition().longitude, 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, marker.getIcon().getHue(), 0);
        // The harbour item carries the hybrid map type, and its only marker is expected to have
        // its info window open.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(marker, map.getInfoWindowMarker());
        String shown = Launcher.texts(fragment.getView(), new StringBuilder());
        assertTrue(shown, shown.contains("Harbour office") && shown.contains("Quay Street 1"));
    }

    @Test
    public void aPassedListBeatsTheDefaultAndAListWithoutPositionsLeavesTheCamera() {
        // A list passed as MAP_LIST_PARAM replaces the default "places". "news" gives one marker,
        // and the camera moves to its latitude.
        GoogleMap news = map(fragment(mapTab(FragmentTabsPager.MAP_LIST_PARAM, "news")));
        assertEquals(1, news.getMarkers().size());
        assertEquals(51.5033, news.getCameraPosition().target.latitude, 0);

        GoogleMap alerts = map(fragment(mapTab(FragmentTabsPager.MAP_LIST_PARAM, "alerts")));
        assertEquals(0, alerts.getMarkers().size());
        // "alerts" yields no markers, and the camera stays at latitude 0, the map's starting
        // target.
        assertEquals(0, alerts.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void anItemBeatsAList() {
        // With both an item and a list passed, only the item's single marker and its hybrid map
        // type are shown.
        GoogleMap map = map(fragment(mapTab(FragmentTabsPager.CATEGORY_PARAM, "harbour", FragmentTabsPager.MAP_LIST_PARAM, "places")));
        assertEquals(1, map.getMarkers().size());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void theTabletMapPaneShowsTheSameMarkers() {
        TabletFragmentTabsPager pager = Launcher.follow(AppStartTest.launcher(), TabletFragmentTabsPager.class, 30000);
        pager.getSupportActionBar().setSelectedNavigationItem(MAP_TAB);
        // Two seconds of settling give the tab switch time to attach and show the pane before it
        // is looked up.
        Launcher.settle(2000);
        Fragment pane = pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
        assertTrue(pane instanceof TabletMapViewFragment && pane.isVisible());
        assertPlaces(map(pane));
    }

    @Test
    public void mapViewFragmentActivityShowsItsMapFragmentWhenStartedBeforeTheConfigurationIsLoaded() {
        // Started directly, without the launcher start that the other tests use, so the activity
        // must load the places list by itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewFragmentActivity.class);
        Activity activity = Launcher.follow(intent, MapViewFragmentActivity.class, 30000);
        MVLMapFragment fragment = fragment((FragmentActivity) activity);
        assertNotNull(fragment);
        assertTrue(fragment.isVisible());
        assertPlaces(map(fragment));
    }
}
