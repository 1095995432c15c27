/*
 * Memoizes string resources by id in a static SparseArray, so each id is read through a Context
 * only once per process.
 */
package com.talreria.core.resources;

import android.content.Context;
import android.util.SparseArray;

/**
 * Keeps each string resource once it has been read.
 */
public class StringResourceCache {
    private static final SparseArray<String> strings = new SparseArray<String>();

    public static synchronized String get(Context context, int id) {
        String value = strings.get(id);
        if (value == null) {
            value = context.getString(id);
            strings.put(id, value);
        }
        return value;
    }
}
