/*
 * Turns one category dictionary of a tab into a read-only settings object: FACTORY converts each
 * key through SafeCast, applying a default where one is given, and the getters hand the stored
 * values back unchanged. Flags read with a default of true come back as shown when their key is
 * absent.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One category of a tab. Type is e.g. List, List:Grid, List:Metro, ListMultiView, GroupList or
 * Map. The Boolean navigation flags are never null: section nav and header bar default to shown.
 */
public class CategoryConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<CategoryConfiguration> FACTORY = new TransferrableObjectFactory<CategoryConfiguration>() {
        @Override
        public CategoryConfiguration createObject(HashMap<String, ?> data) {
            CategoryConfiguration cc = new CategoryConfiguration();
            cc.key = SafeCast.toString(data.get("Key"));
            cc.title = SafeCast.toString(data.get("Title"));
            cc.type = SafeCast.toString(data.get("Type"));
            cc.displayGroupNav = SafeCast.toBool(data.get("DisplayGroupNav"));
            // The second argument is the value used when the key is missing, so a category that
            // omits DisplaySectionNav or DisplayHeaderBar still gets true.
            cc.displaySectionNav = SafeCast.toBool(data.get("DisplaySectionNav"), true);
            cc.displayHeaderBar = SafeCast.toBool(data.get("DisplayHeaderBar"), true);
            cc.displayCollapse = SafeCast.toBool(data.get("DisplayCollapse"));
            cc.notificationGroup = SafeCast.toBool(data.get("NotificationGroup"));
            // Opacities default to 1 in the same way: with no TableCellOpacity key,
            // getTableCellOpacity returns 1.0.
            cc.tableCellOpacity = SafeCast.toDouble(data.get("TableCellOpacity"), 1);
            cc.tableHeaderOpacity = SafeCast.toDouble(data.get("TableHeaderOpacity"), 1);
            return cc;
        }
    };

    private String key, title, type;
    /**
     * Package-private, unlike its neighbours, so other classes in this package can set it directly
     * without going through the factory.
     */
    Boolean displayGroupNav;
    private Boolean displaySectionNav, displayHeaderBar;
    private boolean displayCollapse, notificationGroup;
    private double tableCellOpacity, tableHeaderOpacity;

    public String getKey() { return key; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public Boolean getDisplayGroupNav() { return displayGroupNav; }
    public Boolean getDisplaySectionNav() { return displaySectionNav; }
    public Boolean getDisplayHeaderBar() { return displayHeaderBar; }
    public boolean isDisplayCollapse() { return displayCollapse; }
    public boolean isNotificationGroup() { return notificationGroup; }
    public double getTableCellOpacity() { return tableCellOpacity; }
    public double getTableHeaderOpacity() { return tableHeaderOpacity; }
}
