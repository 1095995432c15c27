package com.talreria.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.talreria.contentservice.ContentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start, as Android does it: the content service stand-in running on this machine, the
 * Application from the manifest, the launcher activity, then each activity that it starts until
 * the main screen shows. Also the README's start command: -Dtablet=true starts it on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ContentService service;

    @Before
    public void startService() throws Exception {
        service = new ContentService(8765, new File("src/main/content"));
    }

    @After
    public void stopService() {
        service.stop();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    @Test
    public void firstRunUnpacksTheBundleAndOpensTheMainScreenWithTheConfiguredTabs() {
        boolean tablet = Boolean.getBoolean("tablet");
        if (tablet) RuntimeEnvironment.setQualifiers("xlarge-land");
        Class<? extends Activity> main = tablet ? TabletFragmentTabsPager.class : FragmentTabsPager.class;
        Activity screen = Launcher.follow(launcher(), main, 30000);
        assertNotNull("main screen did not open", screen);
        assertTrue(new File(screen.getFilesDir(), "ContentService/App/Config").exists());
        String texts = Launcher.printed.get(Launcher.printed.size() - 1);
        assertTrue(texts, texts.contains(tablet ? "Gallery" : "Explore"));
    }
}
