/*
 * Stand-in for P4fAndroidHelper of the Play4Fun Unity plug-in (the game side is not rebuilt):
 * hands out the plug-in's one Observable, on which the game side posts P4fObservableInfo.
 */
package com.evnerel.sgp4f;

import java.util.Observable;

public class P4fAndroidHelper {
    private static final P4fObservable observable = new P4fObservable();

    public static P4fObservable GetObservableObject() {
        return observable;
    }

    /**
     * An Observable whose setChanged is public, so that the game side can post: setChanged(),
     * then notifyObservers(info).
     */
    public static class P4fObservable extends Observable {
        @Override
        public synchronized void setChanged() {
            super.setChanged();
        }
    }
}
