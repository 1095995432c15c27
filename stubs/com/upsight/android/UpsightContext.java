/*
 * Stand-in for UpsightContext of the Upsight SDK (not served by any registry): holds the
 * SDK's logger.
 */
package com.upsight.android;

import com.upsight.android.logger.UpsightLogger;

public class UpsightContext {
    private final UpsightLogger logger = new UpsightLogger();

    public UpsightLogger getLogger() {
        return logger;
    }
}
