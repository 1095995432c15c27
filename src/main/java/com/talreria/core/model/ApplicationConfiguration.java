/*
 * Holds the parsed application configuration and copies four of its values into static fields for
 * code that has no instance at hand. FACTORY turns the plist dictionary into an instance: nested
 * tabs, briefcase items, toolbar, popups and passkey tags go through their own factories, and
 * scalar keys go through SafeCast. It then publishes the statics, and readObject publishes them
 * again when an instance is deserialized. So the statics follow whichever configuration was built
 * or read most recently, not necessarily the one a caller holds, while the getters return this
 * instance's fields as stored.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's configuration from App/Config: tabs, look, briefcase, popups and switches. Each plist
 * key is the property name, e.g. "Tabs" or "PushEnabled". The static fields hold the values of the
 * configuration read last, whether it was parsed or loaded from a file.
 */
public class ApplicationConfiguration implements Serializable {
    /**
     * Fixed at 1, so stored copies stay readable while fields are only added; changing it makes
     * every stored copy fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is null when the last published FacebookAppId was empty, so callers test for null
     * rather than for the empty string. The instance getter getFacebookAppId returns the raw
     * value.
     */
    public static String facebookAppId;
    /**
     * setForceCacheOnlyMode also writes this, so it can differ from the value that was last
     * parsed.
     */
    public static boolean isForceCacheOnlyMode;
    public static boolean isTrackUserLocation;
    /**
     * Refers to the same list object as the tabs of the last published configuration, not to a
     * copy.
     */
    public static ArrayList<TabConfiguration> sectionTabs;

