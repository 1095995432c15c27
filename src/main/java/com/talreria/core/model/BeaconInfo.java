/*
 * Builds a beacon record from one plist dictionary: FACTORY reads each known key through SafeCast
 * and stores it through the matching setter, so the setters are how values enter, whether from the
 * factory or from other code. Identity (UUID, major, minor), position and popup content are held
 * as plain fields.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One indoor beacon: its iBeacon identity, where it sits and the content it opens.
 */
public class BeaconInfo implements Serializable {
    /**
     * Fixed stream version; changing it makes previously serialized beacons fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Keys are matched exactly, case included, because HashMap.get compares strings by equality; a
     * misspelt key leaves its field at whatever SafeCast returns for a missing value.
     */
    public static final TransferrableObjectFactory<BeaconInfo> FACTORY = new TransferrableObjectFactory<BeaconInfo>() {
        @Override
        public BeaconInfo createObject(HashMap<String, ?> data) {
            BeaconInfo beacon = new BeaconInfo();
            beacon.setUUID(SafeCast.toString(data.get("UUID")));
            beacon.setMajor(SafeCast.toInt(data.get("Major")));
            beacon.setMinor(SafeCast.toInt(data.get("Minor")));
            beacon.setName(SafeCast.toString(data.get("Name")));
            beacon.setDescription(SafeCast.toString(data.get("Description")));
            beacon.setType(SafeCast.toString(data.get("Type")));
            // Latitude and longitude stay as strings here, unlike the double coordinates in
            // ContentLocation and ContentHeader, so no number parsing happens when the beacon is
            // built.
            beacon.setLatitude(SafeCast.toString(data.get("Latitude")));
            beacon.setLongitude(SafeCast.toString(data.get("Longitude")));
            beacon.setMapCoordinateX(SafeCast.toInt(data.get("MapCoordinateX")));
            beacon.setMapCoordinateY(SafeCast.toInt(data.get("MapCoordinateY")));
            beacon.setPopupViewEntryCID(SafeCast.toString(data.get("PopupViewEntryCID")));
            return beacon;
        }
    };

    private String uuid, name, description, type, latitude, longitude, popupViewEntryCID;
    private int major, minor, mapCoordinateX, mapCoordinateY;

    public void setUUID(String uuid) { this.uuid = uuid; }
    public void setMajor(int major) { this.major = major; }
    public void setMinor(int minor) { this.minor = minor; }
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setType(String type) { this.type = type; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public void setMapCoordinateX(int mapCoordinateX) { this.mapCoordinateX = mapCoordinateX; }
    public void setMapCoordinateY(int mapCoordinateY) { this.mapCoordinateY = mapCoordinateY; }
    public void setPopupViewEntryCID(String popupViewEntryCID) { this.popupViewEntryCID = popupViewEntryCID; }
}
