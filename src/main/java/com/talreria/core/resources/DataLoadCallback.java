package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Receives the streams of CachingResourceManager.loadData: the cached copy, then the fresh one.
 */
public interface DataLoadCallback {
    /**
     * @param data the content, to be closed by the callback
     * @param file the local cache file behind it
     * @param lastModified when the content was stored
     * @param newlyLoaded whether it came from the network
     */
    void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded) throws Exception;

    /** Neither the network nor a cached copy could give the content. */
    void inaccessible();

    /** Loading is over. */
    void finish();
}
