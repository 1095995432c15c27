/*
 * Stand-in for PeltabexContext of the Peltabex SDK (not served by any registry): holds the
 * SDK's logger.
 */
package com.peltabex.android;

import com.peltabex.android.logger.PeltabexLogger;

public class PeltabexContext {
    private final PeltabexLogger logger = new PeltabexLogger();

    public PeltabexLogger getLogger() {
        return logger;
    }
}
