/*
 * Stand-in for UnityPlayer of the Unity engine's Android player, which is not rebuilt: an empty
 * view in place of the game, settings the player reads, and UnitySendMessage, which only logs
 * what the game scene would be sent.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * The player's build settings; the stand-in has none, so readers get their defaults.
     */
    public Bundle getSettings() {
        return settings;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
