/*
 * Tracks a plain Adjust event named by the event_token field of the parsed JSON; while
 * AdjustService reports it isn't initialized, nothing is sent or logged.
 */
package com.talreria.p4f.events;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talreria.core.ext.AdjustService;

import org.json.simple.JSONObject;

public class GeneralEvent implements IEvent {
    private static final String TAG = GeneralEvent.class.getSimpleName() + " [Adjust]";

    /**
     * Protected so that IAPEvent can send the same token.
     */
    protected String adjustToken;

    GeneralEvent(JSONObject eventData) {
        adjustToken = (String) eventData.get("event_token");
    }

    @Override
    public void track() {
        if (AdjustService.isInitialized()) {
            // create the event and track it
            AdjustEvent event = new AdjustEvent(adjustToken);
            Adjust.trackEvent(event);

            Log.d(TAG, "Adjust - General P4F event tracked. Token = " + adjustToken);
        }
    }
}
