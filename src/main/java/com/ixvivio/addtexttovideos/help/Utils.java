package com.ixvivio.addtexttovideos.help;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the ad values that SplashActivity stores in the "myprefadmob" preferences.
 */
public class Utils {

    /** How long the overlay keeps covering the native ad after the user left through it. */
    private static final long GNATIVE_PAUSE_MS = 60 * 60 * 1000;

    private SharedPreferences sharedpreferences;

    public Utils(Context context) {
        sharedpreferences = context.getSharedPreferences("myprefadmob", Context.MODE_PRIVATE);
    }

    public String nadId() {
        return sharedpreferences.getString("nadId", null);
    }

    public void setLastTimeGNative() {
        sharedpreferences.edit().putLong("lastTimeGNative", System.currentTimeMillis()).commit();
    }

    /** True while the pause after the last native ad click has not run out. */
    public boolean checkTimeGNative() {
        long last = sharedpreferences.getLong("lastTimeGNative", 0);
        return last != 0 && System.currentTimeMillis() - last < GNATIVE_PAUSE_MS;
    }

    /** True when the stored ad settings ask the overlay to cover the native ad at all times. */
    public boolean getvisibleGoogleAd() {
        return sharedpreferences.getBoolean("visibleGoogleAd", false);
    }
}
