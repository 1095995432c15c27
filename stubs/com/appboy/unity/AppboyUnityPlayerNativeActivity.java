/*
 * Stand-in for the activity of the Appboy Unity plug-in, which hosts the Unity player (not
 * rebuilt): a plain Activity that creates its UnityPlayer in onCreate and shows it.
 */
package com.appboy.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AppboyUnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
