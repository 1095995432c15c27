/*
 * Gives the tab-and-category screens their navigation calls by forwarding each one to the helper
 * returned by getBaseAppActivityHelper, so the screens and the helper share one implementation.
 */
package com.talreria.core;

import android.graphics.drawable.Drawable;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

/**
 * Base of the single-screen activities with the tab and category bars: MVLBaseAppActivity plus
 * the navigation members that its helper holds.
 */
public abstract class BaseAppActivity extends MVLBaseAppActivity {

    public void showList(String tab, String key) {
        getBaseAppActivityHelper().showList(tab, key);
    }

    public void showOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showOnTheMap(tab, cid);
    }

    public void showListOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showListOnTheMap(tab, cid);
    }

    /**
     * Adds the activity's own application configuration as the first argument, so callers pass
     * only the tab configuration and the current category key.
     */
    protected void initCategoryButtons(TabConfiguration tabConfiguration, String currentCategoryKey) {
        getBaseAppActivityHelper().initCategoryButtons(getApplicationConfiguration(), tabConfiguration, currentCategoryKey);
    }

    protected void initTabsUI(ApplicationConfiguration applicationConfiguration) {
        getBaseAppActivityHelper().initTabsUI(applicationConfiguration);
    }

    /**
     * Returns whatever the helper builds; nothing is kept here between calls.
     */
    public Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationButtonsDrawable(applicationConfiguration);
    }
}
