/*
 * Reads which content item (Cid) to show as a popup and its two timings from a plist dict, keeping
 * the numbers as given, in their own units.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A content item shown as a popup: TimeBeforeDisplay in seconds, TimeInterval in minutes.
 */
public class PopupConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<PopupConfiguration> FACTORY = new TransferrableObjectFactory<PopupConfiguration>() {
        @Override
        public PopupConfiguration createObject(HashMap<String, ?> data) {
            PopupConfiguration popup = new PopupConfiguration();
            popup.cid = SafeCast.toString(data.get("Cid"));
            // Seconds to wait before the popup first shows; an absent key is left to
            // SafeCast.toInt.
            popup.timeBeforeDisplay = SafeCast.toInt(data.get("TimeBeforeDisplay"));
            // Minutes between showings; nothing here converts it to the unit of TimeBeforeDisplay.
            popup.timeInterval = SafeCast.toInt(data.get("TimeInterval"));
            return popup;
        }
    };

    private String cid;
    private int timeBeforeDisplay, timeInterval;

    public String getCid() { return cid; }
    public int getTimeBeforeDisplay() { return timeBeforeDisplay; }
    public int getTimeInterval() { return timeInterval; }
}
