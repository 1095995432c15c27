/*
 * Tracks an in-app purchase as an Adjust event that carries the token read by GeneralEvent, plus a
 * revenue amount and currency taken from the JSON payload object.
 */
package com.talreria.p4f.events;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talreria.core.ext.AdjustService;

import org.json.simple.JSONObject;

public class IAPEvent extends GeneralEvent implements IEvent {
    private static final String TAG = IAPEvent.class.getSimpleName() + " [Adjust]";

    private double revenue;
    private String currency;

    IAPEvent(JSONObject eventData) {
        super(eventData);

        // parse the payload of the IAP event
        JSONObject payload = (JSONObject) eventData.get("payload");
        Object revenueObject = payload.get("revenue");
        // The JSON parser gives Long for whole numbers and Double otherwise, so a revenue of 5
        // arrives as Long 5 and becomes 5.0; any other type leaves revenue at 0.0.
        if (revenueObject instanceof Double) {
            revenue = (Double) revenueObject;
        } else if (revenueObject instanceof Long) {
            Long revenueLong = (Long) revenueObject;
            revenue = revenueLong.doubleValue();
        }
        currency = (String) payload.get("currency");
    }

    @Override
    public void track() {
        if (AdjustService.isInitialized()) {
            // create the event and track it
            AdjustEvent event = new AdjustEvent(adjustToken);
            // Revenue and currency go onto the event before it is tracked, so they are sent along
            // with it.
            event.setRevenue(revenue, currency);
            Adjust.trackEvent(event);

            Log.d(TAG, "Adjust - IAP  event tracked. Token = " + adjustToken);
        }
    }
}
