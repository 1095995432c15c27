/*
 * Checks App.onCreate under Robolectric: the flags it sets, that AdjustService stays
 * uninitialised, and that the GCM registration intent it starts delivers the instance id to a
 * ContentService on port 8765. It also checks that a later onCreate starts no registration, and
 * that with a changed manufacturer no push service starts. Each test runs
 * SplashScreenActivityTest.resetProcess before and after it.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.talreria.contentservice.ContentService;
import com.talreria.core.ext.AdjustService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * App.onCreate, which Android runs before anything else: the flags from the build's resources,
 * Adjust, and the push registration that reaches the content service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private App app;

    @Before
    public void setUp() {
        SplashScreenActivityTest.resetProcess();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SplashScreenActivityTest.resetProcess();
    }

    @Test
    public void onCreateSetsTheFlagsAndANewPushIdReachesTheService() throws Exception {
        assertEquals("DenormalizedStore", App.datasource);
        assertTrue(App.isTrackingEnabled);
        assertFalse(App.isSandboxApp);
        assertFalse("an empty adjustAppToken leaves Adjust off", AdjustService.isInitialized());

        // getNextStartedService takes the service intent that onCreate queued, so the same intent
        // can be replayed into GCMIntentService below.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        ContentService service = new ContentService(8765, new File("src/main/content"));
        try {
            // Set before the intent service runs, so the registration the service records carries
            // a known id that the assertion can compare.
            App.instanceId = "instance-1";
            Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
            String regId = GCMRegistrar.getRegistrationId(app);
            assertEquals(App.instanceId, service.registration(regId));
        } finally {
            service.stop();
        }

        // This onCreate runs after a registration id has been stored, so no new service start is
        // expected.
        app.onCreate();
        assertNull("a stored id is not registered again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void onAnAmazonDeviceThereIsNoPush() {
        // Clears the services queued by the setUp's onCreate, so the null check below sees only
        // what the onCreate in this test starts.
        shadowOf(app).clearStartedServices();
        // Build.MANUFACTURER is overwritten by reflection and the process is reset, so the
        // following onCreate reads the changed value and the user agent ends with its lower-case
        // form.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        SplashScreenActivityTest.resetProcess();
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(App.getUserAgent().endsWith("/amazon"));
    }
}
