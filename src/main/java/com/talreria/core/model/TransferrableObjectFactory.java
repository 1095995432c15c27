package com.talreria.core.model;

import java.util.HashMap;

/**
 * Builds a model object from the map that XmlDataLoader.parse makes of a plist dict.
 */
public interface TransferrableObjectFactory<T> {
    T createObject(HashMap<String, ?> data);
}
