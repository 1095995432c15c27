/*
 * Wraps the beacon list of the indoor geofencing configuration; FACTORY turns the Beacons array
 * into BeaconInfo objects, each built by BeaconInfo.FACTORY through Plists.list.
 */
package com.talreria.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The indoor geofencing configuration (IndoorGeofencing/Configuration).
 */
public class Beacons implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<Beacons> FACTORY = new TransferrableObjectFactory<Beacons>() {
        @Override
        public Beacons createObject(HashMap<String, ?> data) {
            Beacons beacons = new Beacons();
            beacons.beacons = Plists.list(data.get("Beacons"), BeaconInfo.FACTORY);
            return beacons;
        }
    };

    private ArrayList<BeaconInfo> beacons;

    /**
     * Returns the field itself, so changes a caller makes to the list are seen by this object.
     */
    public ArrayList<BeaconInfo> getBeacons() { return beacons; }
}
