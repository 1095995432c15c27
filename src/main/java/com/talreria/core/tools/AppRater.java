package com.talreria.core.tools;

import android.app.Activity;

import com.talreria.core.model.ApplicationConfiguration;

/**
 * Counts content views towards the app-store rating prompt, which the list screens show.
 */
public class AppRater {

	/**
	 * Called each time a content screen is shown.
	 */
	public static void viewContent(Activity activity, ApplicationConfiguration applicationConfiguration) {
		AppSharedPreferences.Macroview.incrementContentVisitCount();
	}
}
