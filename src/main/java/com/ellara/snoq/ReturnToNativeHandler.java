/*
 * Sends the user back to the app's splash screen by starting SplashScreenActivity from the
 * application context that App holds.
 */
package com.ellara.snoq;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

public class ReturnToNativeHandler {
    static public void returnToNative() {
        Log.wtf("TAG", "CALLED returnToNative()");
            final Intent launchIntent = new Intent(App.getAppContext(), SplashScreenActivity.class);
            // An activity started from the application context rather than from an activity needs
            // this flag, or Android refuses to start it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getAppContext().startActivity(launchIntent);
    }

}
