/*
 * Holds a bookmark as three strings set one by one; unlike the other model types it has no
 * FACTORY, so it is filled through its setters rather than from a plist dictionary.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A bookmarked content item: its cid, title and summary.
 */
public class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id, title, summary;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
}
