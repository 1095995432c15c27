/*
 * Shared setup and driving helpers for the briefcase tests. start(boolean) closes and clears the
 * singletons of the five stores, runs Utils.init, starts a ContentService on port 8765 over
 * src/main/content, and can wait for the application configuration; the caller must stop the
 * returned service. The other methods open activities by intent, then read started intents, menus,
 * dialogs and list rows through Robolectric shadows, letting Launcher run pending work after each
 * action.
 */
package com.talreria.core;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ListView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The briefcase tests' start: fresh stores for this test's application, the content service
 * stand-in, and the configuration loaded as the splash screen loads it; then the screens started
 * by intent as the app starts them.
 */
public class Briefcase {

    public static ContentService start(boolean loadConfiguration) throws Exception {
        // Each old helper is closed before its singleton field is set to null, so its database is
        // released before the reference is dropped.
        for (Class<?> store : new Class<?>[]{NotesManager.class, BookmarkManager.class, PasskeysManager.class, NotificationManager.class, DownloadManager.class}) {
            // DownloadManager keeps its singleton in a field named instance, and the other four
            // stores use INSTANCE.
            String field = store == DownloadManager.class ? "instance" : "INSTANCE";
            SQLiteOpenHelper old = ReflectionHelpers.getStaticField(store, field);
            if (old != null) old.close();
            ReflectionHelpers.setStaticField(store, field, null);
        }
        Utils.init(RuntimeEnvironment.getApplication());
        ContentService service = new ContentService(8765, new File("src/main/content"));
        if (loadConfiguration) {
            final ApplicationConfiguration[] got = new ApplicationConfiguration[1];
            // The callback fills a one-element array because a lambda can only assign into
            // effectively final locals. The loop then polls up to 200 rounds of
            // Launcher.settle(100), and the assertion fails if nothing arrived.
            BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()).getApplicationConfiguration(false, ac -> got[0] = ac, false);
            for (int i = 0; i < 200 && got[0] == null; i++) Launcher.settle(100);
            assertNotNull("no configuration", got[0]);
        }
        return service;
    }

    public static Intent toolsIntent(String toolsActionParam) {
        return new Intent(RuntimeEnvironment.getApplication(), TabletToolsFragmentActivity.class)
                .putExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM, toolsActionParam);
    }

    public static TabletToolsFragmentActivity tools(String toolsActionParam) {
        return start(TabletToolsFragmentActivity.class, toolsIntent(toolsActionParam));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume until it is visible. settle
        // then lets the work it posted run before the test looks at it.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Launcher.settle(300);
        return activity;
    }

    /** The intent of the activity started last, null when none was. */
    public static Intent started() {
        Launcher.idle();
        // Each call removes the intent it returns from the shadow's record, so a second call for
        // one start gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Menu menu(Activity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    /** Taps the menu button at the position; a removal then asks, and this gives the question. */
    public static String tapMenu(Activity activity, int position) {
        MenuBuilder menu = (MenuBuilder) menu(activity);
        // performItemAction runs the item's action as a tap would. The idle afterwards lets a
        // removal's confirmation dialog appear before message reads it.
        menu.performItemAction(menu.getItem(position), 0);
        Launcher.idle();
        return message();
    }

    /** The message of the dialog shown last. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null instead of failing when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Launcher.idle();
    }

    public static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.contentListView);
    }

    /** Ticks the check box of the row at the position. */
    public static void check(Activity activity, int position) {
        // ListView.getChildAt counts only the row views currently attached, so the position must
        // be one that is on screen.
        list(activity).getChildAt(position).findViewById(R.id.check).performClick();
    }
}
