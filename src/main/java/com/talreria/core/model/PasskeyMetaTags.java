/*
 * Parses the plist entry that pairs one passkey with the list of meta tag names that grant it.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A passkey that a content page unlocks when it carries one of the meta tag names.
 */
public class PasskeyMetaTags implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<PasskeyMetaTags> FACTORY = new TransferrableObjectFactory<PasskeyMetaTags>() {
        @Override
        public PasskeyMetaTags createObject(HashMap<String, ?> data) {
            PasskeyMetaTags tags = new PasskeyMetaTags();
            tags.passkey = SafeCast.toString(data.get("Passkey"));
            // The list is always created, so getMetaTags is not null for a factory-built object; a
            // missing or non-array MetaTags leaves it empty.
            tags.metaTags = new ArrayList<String>();
            if (data.get("MetaTags") instanceof List) {
                for (Object tag : (List<?>) data.get("MetaTags")) {
                    // Every element is added whatever its type, after SafeCast.toString, so the
                    // list keeps the array's length.
                    tags.metaTags.add(SafeCast.toString(tag));
                }
            }
            return tags;
        }
    };

    private String passkey;
    private ArrayList<String> metaTags;

    public String getPasskey() { return passkey; }
    public ArrayList<String> getMetaTags() { return metaTags; }
}
