/*
 * Stand-in for Crashlytics of the Fabric SDK (not served by any registry): a kit that
 * Fabric.with accepts. Crashes are left to the platform; nothing is reported.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
