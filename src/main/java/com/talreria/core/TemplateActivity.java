package com.talreria.core;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.talreria.core.model.ApplicationConfiguration;

/**
 * Shows the content item named by the POSTCARD_PARAM extra (a virtual postcard) as its HTML page.
 */
public class TemplateActivity extends MVLBaseAppActivity {

	public static final String POSTCARD_PARAM = "postcardId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		setContentView(frame);
		loadHTMLPage(getIntent().getStringExtra(POSTCARD_PARAM), frame, this);
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
	}
}
