/*
 * Stand-in for GCMBaseIntentService of the Google Cloud Messaging client library, which no
 * registry serves. It turns the intents of the push stand-in (GCMRegistrar.register, or a
 * message started with ACTION_MESSAGE) into onRegistered, onMessage and onError calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.gcm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.gcm.intent.MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";

    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    /**
     * No intent here ever reaches onUnregistered, unlike the library's service, which calls it
     * when a registration intent reports that the app was unregistered.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String error = intent.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            onError(this, error);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            GCMRegistrar.setRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else {
            Log.w(TAG, "ignored intent " + intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
