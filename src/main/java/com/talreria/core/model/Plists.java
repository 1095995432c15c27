package com.talreria.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared by the model factories: nested dicts and arrays of dicts, and deep copies.
 */
final class Plists {
    /** Latest date that ISO 8601 writes with four year digits; the default for an expiry date. */
    static final long FAR_FUTURE = 253402300799000L;

    private Plists() {}

    @SuppressWarnings("unchecked")
    static HashMap<String, ?> dict(Object o) {
        return o instanceof HashMap ? (HashMap<String, ?>) o : new HashMap<String, Object>();
    }

    /** Builds one object per dict in an array; anything else gives an empty list. */
    static <T> ArrayList<T> list(Object o, TransferrableObjectFactory<T> factory) {
        ArrayList<T> result = new ArrayList<T>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                if (item instanceof HashMap) {
                    result.add(factory.createObject(dict(item)));
                }
            }
        }
        return result;
    }

    /** A copy through serialization, so nested objects are copied too. */
    @SuppressWarnings("unchecked")
    static <T extends Serializable> T deepCopy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException("deep copy failed", e);
        }
    }
}
