/*
 * Stores and reads single objects under a name in the app's private files. getInstance keeps one
 * shared manager and rebuilds it whenever the application context changes. Saving and loading log
 * failures instead of throwing; a failed load returns null. loadObjectFromFileAsync runs the same
 * load on a background thread through AsyncTasks.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

/**
 * Saves single objects as Java-serialised files in the app's files directory, under a name.
 */
public class FileManager {
    private static final String TAG = "FileManager";
    private static FileManager instance;

    private final Context context;

    private FileManager(Context context) {
        this.context = context;
    }

    /**
     * A new application (a new process, or a new test) gets a new manager.
     */
    public static synchronized FileManager getInstance() {
        // The check is by identity, so any other application context replaces the cached manager.
        if (instance == null || instance.context != App.getAppContext()) {
            instance = new FileManager(App.getAppContext());
        }
        return instance;
    }

    public void saveObjectInFile(Object obj, String name) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(new BufferedOutputStream(fos, Utils.BUFFER_SIZE_10K));
            oos.writeObject(obj);
            // Flushing pushes the buffered bytes into fos before sync asks the system to write the
            // file to storage; syncing first would leave data in the buffer.
            oos.flush();
            fos.getFD().sync();
        }
        catch (Exception ex) {
            Log.e(TAG, "saveObjectInFile " + name, ex);
        }
        finally {
            Utils.safeClose(oos);
            // fos is closed separately for the case where building the ObjectOutputStream failed
            // and oos was never set.
            Utils.safeClose(fos);
        }
    }

    public synchronized Object loadObjectFromFile(String name) {
        // Resolves the name in the same directory that openFileOutput writes to.
        File f = context.getFileStreamPath(name);
        if (f.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f), Utils.BUFFER_SIZE_10K));
                Object object = ois.readUnshared();
                // A stored null ends at the same null result as a missing file or a read error.
                if (object != null) {
                    return object;
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "loadObjectFromFile " + name, ex);
            }
            finally {
                Utils.safeClose(ois);
            }
        }
        return null;
    }

    /**
     * Loads off the main thread and hands the object, or null, to postExecutor on the main thread.
     */
    public void loadObjectFromFileAsync(final String name, AsyncTasks.PostExecutor<Object> postExecutor) {
        AsyncTasks.execute(new Callable<Object>() {
            @Override
            public Object call() {
                return loadObjectFromFile(name);
            }
        }, postExecutor);
    }
}