    /**
     * Each call builds a new instance and ends by publishing its statics, so parsing a
     * configuration replaces the static values even if that configuration is then discarded.
     */
    public static final TransferrableObjectFactory<ApplicationConfiguration> FACTORY = new TransferrableObjectFactory<ApplicationConfiguration>() {
        @Override
        public ApplicationConfiguration createObject(HashMap<String, ?> data) {
            ApplicationConfiguration ac = new ApplicationConfiguration();
            ac.tabs = Plists.list(data.get("Tabs"), TabConfiguration.FACTORY);
            ac.briefcaseItems = new HashMap<String, BriefcaseItem>();
            // Each briefcase entry keeps its plist key as the map key, and its value is passed
            // through Plists.dict before the item factory parses it.
            for (Map.Entry<String, ?> item : Plists.dict(data.get("BriefcaseItems")).entrySet()) {
                ac.briefcaseItems.put(item.getKey(), BriefcaseItem.FACTORY.createObject(Plists.dict(item.getValue())));
            }
            // A missing ContentToolBar key leaves the toolbar null, so callers of
            // getContentToolBar must allow for null; a present key is parsed through Plists.dict.
            ac.contentToolBar = data.get("ContentToolBar") == null ? null : ContentToolBar.FACTORY.createObject(Plists.dict(data.get("ContentToolBar")));
            ac.appStartPopups = Plists.list(data.get("AppStartPopups"), PopupConfiguration.FACTORY);
            ac.scheduledPopups = Plists.list(data.get("ScheduledPopups"), PopupConfiguration.FACTORY);
            ac.passkeyMetaTags = Plists.list(data.get("PasskeyMetaTags"), PasskeyMetaTags.FACTORY);
            ac.lastModifiedDate = SafeCast.toDate(data.get("LastModifiedDate"));
            ac.appStoreRatingPrompt = SafeCast.toBool(data.get("AppStoreRatingPrompt"));
            ac.forceCacheOnlyMode = SafeCast.toBool(data.get("ForceCacheOnlyMode"));
            ac.geoFencingSupported = SafeCast.toBool(data.get("GeoFencingSupported"));
            ac.pushEnabled = SafeCast.toBool(data.get("PushEnabled"));
            ac.trackUserLocation = SafeCast.toBool(data.get("TrackUserLocation"));
            // BackgroundOpacity is the only value read with a second SafeCast argument, 1, which
            // none of the other number reads pass.
            ac.backgroundOpacity = SafeCast.toDouble(data.get("BackgroundOpacity"), 1);
            ac.tableCellPrimaryFontPoints = SafeCast.toDouble(data.get("TableCellPrimaryFontPoints"));
            ac.tableCellSecondaryFontPoints = SafeCast.toDouble(data.get("TableCellSecondaryFontPoints"));
            ac.tableHeaderFontPoints = SafeCast.toDouble(data.get("TableHeaderFontPoints"));
            ac.appStoreRatingPromptContentCountTrigger = SafeCast.toInt(data.get("AppStoreRatingPromptContentCountTrigger"));
            ac.appStoreRatingPromptDaysCountTrigger = SafeCast.toLong(data.get("AppStoreRatingPromptDaysCountTrigger"));
            ac.appStoreRatingPromptSessionCountTrigger = SafeCast.toInt(data.get("AppStoreRatingPromptSessionCountTrigger"));
            ac.latestAppVersion = SafeCast.toInt(data.get("LatestAppVersion"));
            ac.appDownloadURL = SafeCast.toString(data.get("AppDownloadURL"));
            ac.appStoreRatingPromptMessage = SafeCast.toString(data.get("AppStoreRatingPromptMessage"));
            ac.auxText1Color = SafeCast.toString(data.get("AuxText1Color"));
            ac.backgroundColor = SafeCast.toString(data.get("BackgroundColor"));
            ac.carouselSectionTabBarImageLeft = SafeCast.toString(data.get("CarouselSectionTabBarImageLeft"));
            ac.carouselSectionTabBarImageRight = SafeCast.toString(data.get("CarouselSectionTabBarImageRight"));
            ac.categoryButtonColor = SafeCast.toString(data.get("CategoryButtonColor"));
            ac.clientName = SafeCast.toString(data.get("ClientName"));
            ac.contentFwdPreamble = SafeCast.toString(data.get("ContentFwdPreamble"));
            ac.contentToolbarTintColor = SafeCast.toString(data.get("ContentToolbarTintColor"));
            ac.defaultMapButtonText = SafeCast.toString(data.get("DefaultMapButtonText"));
            ac.defaultMapListID = SafeCast.toString(data.get("DefaultMapListID"));
            // Stored as facebookAppIdValue because Java does not allow an instance field to share
            // the name of the static facebookAppId.
            ac.facebookAppIdValue = SafeCast.toString(data.get("FacebookAppId"));
            ac.facebookFwdPreamble = SafeCast.toString(data.get("FacebookFwdPreamble"));
            ac.headerImage = SafeCast.toString(data.get("HeaderImage"));
            ac.logoImage = SafeCast.toString(data.get("LogoImage"));
            ac.navBarTint = SafeCast.toString(data.get("NavBarTint"));
            ac.passkeyLabelText = SafeCast.toString(data.get("PasskeyLabelText"));
            ac.primaryFunctionImageSrc = SafeCast.toString(data.get("PrimaryFunctionImageSrc"));
            ac.primaryFunctionUrl = SafeCast.toString(data.get("PrimaryFunctionUrl"));
            ac.secondaryFunctionImageSrc = SafeCast.toString(data.get("SecondaryFunctionImageSrc"));
            ac.secondaryFunctionUrl = SafeCast.toString(data.get("SecondaryFunctionUrl"));
            ac.sectionTabBarColor = SafeCast.toString(data.get("SectionTabBarColor"));
            ac.sectionTabBarImageSrc = SafeCast.toString(data.get("SectionTabBarImageSrc"));
            ac.sectionTabBarOpenImageSrc = SafeCast.toString(data.get("SectionTabBarOpenImageSrc"));
            ac.sectionTabBarStyle = SafeCast.toString(data.get("SectionTabBarStyle"));
            ac.sharingLinkServiceURL = SafeCast.toString(data.get("SharingLinkServiceURL"));
            ac.tableCellColor = SafeCast.toString(data.get("TableCellColor"));
            ac.tableCellPrimaryFontName = SafeCast.toString(data.get("TableCellPrimaryFontName"));
            ac.tableCellSecondaryFontName = SafeCast.toString(data.get("TableCellSecondaryFontName"));
            ac.tableHeaderColor = SafeCast.toString(data.get("TableHeaderColor"));
            ac.tableHeaderFontName = SafeCast.toString(data.get("TableHeaderFontName"));
            ac.tableHeaderTextColor = SafeCast.toString(data.get("TableHeaderTextColor"));
            ac.tableTextPrimaryColor = SafeCast.toString(data.get("TableTextPrimaryColor"));
            ac.tableTextSecondaryColor = SafeCast.toString(data.get("TableTextSecondaryColor"));
            ac.twitterConsumerKey = SafeCast.toString(data.get("TwitterConsumerKey"));
            ac.twitterFwdPreamble = SafeCast.toString(data.get("TwitterFwdPreamble"));
            // This has to run after every field is set, because publishStatics reads
            // facebookAppIdValue, forceCacheOnlyMode, trackUserLocation and tabs.
            ac.publishStatics();
            return ac;
        }
    };

