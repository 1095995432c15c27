/*
 * Checks that the photo grid reached from the briefcase shows the one saved image and not the
 * saved PDF. The test gets a running content service from Briefcase.start and has DownloadManager
 * save both files from the local server. It waits until both downloads are recorded, then takes
 * the PhotoShare action from the Documents tools screen and launches the intent that starts as
 * ImageThumbnailsActivity.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.resources.DownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photos: the briefcase's grid of the image files that the app holds. */
@RunWith(RobolectricTestRunner.class)
public class ImageThumbnailsActivityTest {
    /**
     * Set at the start of the test and stopped in tearDown.
     */
    private ContentService service;

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void showsTheImagesItIsGivenAndNoOtherFiles() throws Exception {
        service = Briefcase.start(true);
        DownloadManager dm = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        dm.downloadAndSave("http://localhost:8765/media/guide.pdf", null, "application/pdf");
        dm.downloadAndSave("http://localhost:8765/media/icon.png", "photo", "image/png");
        // Polls at most 100 times with 100 ms settles, about ten seconds, and stops as soon as two
        // files are recorded.
        for (int i = 0; i < 100 && dm.getDownloadedFiles().size() < 2; i++) Launcher.settle(100);

        TabletToolsFragmentActivity host = Briefcase.tools("Documents");
        host.getBaseAppActivityHelper().doAction(null, null, "dfmp://PhotoShare/");
        Intent photos = Briefcase.started();
        ViewGroup content = (ViewGroup) Briefcase.start(ImageThumbnailsActivity.class, photos).findViewById(android.R.id.content);
        GridView grid = (GridView) content.getChildAt(0);
        // One grid item: the PNG counts, the PDF does not.
        assertEquals(1, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
    }
}
