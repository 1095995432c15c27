/*
 * Reads stored tokens from two private preference stores, makes the window full screen unless
 * Unity settings say otherwise, and sends Unity a JSON startup message for the StartupObject's
 * p4fStartup handler. It then creates an Upsight context with every log level enabled for the
 * "Upsight" logger.
 */
package com.evnerel.sgp4f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.appboy.unity.AppboyUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;
import com.upsight.android.Upsight;
import com.upsight.android.UpsightContext;
import com.upsight.android.logger.UpsightLogger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityPlayerUniter extends AppboyUnityPlayerNativeActivity {
    private static String LOYALTY_TOKEN = "PlayerPortalToken";
    private static UpsightContext mUpsight = null;
    private SharedPreferences mcPrefs;
    private SharedPreferences prefs;
    public static final String PREFERENCES_NAME = "macroview";
    /**
     * MC_TOKEN is the key read from the package-named store, and TOKEN is the single JSON key that
     * both stored tokens are written under.
     */
    private static String MC_TOKEN = "mc_token";
    private static String TOKEN = "mctoken";
    String packageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        this.packageName = context.getPackageName();
        this.mcPrefs = getSharedPreferences(this.packageName, Context.MODE_PRIVATE);
        this.prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar);
        // The status bar stays hidden unless Unity settings set hide_status_bar to false.
        if (this.mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("app_id", this.packageName);
        // The default is an empty string, so a missing or empty token adds no key at all.
        if (!this.mcPrefs.getString(MC_TOKEN, "").equals("")) {
            values.put(TOKEN, this.mcPrefs.getString(MC_TOKEN, ""));
        }
        // This check runs second, so if both tokens are set the loyalty token wins; mc_token "a"
        // and PlayerPortalToken "b" send mctoken "b".
        if (!this.prefs.getString(LOYALTY_TOKEN, "").equals("")) {
            values.put(TOKEN, this.prefs.getString(LOYALTY_TOKEN, ""));
        }
        values.put("start_type", 1);
        UnityPlayer.UnitySendMessage("StartupObject", "p4fStartup", new JSONObject(values).toString());
        // The field is static, so each new activity instance replaces the shared context.
        mUpsight = Upsight.createContext(this);
        mUpsight.getLogger().setLogLevel("Upsight", EnumSet.allOf(UpsightLogger.Level.class));
    }
}
