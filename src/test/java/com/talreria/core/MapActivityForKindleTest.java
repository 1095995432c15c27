/*
 * Tests that the Kindle map screen loads a Google Maps page centred on the expected point. The
 * screen is reached in two ways: from a MapList link fired on the main screen, or from a direct
 * intent while the build reports the manufacturer "Amazon". Each test clears process-wide app
 * state and then starts a ContentService on port 8765 that serves src/main/content. The page
 * helper reads the HTML from the web view's last loadDataWithBaseURL call, which may arrive only
 * after the screen has opened.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.talreria.contentservice.ContentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/**
 * The map screen of MapList links and of Amazon devices: a Google Maps page in a web view under the
 * tabs and category buttons, with the content service stand-in serving the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityForKindleTest {
    private ContentService service;

    @Before
    public void startService() throws Exception {
        // The reset must come before the service and the app start, so that no value cached by an
        // earlier test survives into this one.
        SplashScreenActivityTest.resetProcess();
        service = new ContentService(8765, new File("src/main/content"));
    }

    @After
    public void stopService() {
        service.stop();
        SplashScreenActivityTest.resetProcess(); // App keeps the maker and its user agent once read
    }

    private static String page(MapActivityForKindle screen) {
        // Polls up to 100 times with 50 ms of settling each, so it waits about 5 seconds at most.
        // If no page has loaded by then, the read below dereferences null and the test fails.
        for (int i = 0; i < 100 && shadowOf(web(screen)).getLastLoadDataWithBaseURL() == null; i++) {
            Launcher.settle(50);
        }
        return shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
    }

    private static WebView web(MapActivityForKindle screen) {
        return (WebView) screen.findViewById(R.id.contentWebView);
    }

    @Test
    public void aMapListLinkOpensTheMapScreenCentredOnTheList() {
        FragmentTabsPager main = Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        // The link is handled as an action on the main screen. The test then takes the intent it
        // started from the shadow application instead of building one itself.
        main.getBaseAppActivityHelper().doAction(null, null, "dfmp://MapList/places");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MapActivityForKindle screen = Launcher.follow(link, MapActivityForKindle.class, 30000);
        assertNotNull(screen);
        assertTrue(page(screen).contains("new google.maps.LatLng(51.5033,-0.1196)"));
    }

    @Test
    public void onAnAmazonDeviceItShowsTheItemPageUnderItsTabsAndCategoryButtons() {
        // Set before the app starts, so the user agent the app builds carries the "/amazon" ending
        // that is checked below.
        ShadowBuild.setManufacturer("Amazon");
        Launcher.follow(AppStartTest.launcher(), FragmentTabsPager.class, 30000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityForKindle.class)
                .putExtra(MapActivityForKindle.ITEM_ID_PARAM, "harbour");
        MapActivityForKindle screen = Launcher.follow(intent, MapActivityForKindle.class, 30000);

        assertTrue(page(screen).contains("new google.maps.LatLng(51.5033,-0.1196)"));
        assertTrue(web(screen).getSettings().getUserAgentString().endsWith("/amazon"));
        String tabs = Launcher.texts(screen.findViewById(R.id.tabsContent), new StringBuilder());
        assertTrue(tabs, tabs.contains("Home") && tabs.contains("Map") && tabs.contains("Social"));
        // The category toggle is found by its tag, which is the first category of the configured
        // tab at index 2.
        ToggleButton places = (ToggleButton) screen.findViewById(R.id.categoriesContainer).findViewWithTag(
                screen.getApplicationConfiguration().getTabs().get(2).getCategories().get(0));
        assertEquals("Places", places.getText().toString());
        assertTrue(places.isChecked());
    }
}
