/*
 * Reads a map position from a plist dictionary: FACTORY stores Latitude and Longitude as doubles
 * and MapViewType as a string, and the getters return them unchanged with no way to set them
 * later.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Where a map item is centred, and its MapViewType (Map, Satellite, Hybrid or Custom).
 */
public class ContentLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<ContentLocation> FACTORY = new TransferrableObjectFactory<ContentLocation>() {
        @Override
        public ContentLocation createObject(HashMap<String, ?> data) {
            ContentLocation location = new ContentLocation();
            location.latitude = SafeCast.toDouble(data.get("Latitude"));
            location.longitude = SafeCast.toDouble(data.get("Longitude"));
            // MapViewType is kept as the raw string; nothing here checks it against the four names
            // listed above.
            location.mapViewType = SafeCast.toString(data.get("MapViewType"));
            return location;
        }
    };

    private double latitude, longitude;
    private String mapViewType;

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getMapViewType() { return mapViewType; }
}
