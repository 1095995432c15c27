/*
 * Builds one section tab from its plist dict. The string fields and the tab-wide
 * DisplayGroupNavigation flag are read first, then each Categories entry is built by
 * CategoryConfiguration.FACTORY. Because the tab's flag is read before the loop, it can be pushed
 * down to any category whose dict lacks its own DisplayGroupNav key.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One section tab with its categories. A category that does not set DisplayGroupNav takes the
 * tab's DisplayGroupNavigation.
 */
public class TabConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<TabConfiguration> FACTORY = new TransferrableObjectFactory<TabConfiguration>() {
        @Override
        public TabConfiguration createObject(HashMap<String, ?> data) {
            TabConfiguration tc = new TabConfiguration();
            tc.key = SafeCast.toString(data.get("Key"));
            tc.title = SafeCast.toString(data.get("Title"));
            tc.defaultContentKey = SafeCast.toString(data.get("DefaultContentKey"));
            tc.iconHighlight = SafeCast.toString(data.get("IconHighlight"));
            tc.titleHighlightColor = SafeCast.toString(data.get("TitleHighlightColor"));
            tc.displayGroupNavigation = SafeCast.toBool(data.get("DisplayGroupNavigation"));
            tc.categories = new ArrayList<CategoryConfiguration>();
            // A missing or non-array Categories value iterates an empty list; a non-dict entry
            // becomes an empty dict and still produces a category.
            for (Object item : data.get("Categories") instanceof List ? (List<?>) data.get("Categories") : new ArrayList<Object>()) {
                HashMap<String, ?> category = Plists.dict(item);
                CategoryConfiguration cc = CategoryConfiguration.FACTORY.createObject(category);
                // Key presence, not value, decides: a category with DisplayGroupNav set to false
                // keeps false even when the tab says true, while one without the key takes the
                // tab's value.
                if (!category.containsKey("DisplayGroupNav")) {
                    cc.displayGroupNav = tc.displayGroupNavigation;
                }
                tc.categories.add(cc);
            }
            return tc;
        }
    };

    private String key, title, defaultContentKey, iconHighlight, titleHighlightColor;
    private boolean displayGroupNavigation;
    private ArrayList<CategoryConfiguration> categories;

    public String getKey() { return key; }
    public String getTitle() { return title; }
    public String getDefaultContentKey() { return defaultContentKey; }
    public String getIconHighlight() { return iconHighlight; }
    public String getTitleHighlightColor() { return titleHighlightColor; }
    public boolean isDisplayGroupNavigation() { return displayGroupNavigation; }
    public ArrayList<CategoryConfiguration> getCategories() { return categories; }
}
