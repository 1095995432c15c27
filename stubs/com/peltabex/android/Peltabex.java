/*
 * Stand-in for Peltabex, the entry point of the Peltabex SDK that the game plug-in brings (not
 * served by any registry): it creates a context that holds the SDK's logger.
 */
package com.peltabex.android;

import android.content.Context;

public class Peltabex {
    public static PeltabexContext createContext(Context context) {
        return new PeltabexContext();
    }
}
