/*
 * Drives a test app under Robolectric. serve copies src/main/content into a fresh temporary
 * directory, rewrites its App/Config with regex edits and returns a ContentService on port 8765.
 * follow builds the first intent's activity, then each intent the shadow application records as
 * started, until an activity of the wanted class appears or the time runs out. settle and idle run
 * the main looper so that work posted by background loads reaches the views. print records each
 * screen's visible texts in the shared printed list and on standard output.
 */
package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talreria.contentservice.ContentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts activities as Android would under Robolectric: the launcher first, then each activity
 * that the one on screen starts, until one of the wanted class shows or nothing more starts.
 */
public class Launcher {
    /**
     * Every print call appends here; this class never clears it, so entries from earlier follow
     * calls stay in the same process.
     */
    public static final List<String> printed = new ArrayList<String>();

    /** Serves a copy of the sample content, its configuration edited by regex/replacement pairs. */
    public static ContentService serve(String... edits) throws IOException {
        Path from = Paths.get("src/main/content");
        Path dir = Files.createTempDirectory("content");
        // Files.walk lists a directory before its contents, so each directory is created before
        // the files inside it are copied; the root is skipped because the temporary directory
        // already exists.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(from)) Files.copy(p, dir.resolve(from.relativize(p).toString()));
            }
        }
        Path config = dir.resolve("ContentService/App/Config");
        String s = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // "(?s)" lets "." match newlines, so a pattern can span lines of the XML; every match is
        // replaced, and "$" or "\" in a replacement keeps its replaceAll meaning. Edits come in
        // pairs, e.g. serve("<string>gallery</string>", "<string>pictures</string>"); an odd count
        // makes edits[i + 1] throw.
        for (int i = 0; i < edits.length; i += 2) s = s.replaceAll("(?s)" + edits[i], edits[i + 1]);
        Files.write(config, s.getBytes(StandardCharsets.UTF_8));
        return new ContentService(8765, dir.toFile());
    }

    /**
     * Returns null once timeoutMs has passed without the wanted class appearing; an activity of
     * another class is printed and then the queue is polled again.
     */
    public static <T extends Activity> T follow(Intent first, Class<T> until, long timeoutMs) {
        Intent next = first;
        Activity current = null;
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (next != null) {
                Class<? extends Activity> cls = activityClass(next);
                // setup() runs the activity through create, start and resume, and idle then runs
                // what those steps posted.
                current = Robolectric.buildActivity(cls, next).setup().get();
                idle();
                if (until.isInstance(current)) {
                    // The wanted screen gets two more seconds of looper time so its loads fill the
                    // views before print reads them.
                    settle(2000);
                    print(current);
                    return until.cast(current);
                }
                print(current);
            }
            // The deadline is checked only between activities, so a slow setup can run past it.
            if (System.currentTimeMillis() > end) return null;
            idle();
            // Takes the intent off the queue; with nothing started yet, the loop waits 50 ms and
            // checks again.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only intents with an explicit component can be followed, since the class is loaded
            // by the component's name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets background loads deliver to the main thread for a while. */
    public static void settle(long ms) {
        // Runs the looper every 50 ms until the time is up, then once more so that work posted
        // during the last sleep also runs; zero or a negative time still gives that one idle.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(50);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is set again so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    /** Prints the screen's class and the texts that are visible on it. */
    public static void print(Activity activity) {
        StringBuilder sb = new StringBuilder("Screen: " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        printed.add(sb.toString());
        System.out.println(sb);
    }

    /**
     * Depth first: a view that is not VISIBLE is skipped with its whole subtree, and each
     * non-empty TextView adds one line indented by two spaces, e.g. "  News\n". It returns the
     * builder's text so far.
     */
    public static String texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb.toString();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
        return sb.toString();
    }
}
