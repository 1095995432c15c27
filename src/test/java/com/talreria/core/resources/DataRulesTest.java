/*
 * Checks data-layer rules with small helpers that build plist XML in memory. plist wraps a body in
 * a plist root and parses it with XmlDataLoader. list and group build a CategoryContentList from
 * named groups of headers, and cids turns a group back into a string to compare. The tests cover
 * cache file paths derived from URLs, the resource manager's merge of a stored and a fresh list,
 * concurrent Utils.copy calls, the failure callback of Utils.setDrawable, and the value types the
 * loader gives for each plist element.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.Launcher;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The rules that the data layer rests on: where answers are cached, how notification lists
 * merge, and how plists are read.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * Base URL of the local content service; convertUrlToFilePath keeps this prefix unchanged in
     * each expected path.
     */
    private static final String S = "http://localhost:8765/ContentService/";

    private static HashMap<String, ?> plist(String body) {
        // Adds the XML declaration and plist root so the loader sees a whole document; the last
        // test shows that a body that is not a dict comes back null.
        String xml = "<?xml version=\"1.0\"?><plist version=\"1.0\">" + body + "</plist>";
        return new XmlDataLoader().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void cacheFilesKeepThePasskeysAndTheSearchButNotTheSession() {
        // The query is dropped except for pk, which is appended as _pk_ plus its value, so hash
        // and lat leave no trace: lounge?hash=s1&pk=VIP,Gold&lat=1.0 becomes lounge_pk_VIP,Gold.
        assertEquals(S + "ContentList/lounge_pk_VIP,Gold", Utils.convertUrlToFilePath(S + "ContentList/lounge?hash=s1&pk=VIP,Gold&lat=1.0"));
        // With no pk, df and the empty px and format also vanish, leaving only the path.
        assertEquals(S + "Content/welcome", Utils.convertUrlToFilePath(S + "Content/welcome?hash=s1&df=3&px=&format="));
        // For Search, the path and the search term are joined with underscores, the term still
        // percent-encoded, before the passkey suffix.
        assertEquals(S + "Search/Content_search_the%20quay_pk_VIP", Utils.convertUrlToFilePath(S + "Search/Content?search=the%20quay&hash=s1&pk=VIP"));
        // Two URLs that differ only in hash must map to the same file name, so a new session still
        // finds the cached answer.
        assertEquals(Utils.urlToFileName(S + "Content/welcome?hash=s1&df=3"), Utils.urlToFileName(S + "Content/welcome?hash=s2&df=3"));
    }

    private static CategoryContentList list(String groups) {
        return CategoryContentList.FACTORY.createObject(plist("<dict><key>CategoryContent</key><array>" + groups + "</array></dict>"));
    }

    private static String group(String name, String... cids) {
        StringBuilder sb = new StringBuilder("<dict><key>Name</key><string>" + name + "</string><key>Headers</key><array>");
        for (String cid : cids) {
            // Any cid starting with old gets an ExpirationDate long past, so it is already expired
            // when the merge runs; the title just repeats the cid.
            boolean expired = cid.startsWith("old");
            sb.append("<dict><key>Cid</key><string>").append(cid).append("</string><key>Title</key><string>").append(cid)
                    .append(expired ? "</string><key>ExpirationDate</key><date>2000-01-01T00:00:00Z</date></dict>" : "</string></dict>");
        }
        return sb.append("</array></dict>").toString();
    }

    private static String cids(CategoryContent cc) {
        StringBuilder sb = new StringBuilder();
        // A trailing + marks a viewed header, so "market ferry+" means market unread and ferry
        // read, in list order.
        for (ContentHeader ch : cc.getHeaders()) sb.append(ch.getCid()).append(ch.isViewed() ? "+" : "").append(' ');
        return sb.toString().trim();
    }

    @Test
    public void aNewNotificationGoesFirstAndUnreadWhileExpiredOnesLeave() {
        CategoryContentList stored = list(group("Alerts", "ferry", "old-1"));
        // Marks the stored ferry header as viewed so the test can see that the flag survives the
        // merge.
        stored.getCategoryContent().get(0).getHeaders().get(0).setViewed(true);
        CategoryContentList fresh = list(group("Alerts", "ferry", "market") + group("Events", "fair", "old-2"));

        // merge changes stored in place and returns true because fresh brings market and the
        // Events group. Afterwards market stands ahead of ferry, ferry is still viewed, and old-1
        // and old-2 are gone, leaving two groups.
        assertTrue(BaseAppHelper.getResourceManager().merge(stored, fresh));
        assertEquals(2, stored.getCategoryContent().size());
        assertEquals("market ferry+", cids(stored.getCategoryContent().get(0)));
        assertEquals("fair", cids(stored.getCategoryContent().get(1)));
        // A list that brings nothing new is no change.
        assertFalse(BaseAppHelper.getResourceManager().merge(list(group("Alerts", "ferry")), list(group("Alerts", "ferry"))));
    }

    @Test
    public void copiesRunAtOnceWithoutMixingTheirBytes() throws Exception {
        // Two buffers of 1 MiB with different contents: any copy of zeros that picked up bytes
        // from the other thread's copy of ones would fail the array comparison.
        final byte[] zeros = new byte[1 << 20], ones = new byte[1 << 20];
        Arrays.fill(ones, (byte) 1);
        // Copies ones in a loop until interrupted, so another copy is running while the main
        // thread copies zeros.
        Thread other = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) Utils.copy(new ByteArrayInputStream(ones), new ByteArrayOutputStream());
                } catch (IOException e) {
                }
            }
        };
        other.start();
        try {
            for (int i = 0; i < 20; i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.copy(new ByteArrayInputStream(zeros), out);
                assertArrayEquals(zeros, out.toByteArray());
            }
        } finally {
            // Interrupt, then join, so the background thread has ended before the next test; the
            // loop checks the flag only between copies.
            other.interrupt();
            other.join();
        }
    }

    @Test
    public void anImageThatFailsToLoadStillReachesItsActionWhenItsUrlHasPercentSigns() {
        // Initialises Utils with the test application before any image is requested.
        Utils.init(RuntimeEnvironment.getApplication());
        final List<Drawable> got = new ArrayList<Drawable>();
        // The URL holds a percent-encoded space; even when this load fails, action must be called
        // exactly once.
        Utils.setDrawable("http://localhost:8765/media/the%20quay.png", 10, 10, new Utils.Action() {
            public void action(Drawable drawable) {
                got.add(drawable);
            }

            public void fastAction(Drawable drawable) {
            }
        });
        // Up to 50 settle rounds, stopping as soon as the callback has fired.
        for (int i = 0; i < 50 && got.isEmpty(); i++) Launcher.settle(100);
        assertEquals(1, got.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsEachPlistTypeAndGivesNullForAnythingElse() {
        // One dict with a key for each plist type; &amp; must come back unescaped as &.
        HashMap<String, ?> map = plist("<dict><key>s</key><string>a &amp; b</string><key>i</key><integer>42</integer>"
                + "<key>r</key><real>0.5</real><key>t</key><true/><key>f</key><false/>"
                + "<key>d</key><date>2020-01-02T03:04:05Z</date><key>a</key><array><dict/><string>x</string></array></dict>");
        assertEquals("a & b", map.get("s"));
        // Integers come back as Long and reals as Double, so the expected values are 42L and 0.5.
        assertEquals(42L, map.get("i"));
        assertEquals(0.5, map.get("r"));
        assertEquals(Boolean.TRUE, map.get("t"));
        assertEquals(Boolean.FALSE, map.get("f"));
        // The expected Date is the millisecond value of the plist date's UTC instant, so the date
        // must be read as UTC.
        assertEquals(new Date(1577934245000L), map.get("d"));
        List<Object> array = (List<Object>) map.get("a");
        // An empty dict inside an array becomes an empty HashMap.
        assertEquals(new HashMap<String, Object>(), array.get(0));
        assertEquals("x", array.get(1));

        // A root that is not a dict and XML cut off inside a key both yield null rather than an
        // exception.
        assertNull(plist("<array/>"));
        assertNull(plist("<dict><key>broken"));
    }
}
