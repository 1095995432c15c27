/*
 * Stand-in for Upsight, the entry point of the Upsight SDK that the game plug-in brings (not
 * served by any registry): it creates a context that holds the SDK's logger.
 */
package com.upsight.android;

import android.content.Context;

public class Upsight {
    public static UpsightContext createContext(Context context) {
        return new UpsightContext();
    }
}
