package com.talreria.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Front of the wagering module, whose service is not part of this build: it shows the external
 * reference it is handed as its title and opens that reference in a WebView.
 */
public class WageringActivity extends AppCompatActivity {

	public static final String EXTERNAL_REFERENCE = "externalReference";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String reference = getIntent().getStringExtra(EXTERNAL_REFERENCE);
		setTitle(reference);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(reference);
	}
}
