/*
 * Drives DownloadManager against a local service that Briefcase starts in setUp and that tearDown
 * stops. download follows a Download link on the Documents tools activity and returns the dialog's
 * message. downloaded polls the manager until it holds the guide under a given ETag. The tests
 * check the saved file, the briefcase list and viewer intent, fetching again after a changed ETag,
 * and the path where the fetch or the save fails.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.Briefcase;
import com.talreria.core.Launcher;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.model.DownloadedFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Documents: a Download link fetches the file from the service with its ETag, the briefcase lists
 * it and opens it in a viewer, and a changed ETag fetches it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The document every test fetches; the manager looks its record up by this URL.
     */
    private static final String GUIDE = "http://localhost:8765/media/guide.pdf";
    /**
     * The ETag, quotes included, that a current record of the guide is expected to carry.
     */
    private static final String GUIDE_ETAG = "\"169d73c64381ea06a5f20d6927e67f69\"";
    private ContentService service;
    private DownloadManager dm;
    private TabletToolsFragmentActivity host;

    @Before
    public void setUp() throws Exception {
        service = Briefcase.start(true);
        dm = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        host = Briefcase.tools("Documents");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Follows a Download link; gives the dialog's message. */
    private String download() {
        host.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/" + GUIDE);
        Launcher.idle();
        return Briefcase.message();
    }

    private DownloadedFile downloaded(String eTag) {
        // Up to 100 settle rounds, ending once a record exists and carries eTag; a record with an
        // older tag keeps it waiting, which matters when an old entry was saved first.
        for (int i = 0; i < 100 && (dm.getDownloadedFile(GUIDE) == null || !eTag.equals(dm.getDownloadedFile(GUIDE).geteTag())); i++) {
            Launcher.settle(100);
        }
        return dm.getDownloadedFile(GUIDE);
    }

    @Test
    public void aDownloadedDocumentShowsInTheListAndOpensInAViewer() {
        assertEquals("The item has been queued for download.", download());
        DownloadedFile file = downloaded(GUIDE_ETAG);
        // The saved copy on disk must have the full length that the service sends.
        assertEquals(624, new File(file.getLocalPath()).length());

        // Answering the dialog with its negative button starts the Documents tools screen, read
        // back as the next started intent.
        Briefcase.answer(DialogInterface.BUTTON_NEGATIVE);
        Intent view = Briefcase.started();
        assertEquals("Documents", view.getStringExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM));
        TabletToolsFragmentActivity documents = Briefcase.start(TabletToolsFragmentActivity.class, view);
        ListView list = Briefcase.list(documents);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Launcher.texts(list, new StringBuilder()).contains(file.getFileName()));

        // Tapping the row starts a chooser whose wrapped intent views the local file as a PDF.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent viewer = Briefcase.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file.getLocalPath(), viewer.getData().getPath());
    }

    @Test
    public void aChangedETagFetchesTheDocumentAgainAndTheSameOneDoesNot() throws Exception {
        File old = File.createTempFile("old", ".pdf");
        Files.write(old.toPath(), "old".getBytes());
        // Saving the same path twice with a stale tag must leave one row, and the manager must
        // then report a newer version.
        dm.save(GUIDE, "application/pdf", "\"old\"", old);
        dm.save(GUIDE, "application/pdf", "\"old\"", old);
        assertEquals("one row for a path saved again", 1, dm.getDownloadedFiles().size());
        assertTrue(dm.isUpdatedVersionExists(dm.getDownloadedFile(GUIDE)));

        assertEquals("The item has been queued for download.", download());
        DownloadedFile file = downloaded(GUIDE_ETAG);
        assertEquals(GUIDE_ETAG, file.geteTag());
        assertEquals(624, new File(file.getLocalPath()).length());
        assertFalse(dm.isUpdatedVersionExists(file));

        // A second link for a file that is already current is refused with this message and queues
        // nothing.
        assertEquals("This item has already been downloaded.", download());
        assertTrue(dm.getQueuedFiles().isEmpty());
        assertEquals(1, dm.getDownloadedFiles().size());
    }

    @Test
    public void aFailedDownloadOrSaveEndsCleanly() {
        String missing = "http://localhost:8765/media/missing.pdf";
        // A URL the service does not have; the loop waits until the queue is empty and nothing is
        // downloading, and then the manager must hold no current file.
        dm.downloadAndSave(missing);
        for (int i = 0; i < 50 && (!dm.getQueuedFiles().isEmpty() || dm.getCurrentlyDownloadingFile() != null); i++) Launcher.settle(100);
        assertEquals(null, dm.getCurrentlyDownloadingFile());
        // A save with no file to copy only logs it.
        dm.save(missing, null, null, null);
    }
}
