/*
 * Plain holder for a received push notification, with a setter for every field; the timestamp is
 * kept as a string and is not parsed here.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A received push notification; contentList tells that it opens a content list.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id, title, summary, timestamp;
    /**
     * Both flags start false, so a new notification counts as unread and as not opening a content
     * list until they are set.
     */
    private boolean contentList, read;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public boolean isContentList() { return contentList; }
    public void setContentList(boolean contentList) { this.contentList = contentList; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