    private ArrayList<TabConfiguration> tabs;
    private HashMap<String, BriefcaseItem> briefcaseItems;
    private ContentToolBar contentToolBar;
    private ArrayList<PopupConfiguration> appStartPopups;
    private ArrayList<PopupConfiguration> scheduledPopups;
    private ArrayList<PasskeyMetaTags> passkeyMetaTags;
    private Date lastModifiedDate;
    /**
     * trackUserLocation has no getter, so its value reaches callers only through the static
     * isTrackUserLocation.
     */
    private boolean appStoreRatingPrompt, forceCacheOnlyMode, geoFencingSupported, pushEnabled, trackUserLocation;
    private double backgroundOpacity, tableCellPrimaryFontPoints, tableCellSecondaryFontPoints, tableHeaderFontPoints;
    private int appStoreRatingPromptContentCountTrigger, appStoreRatingPromptSessionCountTrigger, latestAppVersion;
    private long appStoreRatingPromptDaysCountTrigger;
    private String appDownloadURL, appStoreRatingPromptMessage, auxText1Color, backgroundColor, carouselSectionTabBarImageLeft,
            carouselSectionTabBarImageRight, categoryButtonColor, clientName, contentFwdPreamble, contentToolbarTintColor,
            defaultMapButtonText, defaultMapListID, facebookAppIdValue, facebookFwdPreamble, headerImage, logoImage, navBarTint,
            passkeyLabelText, primaryFunctionImageSrc, primaryFunctionUrl, secondaryFunctionImageSrc, secondaryFunctionUrl,
            sectionTabBarColor, sectionTabBarImageSrc, sectionTabBarOpenImageSrc, sectionTabBarStyle, sharingLinkServiceURL,
            tableCellColor, tableCellPrimaryFontName, tableCellSecondaryFontName, tableHeaderColor, tableHeaderFontName,
            tableHeaderTextColor, tableTextPrimaryColor, tableTextSecondaryColor, twitterConsumerKey, twitterFwdPreamble;

    /**
     * Example: a FacebookAppId of "" publishes facebookAppId as null, while "123" publishes "123".
     * The other three statics are copied unchanged.
     */
    private void publishStatics() {
        facebookAppId = facebookAppIdValue.length() == 0 ? null : facebookAppIdValue;
        isForceCacheOnlyMode = forceCacheOnlyMode;
        isTrackUserLocation = trackUserLocation;
        sectionTabs = tabs;
    }

    /**
     * Java serialization calls this instead of FACTORY, so republishing here gives a configuration
     * loaded from a file the same static effect as a parsed one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        publishStatics();
    }

    /**
     * Changes the instance and the static together, and the static changes even when this instance
     * is not the one last published.
     */
    public void setForceCacheOnlyMode(boolean forceCacheOnlyMode) {
        this.forceCacheOnlyMode = forceCacheOnlyMode;
        isForceCacheOnlyMode = forceCacheOnlyMode;
    }

