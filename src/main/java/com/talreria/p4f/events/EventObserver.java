package com.talreria.p4f.events;

import android.util.Log;

import com.evnerel.sgp4f.P4fAndroidHelper;
import com.evnerel.sgp4f.P4fObservableInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Forwards Play4Fun observable notifications to Adjust tracking.
 */
public class EventObserver implements Observer {

    private static final String TAG = EventObserver.class.getSimpleName() + " [Adjust]";
    private static final String FILTER = "AdjustSDKObserver";
    private static EventObserver registered;

    public void setup() {
        Log.d(TAG, "EventObserver.setup() called to observe Adjust Play4Fun events.");
        // Each Play4Fun start sets up a new EventObserver; only the first is registered, so that
        // each event is tracked once.
        if (registered == null) {
            registered = this;
            P4fAndroidHelper.GetObservableObject().addObserver(this);
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // Any payload that is not a P4fObservableInfo throws ClassCastException here.
        P4fObservableInfo p4fData = (P4fObservableInfo) data;
        Log.d(TAG, "Play4Fun EventObserver updated with: " + p4fData.observableName);

        // only listening to Observables named FILTER
        if (p4fData.observableName.equals(FILTER)) {
            String eventData = p4fData.observableString;

            // parse the event JSON string
            IEvent event = EventParser.fromJson(eventData);
            // Null means malformed JSON or an unknown type. The parser has already logged it.
            if (event != null) {
                // passing on tracking logic to the parsed event
                event.track();
            }
        }
    }
}
