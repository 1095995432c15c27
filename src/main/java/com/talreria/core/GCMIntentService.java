/*
 * Turns an incoming push message into two things: a saved, unread Notification record and a system
 * notification. onMessage reads the message extras, falls back to the app name for a missing
 * title, and saves the record through NotificationManager. It then builds a splash-screen intent
 * that carries the entry id and content flag, and wraps it in a pending intent keyed by the entry.
 * It makes sure the notification channel exists and posts the notification under that same key.
 * Registration ids go to the content service together with App.instanceId.
 */
package com.talreria.core;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

/**
 * Receives push messages and registrations. A message carries the extras "message", "title",
 * "entryId" and "isContent" ("false" for a content list); it is saved and shown as a notification
 * that opens the splash screen, which routes it on.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * This extra is set to true on the splash intent so the splash screen can tell that it was
     * opened from a push notification.
     */
    public static final String FROM_PUSH = "FROM_PUSH";
    private static final String TAG = "GCMIntentService";
    private static final String CHANNEL_ID = "push";

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The new id is sent along with the current App.instanceId; ServerUtilities.register
        // blocks on the network and logs its own failures.
        ServerUtilities.register(context, registrationId, App.instanceId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "unregistered " + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = context.getString(R.string.app_name);
        }
        String entryId = intent.getStringExtra("entryId");
        // isContent is true unless the extra is exactly "false", so a missing extra or any other
        // value, such as "true", counts as content.
        boolean isContent = !"false".equals(intent.getStringExtra("isContent"));

        Notification notification = new Notification();
        notification.setId(entryId);
        notification.setTitle(title);
        notification.setSummary(message);
        // The saved record stores the inverse flag: a message with isContent false is saved with
        // contentList true.
        notification.setContentList(!isContent);
        notification.setRead(false);
        // The timestamp is stored as the decimal string of the epoch milliseconds at arrival.
        notification.setTimestamp(Long.toString(System.currentTimeMillis()));
        NotificationManager.getInstance().saveNotification(notification);

        Intent splashIntent = new Intent(context, SplashScreenActivity.class);
        splashIntent.putExtra(FROM_PUSH, true);
        splashIntent.putExtra("entryId", entryId);
        splashIntent.putExtra("isContent", isContent);
        // NEW_TASK is required to start an activity from a service context, which has no task of
        // its own.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps one pending intent, with its own extras, per entry.
        int requestCode = entryId == null ? 0 : entryId.hashCode();
        // UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
        // code, so a repeated entry opens with the newest values; all null entry ids share code 0,
        // as do entry ids with equal hash codes.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, splashIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.app.NotificationManager systemManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel whose id already exists keeps
        // the existing channel, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Because the request code doubles as the notification id, a new message for the same
        // entry replaces the one already shown instead of adding another.
        systemManager.notify(requestCode, builder.build());
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "push error " + errorId);
    }
}
