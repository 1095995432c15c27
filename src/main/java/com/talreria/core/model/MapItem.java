/*
 * Builds a map item from its plist dict by handing the ContentHeader and ContentLocation sub-dicts
 * to their own factories.
 */
package com.talreria.core.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One map item (Map/<id>): its header and location.
 */
public class MapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<MapItem> FACTORY = new TransferrableObjectFactory<MapItem>() {
        @Override
        public MapItem createObject(HashMap<String, ?> data) {
            MapItem item = new MapItem();
            // Plists.dict gives an empty map when the sub-dict is missing or not a dict, so the
            // header is still built, from no data, rather than left null.
            item.contentHeader = ContentHeader.FACTORY.createObject(Plists.dict(data.get("ContentHeader")));
            item.contentLocation = ContentLocation.FACTORY.createObject(Plists.dict(data.get("ContentLocation")));
            return item;
        }
    };

    private ContentHeader contentHeader;
    private ContentLocation contentLocation;

    public ContentHeader getContentHeader() { return contentHeader; }
    public ContentLocation getContentLocation() { return contentLocation; }
}
