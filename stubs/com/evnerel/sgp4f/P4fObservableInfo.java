/*
 * Stand-in for P4fObservableInfo of the Play4Fun Unity plug-in (the game side is not rebuilt):
 * what the game side posts on P4fAndroidHelper's observable, a name and a string (JSON for
 * Adjust events).
 */
package com.evnerel.sgp4f;

public class P4fObservableInfo {
    public String observableName;
    public String observableString;

    public P4fObservableInfo(String observableName, String observableString) {
        this.observableName = observableName;
        this.observableString = observableString;
    }
}
