/*
 * Tests CachingResourceManager's loads and reports against a ContentService on port 8765 serving
 * src/main/content. setUp clears static state that an earlier test in the same JVM may have left,
 * starts a fresh service and fetches the manager. Each asynchronous load delivers through a Got
 * collector, whose last method waits for deliveries and then returns the final one, so a test can
 * see every copy delivered (cached and then fresh) or just the last. The config, list and item
 * helpers chain these collectors, and most tests call config first to get the configuration that
 * list loads need.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talreria.contentservice.ContentService;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.Launcher;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data layer's jobs through the app's CachingResourceManager, with the content service
 * stand-in: the configuration, a list, an item, a search, a map item, passkey-gated content, the
 * cache offline, and the reports that it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CachingResourceManagerTest {
    private ContentService service;
    private CachingResourceManager crm;

    @Before
    public void setUp() throws Exception {
        // Clears the instance id, cache-only mode, the passkey manager's singleton and the offline
        // markers, so each test starts online with no saved passkeys.
        App.instanceId = null;
        ApplicationConfiguration.isForceCacheOnlyMode = false;
        reset(PasskeysManager.class, "INSTANCE", null);
        reset(CachingResourceManager.class, "lastOfflineTime", null);
        reset(CachingResourceManager.class, "networkUnreachable", false);
        service = new ContentService(8765, new File("src/main/content"));
        crm = BaseAppHelper.getResourceManager();
    }

    /** Static state that an earlier test of this JVM may have left. */
    public static void reset(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Collects what a load delivers, in order; null is kept as "null". */
    public static class Got<T> implements XmlResourceLoadedCallback<T>, BaseAppHelper.ApplicationConfigurationCallbackHandler {
        /**
         * A CopyOnWriteArrayList lets the test thread iterate over the list while a callback
         * appends to it.
         */
        public final List<Object> all = new CopyOnWriteArrayList<Object>();

        public void xmlResourceLoaded(T resource) {
            // A null delivery is stored as the string "null" so that it still counts and can be
            // seen, as in the offline test's "[null]".
            all.add(resource == null ? "null" : resource);
        }

        public void onResult(ApplicationConfiguration ac) {
            all.add(ac == null ? "null" : ac);
        }

        /** Waits for at least n deliveries, lets any later one in, and returns the last. */
        @SuppressWarnings("unchecked")
        public T last(int n) {
            // Waits until at least n items have arrived, for up to 100 × 100 ms, then settles 300
            // ms more so a later copy, such as a fresh one after a cached one, is included.
            for (int i = 0; i < 100 && all.size() < n; i++) Launcher.settle(100);
            Launcher.settle(300);
            Object o = all.isEmpty() ? null : all.get(all.size() - 1);
            // The "null" marker is turned back into null, so a null delivery reads as null here.
            return o instanceof String ? null : (T) o;
        }
    }

    public static String sid() {
        return BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()).getSessionId(true);
    }

    static ApplicationConfiguration config() {
        Got<ApplicationConfiguration> got = new Got<ApplicationConfiguration>();
        BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()).getApplicationConfiguration(false, got, false);
        return got.last(1);
    }

    static String titles(Object list) {
        // Appends each header title followed by '|', group by group, for example "Welcome to
        // Harbour Town|…".
        StringBuilder sb = new StringBuilder();
        for (CategoryContent cc : ((CategoryContentList) list).getCategoryContent()) {
            for (ContentHeader ch : cc.getHeaders()) sb.append(ch.getTitle()).append('|');
        }
        return sb.toString();
    }

    private CategoryContentList list(ApplicationConfiguration ac, String key) throws Exception {
        Got<CategoryContentList> got = new Got<CategoryContentList>();
        crm.getCategoryContentList(ac, sid(), key, false, null, got);
        return got.last(1);
    }

    private ContentItem item(String cid) throws Exception {
        Got<ContentItem> got = new Got<ContentItem>();
        crm.getContentItem(sid(), cid, got);
        return got.last(1);
    }

    @Test
    public void loadsTheConfigurationAListAnItemASearchAndAMapItemFromTheService() throws Exception {
        ApplicationConfiguration ac = config();
        assertEquals("Home", ac.getTabs().get(0).getTitle());
        assertEquals("news", ac.getTabs().get(0).getCategories().get(0).getKey());

        CategoryContentList news = list(ac, "news");
        assertTrue(titles(news), titles(news).startsWith("Welcome to Harbour Town|"));
        assertTrue(news.getCategoryContent().get(0).getHeaders().get(0).isViewed());

        assertEquals("Welcome to Harbour Town", item("welcome").getContentHeader().getTitle());

        Got<MapItem> map = new Got<MapItem>();
        crm.getMapItem(sid(), "harbour", map);
        // The map item's latitude is compared to 51.5033 with a tolerance of 1e-6.
        assertEquals(51.5033, map.last(1).getContentHeader().getLatitude(), 1e-6);

        Got<CategoryContentList> harbour = new Got<CategoryContentList>();
        crm.search(sid(), "harbour", harbour);
        assertTrue(titles(harbour.last(1)), titles(harbour.last(1)).contains("The harbour at dawn|"));
        // A later search shows its own hits only, the cached answer to the earlier one never.
        Got<CategoryContentList> museum = new Got<CategoryContentList>();
        crm.search(sid(), "museum", museum);
        String hits = titles(museum.last(1));
        assertTrue(hits, hits.startsWith("Maritime museum|") && !hits.contains("harbour"));
        // Every delivery of the second search, not just the last, must list the museum hits, so no
        // cached harbour result was delivered first.
        for (Object delivered : museum.all) assertEquals(hits, titles(delivered));
    }

    @Test
    public void passkeyGatedContentComesOnlyWithItsPasskey() throws Exception {
        ApplicationConfiguration ac = config();
        // Without a passkey, the lounge list holds only the "Members only" header, and the gated
        // item comes back null.
        assertEquals("Members only|", titles(list(ac, "lounge")));
        assertNull(item("lounge-offer"));

        Passkey vip = new Passkey();
        vip.setKey("VIP");
        PasskeysManager.getInstance().savePasskey(vip);
        // After the VIP passkey is saved, the same list and item are loaded again and return the
        // members' content.
        assertEquals("Members' offer|", titles(list(ac, "lounge")));
        assertEquals("Members' offer", item("lounge-offer").getContentHeader().getTitle());
    }

    @Test
    public void offlineTheCachedCopyIsDelivered() throws Exception {
        ApplicationConfiguration ac = config();
        String online = titles(list(ac, "news"));
        // Loading the item while online puts it in the cache, so the offline load below can still
        // return it.
        item("welcome");
        service.stop();
        // With the service stopped, the list and item come from the cache and match the online
        // copies.
        assertEquals(online, titles(list(ac, "news")));
        assertEquals("Welcome to Harbour Town", item("welcome").getContentHeader().getTitle());
        // With no cached copy either, the caller hears that there is none.
        Got<ContentItem> none = new Got<ContentItem>();
        crm.getContentItem(sid(), "museum", none);
        none.last(1);
        // An item that was never loaded has no cached copy, and the single delivery is the null
        // marker.
        assertEquals("[null]", none.all.toString());
    }

    @Test
    public void ignoringOldDataDeliversOnlyTheFreshList() throws Exception {
        ApplicationConfiguration ac = config();
        list(ac, "news");
        Got<CategoryContentList> fresh = new Got<CategoryContentList>();
        // The news list was already cached by the load above. Passing true asks for fresh data
        // only, so exactly one delivery arrives.
        crm.getCategoryContentList(ac, sid(), "news", true, null, fresh);
        fresh.last(1);
        assertEquals(1, fresh.all.size());
    }

    @Test
    public void ratingsActionsAndPushTagsReachTheService() throws Exception {
        String sid = sid();
        crm.rate(sid, "welcome", 4);
        // The rating is checked right away, while the action and the push tags below are polled
        // for up to 50 × 100 ms.
        assertEquals(4, (int) service.ratings("welcome").get(0));
        crm.notifyDfmp(sid, "welcome", "news", "dfmp://Rate");
        crm.sendPushTags("team=blue", "inst-1");
        for (int i = 0; i < 50 && (service.actions().isEmpty() || service.tags("inst-1").isEmpty()); i++) Launcher.settle(100);
        assertEquals("welcome", service.actions().get(0).get("cid"));
        assertEquals("dfmp://Rate", service.actions().get(0).get("dfmp"));
        // The tag string "team=blue" arrives at the service as the key team with the value blue,
        // stored under the instance id passed with it.
        assertEquals("blue", service.tags("inst-1").get("team"));
    }
}
