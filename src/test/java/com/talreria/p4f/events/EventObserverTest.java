/*
 * Posts events on the game plug-in's observable and checks what EventObserver passes to Adjust,
 * read from the packages that the proxy handler collects. startAdjust installs the proxy as the
 * package, click and attribution handler before AdjustService.init, starts a session by resuming
 * an activity, registers the observer, then clears packages. stopAdjust resets AdjustService's
 * initialized flag. events polls packages for EVENT kinds, since they can arrive after post
 * returns.
 */
package com.talreria.p4f.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IAttributionHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.evnerel.sgp4f.P4fAndroidHelper;
import com.evnerel.sgp4f.P4fObservableInfo;
import com.talreria.core.ext.AdjustService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Play4Fun events posted on the game plug-in's observable reach Adjust. Adjust's package, click
 * and attribution handlers are taken by the test, so nothing is sent anywhere.
 */
@RunWith(RobolectricTestRunner.class)
public class EventObserverTest {
    /**
     * A copy-on-write list, because packages may be added on another thread while the test thread
     * reads them.
     */
    private static final List<ActivityPackage> packages = new CopyOnWriteArrayList<ActivityPackage>();
    /**
     * One proxy implements all three handler interfaces; it keeps each addPackage argument and
     * returns null for any other call.
     */
    private static final Object handlers = Proxy.newProxyInstance(EventObserverTest.class.getClassLoader(),
            new Class<?>[]{IPackageHandler.class, ISdkClickHandler.class, IAttributionHandler.class},
            (proxy, method, args) -> {
                if (method.getName().equals("addPackage")) packages.add((ActivityPackage) args[0]);
                return null;
            });

    @Before
    public void startAdjust() {
        // Android grants the INTERNET permission that the manifest asks for; Robolectric needs telling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdjustFactory.setPackageHandler((IPackageHandler) handlers);
        AdjustFactory.setSdkClickHandler((ISdkClickHandler) handlers);
        AdjustFactory.setAttributionHandler((IAttributionHandler) handlers);
        AdjustService.init(RuntimeEnvironment.getApplication(), "abcdefghijkl");
        // The first screen's resume starts Adjust's session.
        Robolectric.buildActivity(Activity.class).setup();
        new EventObserver().setup();
        // Drops the session packages so events sees only what the test posts.
        packages.clear();
    }

    @After
    public void stopAdjust() {
        // Resets the static flag so that the next test's init runs again.
        ReflectionHelpers.setStaticField(AdjustService.class, "initialized", false);
    }

    private static void post(String name, String json) {
        P4fAndroidHelper.P4fObservable observable = P4fAndroidHelper.GetObservableObject();
        // Marks the observable changed first; in the java.util.Observable pattern, notifyObservers
        // delivers nothing without it.
        observable.setChanged();
        observable.notifyObservers(new P4fObservableInfo(name, json));
    }

    private static List<Map<String, String>> events(int atLeast) throws InterruptedException {
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        // Up to 100 passes with a 50 ms sleep between them; each pass rebuilds the list from
        // scratch and stops once atLeast events are seen, or else returns what it has so the count
        // assertion fails.
        for (int i = 0; i < 100; i++) {
            events.clear();
            for (ActivityPackage p : packages) {
                if (p.getActivityKind() == ActivityKind.EVENT) events.add(p.getParameters());
            }
            if (events.size() >= atLeast) break;
            Thread.sleep(50);
        }
        return events;
    }

    @Test
    public void generalAndIapEventsReachAdjust() throws Exception {
        // Adjust handles events in order, so one tracked by mistake would come first.
        post("OtherObserver", "{\"event_type\":\"general_event\",\"event_token\":\"oth789\"}");
        // Only posts named AdjustSDKObserver are tracked; a general event carries its token and no
        // revenue.
        post("AdjustSDKObserver", "{\"event_type\":\"general_event\",\"event_token\":\"gen123\"}");
        // An iap_event's payload revenue and currency become the package's revenue and currency
        // parameters.
        post("AdjustSDKObserver", "{\"event_type\":\"iap_event\",\"event_token\":\"iap456\",\"payload\":{\"revenue\":4.99,\"currency\":\"EUR\"}}");
        List<Map<String, String>> events = events(2);
        assertEquals(2, events.size());
        assertEquals("gen123", events.get(0).get("event_token"));
        assertNull(events.get(0).get("revenue"));
        assertEquals("iap456", events.get(1).get("event_token"));
        assertEquals(4.99, Double.parseDouble(events.get(1).get("revenue")), 1e-9);
        assertEquals("EUR", events.get(1).get("currency"));
    }

    @Test
    public void unparsableOrUnknownEventsAreDropped() throws Exception {
        // Bad JSON and an unknown event_type must both be dropped without stopping later posts,
        // leaving the general event as the only one tracked.
        post("AdjustSDKObserver", "{not json");
        post("AdjustSDKObserver", "{\"event_type\":\"level_up\",\"event_token\":\"lvl123\"}");
        post("AdjustSDKObserver", "{\"event_type\":\"general_event\",\"event_token\":\"gen123\"}");
        List<Map<String, String>> events = events(1);
        assertEquals(1, events.size());
        assertEquals("gen123", events.get(0).get("event_token"));
    }
}
