package com.talreria.core.resources;

/**
 * Receives a loaded and parsed resource, or null when it could not be had.
 */
public interface XmlResourceLoadedCallback<T> {
    void xmlResourceLoaded(T resource);
}
