/*
 * Turns a JSON event string into the matching IEvent by reading its event_type: general_event
 * gives a GeneralEvent and iap_event gives an IAPEvent. Malformed JSON and unknown types are
 * logged as warnings and give null, so callers must check the result.
 */
package com.talreria.p4f.events;

import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EventParser {
    private static final String TAG = EventParser.class.getSimpleName() + " [Adjust]";

    public static IEvent fromJson(String eventDataJson) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject eventData = (JSONObject) parser.parse(eventDataJson);

            String type = (String) eventData.get("event_type");
            // different implementation for each event type
            if (type.equals("general_event")) {
                return new GeneralEvent(eventData);
            } else if (type.equals("iap_event")) {
                return new IAPEvent(eventData);
            } else {
                // Thrown only to reach the catch below, which logs it and falls through to return
                // null.
                throw new UnsupportedOperationException("Unknown event type: " + type);
            }
        } catch (ParseException e) {
            Log.w(TAG, "Adjust Event parse error", e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "Unknown event type", e);
        }

        return null;
    }
}