    /**
     * The getters return the stored objects themselves, so changing a returned list or map changes
     * this configuration; for the published instance, changing the tabs also changes sectionTabs.
     */
    public ArrayList<TabConfiguration> getTabs() { return tabs; }
    public HashMap<String, BriefcaseItem> getBriefcaseItems() { return briefcaseItems; }
    public ContentToolBar getContentToolBar() { return contentToolBar; }
    public ArrayList<PopupConfiguration> getAppStartPopups() { return appStartPopups; }
    public ArrayList<PopupConfiguration> getScheduledPopups() { return scheduledPopups; }
    public ArrayList<PasskeyMetaTags> getPasskeyMetaTags() { return passkeyMetaTags; }
    public Date getLastModifiedDate() { return lastModifiedDate; }
    public boolean isAppStoreRatingPrompt() { return appStoreRatingPrompt; }
    /**
     * Reflects setForceCacheOnlyMode, not only the value that was parsed.
     */
    public boolean isForceCacheOnlyMode() { return forceCacheOnlyMode; }
    public boolean isGeoFencingSupported() { return geoFencingSupported; }
    public boolean isPushEnabled() { return pushEnabled; }
    public double getBackgroundOpacity() { return backgroundOpacity; }
    public double getTableCellPrimaryFontPoints() { return tableCellPrimaryFontPoints; }
    public double getTableCellSecondaryFontPoints() { return tableCellSecondaryFontPoints; }
    public double getTableHeaderFontPoints() { return tableHeaderFontPoints; }
    public int getAppStoreRatingPromptContentCountTrigger() { return appStoreRatingPromptContentCountTrigger; }
    /** A long, so that callers multiplying it into milliseconds do not overflow. */
    public long getAppStoreRatingPromptDaysCountTrigger() { return appStoreRatingPromptDaysCountTrigger; }
    public int getAppStoreRatingPromptSessionCountTrigger() { return appStoreRatingPromptSessionCountTrigger; }
    public int getLatestAppVersion() { return latestAppVersion; }
    public String getAppDownloadURL() { return appDownloadURL; }
    public String getAppStoreRatingPromptMessage() { return appStoreRatingPromptMessage; }
    public String getAuxText1Color() { return auxText1Color; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getCarouselSectionTabBarImageLeft() { return carouselSectionTabBarImageLeft; }
    public String getCarouselSectionTabBarImageRight() { return carouselSectionTabBarImageRight; }
    public String getCategoryButtonColor() { return categoryButtonColor; }
    public String getClientName() { return clientName; }
    public String getContentFwdPreamble() { return contentFwdPreamble; }
    public String getContentToolbarTintColor() { return contentToolbarTintColor; }
    public String getDefaultMapButtonText() { return defaultMapButtonText; }
    public String getDefaultMapListID() { return defaultMapListID; }
    /**
     * Returns the raw value, including the empty string, unlike the static facebookAppId, which
     * turns an empty value into null.
     */
    public String getFacebookAppId() { return facebookAppIdValue; }
    public String getFacebookFwdPreamble() { return facebookFwdPreamble; }
    public String getHeaderImage() { return headerImage; }
    public String getLogoImage() { return logoImage; }
    public String getNavBarTint() { return navBarTint; }
    public String getPasskeyLabelText() { return passkeyLabelText; }
    public String getPrimaryFunctionImageSrc() { return primaryFunctionImageSrc; }
    public String getPrimaryFunctionUrl() { return primaryFunctionUrl; }
    public String getSecondaryFunctionImageSrc() { return secondaryFunctionImageSrc; }
    public String getSecondaryFunctionUrl() { return secondaryFunctionUrl; }
    public String getSectionTabBarColor() { return sectionTabBarColor; }
    public String getSectionTabBarImageSrc() { return sectionTabBarImageSrc; }
    public String getSectionTabBarOpenImageSrc() { return sectionTabBarOpenImageSrc; }
    public String getSectionTabBarStyle() { return sectionTabBarStyle; }
    public String getSharingLinkServiceURL() { return sharingLinkServiceURL; }
    public String getTableCellColor() { return tableCellColor; }
    public String getTableCellPrimaryFontName() { return tableCellPrimaryFontName; }
    public String getTableCellSecondaryFontName() { return tableCellSecondaryFontName; }
    public String getTableHeaderColor() { return tableHeaderColor; }
    public String getTableHeaderFontName() { return tableHeaderFontName; }
    public String getTableHeaderTextColor() { return tableHeaderTextColor; }
    public String getTableTextPrimaryColor() { return tableTextPrimaryColor; }
    public String getTableTextSecondaryColor() { return tableTextSecondaryColor; }
    public String getTwitterConsumerKey() { return twitterConsumerKey; }
    /**
     * Like the other string getters, this returns the value exactly as SafeCast.toString produced
     * it, with no default of its own.
     */
    public String getTwitterFwdPreamble() { return twitterFwdPreamble; }
}
