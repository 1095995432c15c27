/*
 * Reads the summary of a content item from a plist dictionary and compares two summaries field by
 * field. FACTORY converts each key through SafeCast, substituting Plists.FAR_FUTURE when
 * ExpirationDate is missing, and stores the results in private fields that the getters expose.
 * deepEquals lines up the arrays that values() builds for two headers and compares them position
 * by position.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The summary of one content item as lists show it. ContentDataType tells the screens how to open
 * it (HTML, Phone, Email, SMS, Document, Image, Video, GeoPosition, …). With no ExpirationDate the
 * header never expires. viewed is local state and not part of the plist.
 */
public class ContentHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<ContentHeader> FACTORY = new TransferrableObjectFactory<ContentHeader>() {
        @Override
        public ContentHeader createObject(HashMap<String, ?> data) {
            ContentHeader ch = new ContentHeader();
            ch.cid = SafeCast.toString(data.get("Cid"));
            ch.title = SafeCast.toString(data.get("Title"));
            ch.summary = SafeCast.toString(data.get("Summary"));
            ch.image = SafeCast.toString(data.get("Image"));
            ch.imageWidth = SafeCast.toInt(data.get("ImageWidth"));
            ch.imageHeight = SafeCast.toInt(data.get("ImageHeight"));
            ch.contentDataType = SafeCast.toString(data.get("ContentDataType"));
            ch.contentType = SafeCast.toString(data.get("ContentType"));
            ch.externalReference = SafeCast.toString(data.get("ExternalReference"));
            // The two-argument toDate uses its second argument for a missing date, so an expiry
            // check sees Plists.FAR_FUTURE rather than an absent value; Date, read on the next
            // line, has no such default.
            ch.expirationDate = SafeCast.toDate(data.get("ExpirationDate"), Plists.FAR_FUTURE);
            ch.date = SafeCast.toDate(data.get("Date"));
            ch.latitude = SafeCast.toDouble(data.get("Latitude"));
            ch.longitude = SafeCast.toDouble(data.get("Longitude"));
            ch.colorCode = SafeCast.toString(data.get("ColorCode"));
            ch.forBookmark = SafeCast.toBool(data.get("ForBookmark"));
            ch.forRating = SafeCast.toBool(data.get("ForRating"));
            ch.forFacebook = SafeCast.toBool(data.get("ForFacebook"));
            ch.forTwitter = SafeCast.toBool(data.get("ForTwitter"));
            ch.forTellFriend = SafeCast.toBool(data.get("ForTellFriend"));
            ch.forZoom = SafeCast.toBool(data.get("ForZoom"));
            ch.hideNavBar = SafeCast.toBool(data.get("HideNavBar"));
            ch.disableAppRefresh = SafeCast.toBool(data.get("DisableAppRefresh"));
            ch.popupViewSize = SafeCast.toString(data.get("PopupViewSize"));
            ch.popupViewCornerStyle = SafeCast.toString(data.get("PopupViewCornerStyle"));
            ch.popupViewShowCloseButton = SafeCast.toBool(data.get("PopupViewShowCloseButton"));
            // Transparency is read as a float, the only float field here, while the coordinates
            // are doubles.
            ch.popupViewTransparency = SafeCast.toFloat(data.get("PopupViewTransparency"));
            ch.popupViewAnimation = SafeCast.toString(data.get("PopupViewAnimation"));
            return ch;
        }
    };

    private String cid, title, summary, image, contentDataType, contentType, externalReference, colorCode;
    private String popupViewSize, popupViewCornerStyle, popupViewAnimation;
    private int imageWidth, imageHeight;
    private Date expirationDate, date;
    private double latitude, longitude;
    private boolean forBookmark, forRating, forFacebook, forTwitter, forTellFriend, forZoom, hideNavBar, disableAppRefresh;
    private boolean popupViewShowCloseButton;
    private float popupViewTransparency;
    /**
     * Not read by FACTORY and left out of values(), so a header freshly built from the plist
     * starts with viewed false and deepEquals ignores it.
     */
    private boolean viewed;

    public String getCid() { return cid; }
    public String getTitle() { return title; }
    public String getSummary() { return summary; }
    public String getImage() { return image; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public String getContentDataType() { return contentDataType; }
    public String getContentType() { return contentType; }
    public String getExternalReference() { return externalReference; }
    public Date getExpirationDate() { return expirationDate; }
    /**
     * Together with setViewed, the only setter, so date and viewed are the two values that can
     * change after the factory runs.
     */
    public void setDate(Date date) { this.date = date; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getColorCode() { return colorCode; }
    public boolean isForBookmark() { return forBookmark; }
    public boolean isForRating() { return forRating; }
    public boolean isForFacebook() { return forFacebook; }
    public boolean isForTwitter() { return forTwitter; }
    public boolean isForTellFriend() { return forTellFriend; }
    public boolean isForZoom() { return forZoom; }
    public boolean isHideNavBar() { return hideNavBar; }
    public boolean isDisableAppRefresh() { return disableAppRefresh; }
    public String getPopupViewSize() { return popupViewSize; }
    public String getPopupViewCornerStyle() { return popupViewCornerStyle; }
    public boolean isPopupViewShowCloseButton() { return popupViewShowCloseButton; }
    public float getPopupViewTransparency() { return popupViewTransparency; }
    public String getPopupViewAnimation() { return popupViewAnimation; }
    public boolean isViewed() { return viewed; }
    public void setViewed(boolean viewed) { this.viewed = viewed; }

    /**
     * True when every value the service sent is equal. The local viewed flag and the date, which
     * merging sets to the time a header arrived, are left out.
     */
    public boolean deepEquals(ContentHeader other) {
        // Arrays.equals compares each position with equals after the primitives are boxed, and
        // nulls match nulls; for example, two headers that differ only in date are equal, but
        // imageWidth 320 against 640 differs at the twelfth value and gives false. Boxed doubles
        // and floats compare by bit pattern, so NaN equals NaN and 0.0 does not equal -0.0.
        return other != null && Arrays.equals(values(), other.values());
    }

    /**
     * Any field added to the class must also be added here, or deepEquals will ignore it; the same
     * method builds both arrays, so positions always line up. The array holds 26 values, with date
     * and viewed absent.
     */
    private Object[] values() {
        return new Object[] {cid, title, summary, image, contentDataType, contentType, externalReference, colorCode,
                popupViewSize, popupViewCornerStyle, popupViewAnimation, imageWidth, imageHeight, expirationDate, latitude,
                longitude, forBookmark, forRating, forFacebook, forTwitter, forTellFriend, forZoom, hideNavBar,
                disableAppRefresh, popupViewShowCloseButton, popupViewTransparency};
    }
}
