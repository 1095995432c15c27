/*
 * Reads one briefcase tool entry from a plist dictionary: FACTORY copies Title and
 * BackgroundImageSrc into private fields, and with no setters the item cannot change after it is
 * built.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A briefcase tool (Notes, Passkeys, Bookmarks, Documents, …) as the configuration names it.
 */
public class BriefcaseItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<BriefcaseItem> FACTORY = new TransferrableObjectFactory<BriefcaseItem>() {
        @Override
        public BriefcaseItem createObject(HashMap<String, ?> data) {
            BriefcaseItem item = new BriefcaseItem();
            // Fields are assigned directly rather than through setters, which this class does not
            // have.
            item.title = SafeCast.toString(data.get("Title"));
            item.backgroundImageSrc = SafeCast.toString(data.get("BackgroundImageSrc"));
            return item;
        }
    };

    private String title, backgroundImageSrc;

    public String getTitle() { return title; }
    public String getBackgroundImageSrc() { return backgroundImageSrc; }
}
