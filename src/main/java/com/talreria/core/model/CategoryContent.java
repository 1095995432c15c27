/*
 * Builds one group of a content list from a plist dictionary: FACTORY reads the scalar settings
 * through SafeCast and turns the Tweets and Headers arrays into lists with Tweet.FACTORY and
 * ContentHeader.FACTORY through Plists.list. Screens then read the group through getters, except
 * noHeaders, which is a public field.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One group of a content list. Type TwitterFeed shows Tweets; noHeaders hides the group's title.
 */
public class CategoryContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<CategoryContent> FACTORY = new TransferrableObjectFactory<CategoryContent>() {
        @Override
        public CategoryContent createObject(HashMap<String, ?> data) {
            CategoryContent cc = new CategoryContent();
            cc.name = SafeCast.toString(data.get("Name"));
            cc.type = SafeCast.toString(data.get("Type"));
            cc.viewType = SafeCast.toString(data.get("ViewType"));
            cc.image = SafeCast.toString(data.get("Image"));
            cc.headerImage = SafeCast.toString(data.get("HeaderImage"));
            cc.headerImageHeight = SafeCast.toInt(data.get("HeaderImageHeight"));
            cc.titleTextRows = SafeCast.toInt(data.get("TitleTextRows"));
            cc.displayHeader = SafeCast.toBool(data.get("DisplayHeader"));
            cc.noHeaders = SafeCast.toBool(data.get("NoHeaders"));
            // Both arrays are read for every group, whatever Type says, so one group can carry
            // tweets and headers at once.
            cc.tweets = Plists.list(data.get("Tweets"), Tweet.FACTORY);
            cc.headers = Plists.list(data.get("Headers"), ContentHeader.FACTORY);
            return cc;
        }
    };

    /**
     * Public and writable, so any code holding the group can change whether titles show after it
     * was built.
     */
    public boolean noHeaders;
    private String name, type, viewType, image, headerImage;
    private int headerImageHeight, titleTextRows;
    private boolean displayHeader;
    private ArrayList<Tweet> tweets;
    private ArrayList<ContentHeader> headers;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getViewType() { return viewType; }
    public String getImage() { return image; }
    public String getHeaderImage() { return headerImage; }
    public int getHeaderImageHeight() { return headerImageHeight; }
    public int getTitleTextRows() { return titleTextRows; }
    public boolean isDisplayHeader() { return displayHeader; }
    /**
     * Returns the lists themselves, so edits a caller makes affect this group.
     */
    public ArrayList<Tweet> getTweets() { return tweets; }
    public ArrayList<ContentHeader> getHeaders() { return headers; }
}
