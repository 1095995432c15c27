/*
 * Builds a content list from a plist dictionary: FACTORY reads the background image and
 * notification flag and turns the CategoryContent array into groups with CategoryContent.FACTORY.
 * Only the notification flag can change afterwards, and deepCopy hands the whole object to
 * Plists.deepCopy.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A content list (ContentList/<key> or a search result): groups of content headers.
 */
public class CategoryContentList implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<CategoryContentList> FACTORY = new TransferrableObjectFactory<CategoryContentList>() {
        @Override
        public CategoryContentList createObject(HashMap<String, ?> data) {
            CategoryContentList ccl = new CategoryContentList();
            ccl.backgroundImageSrc = SafeCast.toString(data.get("BackgroundImageSrc"));
            ccl.notification = SafeCast.toBool(data.get("Notification"));
            ccl.categoryContent = Plists.list(data.get("CategoryContent"), CategoryContent.FACTORY);
            return ccl;
        }
    };

    private String backgroundImageSrc;
    private boolean notification;
    private ArrayList<CategoryContent> categoryContent;

    public String getBackgroundImageSrc() { return backgroundImageSrc; }
    public boolean isNotification() { return notification; }
    /**
     * The one setter here, so the notification flag is the only value that can change after
     * loading.
     */
    public void setNotification(boolean notification) { this.notification = notification; }
    public ArrayList<CategoryContent> getCategoryContent() { return categoryContent; }

    /**
     * Passes this object to Plists.deepCopy; the object reaches its groups, and through them their
     * headers and tweets.
     */
    public CategoryContentList deepCopy() {
        return Plists.deepCopy(this);
    }
}
