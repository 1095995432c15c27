package com.talreria.core.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talreria.core.EntryViewFragmentActivity;

/**
 * Shows a Twitter profile's tweets: its mobile page opens in the entry screen, whose WebView
 * keeps twitter.com pages in the app.
 */
public class TwitterHelper {

	public static void showTweets(Activity activity, Context context, String profile) {
		Intent intent = new Intent(context, EntryViewFragmentActivity.class);
		intent.putExtra(EntryViewFragmentActivity.ENTRY_URL, "https://mobile.twitter.com/" + profile);
		activity.startActivity(intent);
	}
}
