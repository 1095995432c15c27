/*
 * Shows one category as a single web page. onCreate puts an empty frame on screen and calls initUI
 * only when a configuration is already in memory. initUI requests the category's content list for
 * the current session. Its callback scans the categories and their headers in order for the first
 * HTML-type header, then loads that header's page into the frame on the UI thread.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;

/**
 * Shows the ListMultiView category named by the CATEGORY_PARAM extra as the page of its first
 * HTML header.
 */
public class HTMLViewActivity extends MVLBaseAppActivity {

	public static final String CATEGORY_PARAM = "category";

	private FrameLayout frame;
	private boolean pageShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frame = new FrameLayout(this);
		setContentView(frame);
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		// With no configuration in memory yet, onCreate leaves the frame empty and does not
		// request the page itself.
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration, getSessionId(false),
					getIntent().getStringExtra(CATEGORY_PARAM), true, null, new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {
					// A failed load delivers null, which leaves the frame empty.
					if (resource == null) {
						return;
					}
					for (CategoryContent cc : resource.getCategoryContent()) {
						for (final ContentHeader ch : cc.getHeaders()) {
							// Both data types count as an HTML page, and the first match across
							// all categories is the one shown.
							if ("HTML".equals(ch.getContentDataType()) || "HTMLUniqueID".equals(ch.getContentDataType())) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The list may arrive twice (cached, then fresh); the
										// shared WebView takes only one parent.
										if (!pageShown) {
											pageShown = true;
											loadHTMLPage(ch.getCid(), frame, HTMLViewActivity.this);
										}
									}
								});
								// This returns from the whole callback, not only the inner loop,
								// so one delivery posts at most one page load.
								return;
							}
						}
					}
				}
			});
		} catch (Exception e) {
			// A failure while starting the request is only logged, and the frame stays empty.
			Log.e(TAG, "initUI", e);
		}
	}
}
