package com.evnerel.sgp4f;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

public class ReturnToNativeHandler {
    public static void returnToNative() {
        Log.i("TAG", "CALLED returnToNative()");
        Intent startMain = new Intent(App.getAppContext(), SplashScreenActivity.class);
        // A new task is needed because this starts an activity from the application context.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
        App.getAppContext().startActivity(startMain);
    }
}
