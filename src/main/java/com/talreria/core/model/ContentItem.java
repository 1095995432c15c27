/*
 * Builds one content item from a plist dictionary: the nested ContentHeader dictionary is passed
 * through Plists.dict to ContentHeader.FACTORY, and ContentDetail is kept as one string.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One content item (Content/<cid>): its header and its detail, usually HTML.
 */
public class ContentItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<ContentItem> FACTORY = new TransferrableObjectFactory<ContentItem>() {
        @Override
        public ContentItem createObject(HashMap<String, ?> data) {
            ContentItem item = new ContentItem();
            // The header is built by the same factory that content lists use, so it gets the same
            // defaults, such as the far-future expiry.
            item.contentHeader = ContentHeader.FACTORY.createObject(Plists.dict(data.get("ContentHeader")));
            item.contentDetail = SafeCast.toString(data.get("ContentDetail"));
            return item;
        }
    };

    private ContentHeader contentHeader;
    private String contentDetail;

    public ContentHeader getContentHeader() { return contentHeader; }
    public String getContentDetail() { return contentDetail; }
}
