package com.talreria.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once by the main screens and kept running for the app's local notifications.
 */
public class LocalNotificationsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
