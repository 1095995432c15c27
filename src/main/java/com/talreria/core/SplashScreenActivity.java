/*
 * Starts the app by choosing between a play-for-fun hand-off, a sandbox screen and the normal
 * start. On the normal start, a background thread unpacks the bundled zip into the files folder on
 * a first run or after a version change. handleMedia then registers index.plist entries with the
 * download manager, and handlePasskeys stores the keys from Passkeys.plist. After that the manager
 * singletons are created and the application configuration is requested. The configuration
 * callback, initUI, picks the next screen from the device type and push extras, then finishes this
 * activity; the init flag keeps that hand-off from running twice.
 */
package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Splash Screen Activity
 */

public class SplashScreenActivity extends MVLBaseAppActivity {

    private ProgressBar mProgress;
    private Handler mHandler = new Handler();
    /**
     * Set only by initUI after it has launched the next screen; initUI returns at once while it is
     * true.
     */
    private boolean init = false;
    /**
     * Intent extra key. A true value marks this start as the return from the play-for-fun screen,
     * which skips both the hand-off and the prebundle extraction.
     */
    public static String IS_RETURNING_FROM_P4F = "p4fReturn";
    private boolean isReturningFromP4F = false;
    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        setContentView(R.layout.splash_screen);

        // Extras are null when the activity was started without any, so the return flag keeps its
        // false default.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isReturningFromP4F = b.getBoolean(IS_RETURNING_FROM_P4F, false);
        }
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; every other
        // resource value counts as false.
        String playForFunOnly = getResources().getString(R.string.playForFunOnly);
        boolean isPlayForFunOnly = Boolean.parseBoolean(playForFunOnly);

        if (isPlayForFunOnly && !isReturningFromP4F) {
            Handler h = new Handler();
            // After a one-second delay the play-for-fun screen is opened and this one is closed;
            // nothing else in onCreate runs on this path.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPlay4Fun();
                    finish();
                }
            }, 1000);
            //don't do anything else until P4F Activity starts
        } else {
            // Crash reporting is started only when the hasFabric resource parses as true.
            String hasFabricStr = getResources().getString(R.string.hasFabric);
            boolean hasFabric = Boolean.parseBoolean(hasFabricStr);
            if (hasFabric) {
                try {
                    Fabric.with(this, new Crashlytics());
                } catch (Exception e) {

                }
            }

            // Only the first start of a sandbox app goes to SandboxActivity. isSandboxLoaded is
            // set before leaving, so later starts take the normal path.
            if (App.isSandboxApp && !App.isSandboxLoaded) {
                Log.wtf("SPLASH SCREEN", "APP IS SANDBOX!!! WHY?");
                //Load Sandbox Screen
                final Intent showCategoryIntent = new Intent(
                        this,
                        SandboxActivity.class);

                App.isSandboxLoaded = true;
                showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                startActivity(showCategoryIntent);
                finish();
                return;
            }


            // All stored web cookies are cleared on each normal start; the sync manager instance
            // is created before the cookie manager is used.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            Utils.init(this);

            //keep screen always lit.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Facebook app events are activated only when an app id is configured.
            if (ApplicationConfiguration.facebookAppId != null) {
                AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
            }

            if (!init) {
                // Extraction and the configuration request run on a new thread, so unzipping the
                // prebundle does not hold up the UI thread.
                new Thread() {
                    public void run() {
                        boolean trigger = Utils.isFirstRun(SplashScreenActivity.this);
                        int lastVersion = Utils.getLastVersion(SplashScreenActivity.this);
                        int currentVersion = Utils.getCurrentVersion(SplashScreenActivity.this);
                        Log.wtf(TAG, "First Run Set To " + trigger + ". Current: Ver. " + currentVersion + " , Previous Ver. "+ lastVersion);
                        // A version change forces extraction just as a first run does. For
                        // example, a last version of 3 and a current version of 4 set trigger to
                        // true even when isFirstRun returned false.
                        if (currentVersion != lastVersion)
                            trigger = true;
                        boolean ret = true;
                        //PROCEED WITH MAIN WORK
                        if (trigger && !isReturningFromP4F) {

                            Log.wtf("Init Info ", "Extracting Prebundle To Device");
                            ret = extractData();
                        } else {
                            Log.wtf("Init Info ", "Prebundle Already On Device.");
                        }
                        // extractData returns true on every path, so each run of this thread
                        // creates the manager singletons and then requests the configuration.
                        if (ret) {
                            BookmarkManager.getInstance();
                            DownloadManager.getInstance(SplashScreenActivity.this);
                            NotesManager.getInstance();
                            PasskeysManager.getInstance();
                            NotificationManager.getInstance();
                            Log.wtf("STAGE", "Saving Files From Online Server");
                            Log.wtf("Init Info", "App Start Load Time: " + Calendar.getInstance().getTimeInMillis());
                            // The callback passes the loaded configuration to initUI, which leaves
                            // this screen.
                            getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                                @Override
                                public void onResult(ApplicationConfiguration applicationConfiguration) {

                                    Log.wtf("Init Info", "App Finish Load Time: " + Calendar.getInstance().getTimeInMillis());

                                    initUI(applicationConfiguration);
                                }
                            }, true);
                        }
                    }
                }.start();
            } else {
                // Goes straight to the next screen using the same device and push choice as
                // initUI. Unlike initUI, it copies only the entryId, not the push-category extra
                // or the push flag.
                Log.wtf("NOT INIT", "PROCEEDING TO NEXT ACTIVITY");

                Intent showCategoryIntent = null;
                boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
                try {
                    if (App.getDeviceFeatures().isTablet()) {
                        if (isFromPush) {
                            showCategoryIntent = new Intent(this, EntryViewFragmentActivity.class);
                        } else {
                            showCategoryIntent = new Intent(this, TabletFragmentTabsPager.class);
                        }
                    } else {
                        if (isFromPush) {
                            // isContent defaults to true, so a push without that extra opens the
                            // entry view.
                            boolean isContent = getIntent().getBooleanExtra("isContent", true);
                            Log.i(TAG, "isContent = " + isContent);
                            if (isContent) {
                                showCategoryIntent = new Intent(this, EntryViewFragmentActivity.class);
                            } else {
                                showCategoryIntent = new Intent(this, FragmentTabsPager.class);
                            }
                        } else {
                            showCategoryIntent = new Intent(this, FragmentTabsPager.class);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the device features falls back to
                    // ListViewActivity.
                    showCategoryIntent = new Intent(this,
                            ListViewActivity.class);
                }
                String entryId = getIntent().getStringExtra("entryId");
                if (entryId != null) {
                    showCategoryIntent.putExtra("entryId", entryId);
                }
                showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                showCategoryIntent.putExtra("start", Boolean.TRUE);
                startActivity(showCategoryIntent);
                finish();
            }
        }
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) {

        // Makes a repeated callback, or one arriving after the activity began finishing, do
        // nothing, so the next screen is launched at most once.
        if (init || isFinishing()) {
            return;
        }
        init = true;
        Intent showCategoryIntent;
        boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
        try {
            if (App.getDeviceFeatures().isTablet()) {
                if (isFromPush) {
                    showCategoryIntent = new Intent(this, EntryViewFragmentActivity.class);
                } else {
                    showCategoryIntent = new Intent(this, TabletFragmentTabsPager.class);
                }
            } else {
                if (isFromPush) {
                    // As in onCreate, a push without an isContent extra opens the entry view.
                    boolean isContent = getIntent().getBooleanExtra("isContent", true);
                    if (isContent) {
                        showCategoryIntent = new Intent(this, EntryViewFragmentActivity.class);
                    } else {
                        showCategoryIntent = new Intent(this, FragmentTabsPager.class);
                    }
                } else {
                    showCategoryIntent = new Intent(this, FragmentTabsPager.class);
                }
            }
        } catch (Exception e) {
            // Any exception while reading the device features falls back to ListViewActivity.
            showCategoryIntent = new Intent(this,
                    ListViewActivity.class);
        }
        String entryId = getIntent().getStringExtra("entryId");
        if (entryId != null) {
            showCategoryIntent.putExtra("entryId", entryId);
            showCategoryIntent.putExtra(ListViewActivity.CATEGORY_PARAM_FROM_PUSH, entryId);
        }
        // The push flag is copied forward along with any entryId, which the category page reads
        // as the pushed list's key, and start=true is set on every launch from here.
        showCategoryIntent.putExtra(GCMIntentService.FROM_PUSH, isFromPush);
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showCategoryIntent.putExtra("start", Boolean.TRUE);

        // The fade transition is applied only when App.enableAnimations is set.
        if (App.enableAnimations) {
            overridePendingTransition(R.anim.fade_inn, R.anim.fade_out);
        }
        Log.wtf("Init Info", "Loading Complete" + showCategoryIntent);
        Log.wtf("Alex Sample", "Aug/ 2017");
        startActivity(showCategoryIntent);
        finish();
    }

    /**
     * Unpacks the raw data zip into the files folder, keeping each entry's relative path and
     * modification time, then runs both plist handlers. It returns true on every path, including
     * after a read error, which is only logged.
     */
    private boolean extractData() {
        // Extract File.
        int filesToExtract = 0;
        String lastSucceedFile = null;
        InputStream fis = getResources().openRawResource(R.raw.data);

        // available space in the files folder
        File filesDir = getFilesDir();
        StatFs sFs = new StatFs(filesDir.getPath());

        // Free bytes are the block size times the count of available blocks, for example 4096 ×
        // 1000 = 4,096,000.
        long availableSize = sFs.getBlockSizeLong() * sFs.getAvailableBlocksLong();

        BufferedInputStream bin = new BufferedInputStream(fis, 1024 * 10);
        ZipInputStream zis = new ZipInputStream(bin);

        try {
            // While true, entries are skipped up to and including the one named lastSucceedFile.
            // With filesToExtract at 0 it starts false, so every entry is written.
            boolean proceedToUnzipping = filesToExtract != 0;
            Log.wtf("Init Info", "Start Unzip of Prebundle at: " + Calendar.getInstance().getTimeInMillis());
            Log.wtf("STAGE", "UNZIPPING PREBUNDLE");
            ZipEntry ze;
            while (null != (ze = zis.getNextEntry())) {
                if (proceedToUnzipping) {
                    if (ze.getName().equals(lastSucceedFile)) {
                        proceedToUnzipping = false;
                    }
                    continue;
                }

                // Each entry name is resolved against the files folder, so folders inside the zip
                // become subfolders there.
                File f = new File(getFilesDir(), ze.getName());
                String currFileName = ze.getName();
                if (ze.isDirectory()) {
                    Log.wtf("Directory", currFileName);
                    // directory - create it
                    if (!f.exists()) {
                        Log.wtf(" does not exist. Creating now...", currFileName);
                        if (!f.mkdirs()) {
                            Log.wtf("Directory Created:", f.getAbsolutePath());
                        }
                    }
                } else {
                    Log.wtf("Storing File: ", ze.getName());
                    // A file's parent folder is created here when the zip has no directory entry
                    // for it or lists that entry later.
                    if (!f.getParentFile().exists()) {
                        if (!f.getParentFile().mkdirs()) {
                            Log.e(TAG, "Parent file not created: " + f.getName());
                        }
                    }
                    // file
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        // Copying from the zip stream reads only the current entry's data, up to
                        // that entry's end.
                        Utils.copy(zis, fos);
                    } finally {
                        Utils.safeClose(fos);
                    }
                    // The file keeps the time stored in the zip entry; a failure is only logged.
                    if (!f.setLastModified(ze.getTime())) {
                        Log.e(TAG, "Cannot set modified time: " + ze.getName());
                    }
                }
                // Records the last entry handled, whether a folder or a file.
                lastSucceedFile = ze.getName();
            }
            zis.close();
            Log.wtf("Init Info", "Unzip of Prebundle Complete at: " + String.valueOf(Calendar.getInstance().getTimeInMillis()));
        } catch (IOException | NullPointerException e) {
            // An I/O error or null pointer stops the unzip partway; files already written stay on
            // disk.
            Log.wtf(TAG, "SPLASH 473 ERROR", e);
        } finally {
            Utils.safeClose(zis);
        }


        // Both plist handlers run even after an unzip error, reading whatever files are present.
        handleMedia();
        handlePasskeys();

        return true;
    }


    /**
     * Registers each file listed in index.plist with the download manager. Keys are treated as
     * URLs and mapped to local paths; each value is a dictionary holding ETag and Content-Type.
     * Returns without registering anything when index.plist is absent or cannot be parsed.
     */
    private void handleMedia() {

        File indexPlist = new File(getFilesDir(), "index.plist");

        InputStream is;
        try {
            is = new FileInputStream(indexPlist);
        } catch (FileNotFoundException e) {
            Log.wtf("FNF ERROR", "SplashScreenActivity" + e.getStackTrace());
            return;
        }

        HashMap<String, ?> data = null;
        try {
            data = new XmlDataLoader().parse(is);
        } catch (Exception e) {
            Log.wtf(TAG, "xmlDataLoader ERROR", e);
        } finally {
            Utils.safeClose(is);
        }
        if (data == null) {
            return;
        }

        DownloadManager dm = DownloadManager.getInstance(getApplicationContext());
        for (Map.Entry<String, ?> el : data.entrySet()) {
            String fileName = el.getKey();
            // Each value must be a map; any other value throws ClassCastException, which this
            // method does not catch.
            HashMap<String, ?> elData = (HashMap<String, ?>) el.getValue();
            String etag = (String) elData.get("ETag");
            String contentType = (String) elData.get("Content-Type");
            // Only the main MIME type is kept, so "image/png" is saved as "image". A value without
            // a slash is kept whole.
            if (contentType != null && contentType.contains("/")) {
                contentType = contentType.substring(0, contentType.indexOf("/"));
            }

            // The key is mapped to a local path and a file under local storage before being saved
            // with its type and ETag.
            String filePath = Utils.convertUrlToFilePath(fileName);
            File file = Utils.cacheFileToLocalStorage(getApplicationContext(), filePath);
            dm.save(fileName, contentType, etag, file);
        }
    }

    /**
     * Stores every non-empty string found directly under an array element in Passkeys.plist as a
     * Passkey. Returns without change when the file does not exist or cannot be parsed.
     */
    private void handlePasskeys() {
        File passkeysPlist = new File(getFilesDir(), "Passkeys.plist");

        if (!passkeysPlist.exists()) {
            return;
        }
        InputStream iss = null;
        try {
            iss = new FileInputStream(passkeysPlist);
        } catch (FileNotFoundException e) {
            Log.wtf("handlepasskeys ERROR", "SplashScreenActivity" + e.getStackTrace());
            return;
        }
        Element element = null;
        try {
            element = new XmlDataLoader().loadXmlResourceContent(iss);

        } catch (Exception e) {
            Log.wtf("handlepasskeys ERROR", "SplashScreenActivity" + e.getStackTrace());
            Utils.safeClose(iss);
            return;
        }

        // getElementsByTagName returns every descendant array element in document order, so the
        // name check below always passes and nested arrays are searched too.
        NodeList keys = element.getElementsByTagName("array");
        PasskeysManager pm = PasskeysManager
                .getInstance();

        for (int i = 0; i < keys.getLength(); i++) {

            Node node = keys.item(i);
            String nodeName = node.getNodeName();
            if ("array".equals(nodeName)) {
                NodeList cl = node.getChildNodes();

                for (int j = 0; j < cl.getLength(); j++) {

                    Node cldNode = cl.item(j);
                    String cldNodeName = cldNode.getNodeName();
                    if ("string".equals(cldNodeName)) {
                        // A string element with no child, such as an empty <string/>, is skipped.
                        if (cldNode.getFirstChild() != null) {
                            String key = cldNode.getFirstChild().getNodeValue();

                            Passkey passkey = new Passkey();
                            passkey.setKey(key);
                            pm.savePasskey(passkey);
                        }
                    }
                }
            }
        }
        // Closed here on the success path; the parse-error path closes the stream itself before
        // returning.
        Utils.safeClose(iss);
    }

    /**
     * Scans a zip stream and returns {entry count, total uncompressed bytes}. For example, entries
     * of 10 bytes and of unknown size holding 5 bytes give {2, 15}.
     */
    private int[] getFilesToExtractCount(InputStream fis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        Log.wtf("Extract Count Time", "Time Before: " + Calendar.getInstance().getTimeInMillis());
        BufferedInputStream bin = new BufferedInputStream(fis, 1024 * 10);
        ZipInputStream zis = new ZipInputStream(bin);
        ZipEntry ze;
        int[] res = new int[]{0, 0};
        try {
            while (null != (ze = zis.getNextEntry())) {
                // Stops early if the activity begins finishing, so the counts then cover only the
                // entries already seen.
                if (isFinishing()) {
                    break;
                }
                Log.wtf("Unzipping", ze.getName());
                res[0]++;
                // When the zip header gives no size (-1), the entry is read to its end one byte at
                // a time to measure it.
                if (ze.getSize() != -1) {
                    res[1] += ze.getSize();
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int nextByte;
                    while ((nextByte = zis.read()) != -1) {
                        bos.write(nextByte);
                    }
                    byte[] entryBytes = bos.toByteArray();
                    res[1] += entryBytes.length;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException while unzipping the prebundle", e);
        }
        try {
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zis);
        }
        Log.wtf("Extract Count Time", "Time After: " + Calendar.getInstance().getTimeInMillis());
        return res;
    }

}
