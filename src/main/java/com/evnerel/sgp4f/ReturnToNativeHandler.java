package com.evnerel.sgp4f;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

public class ReturnToNativeHandler {
    public static void returnToNative() {
        Log.i("TAG", "CALLED returnToNative()");
        Intent startMain = new Intent(App.getAppContext(), SplashScreenActivity.class);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed because this starts an activity
        // from the application context.
        startMain.setFlags(268435456);
        startMain.putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
        App.getAppContext().startActivity(startMain);
    }
}
