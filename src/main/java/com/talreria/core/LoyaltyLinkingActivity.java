package com.talreria.core;

/**
 * Front of the loyalty-linking service, which is not part of this build. Like the wagering front,
 * it shows the EXTERNAL_REFERENCE it is handed and opens it in a WebView.
 */
public class LoyaltyLinkingActivity extends WageringActivity {
}
