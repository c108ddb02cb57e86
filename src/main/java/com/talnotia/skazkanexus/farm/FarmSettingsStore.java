/*
 * The farm settings of this install, shared by every account: auto start after sign-in, automatic
 * choice of how many games to play, keeping the screen on, the watchdog interval and the queue
 * sort order. They live in one private preferences file, so the screens, the service and the device
 * snapshot all read the same values. Defaults: auto start off, auto strategy on, screen-on off, a
 * 30-minute watchdog and the SMART sort. The watchdog is stored within 5..240 minutes.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

/** Account-independent farm settings. */
public final class FarmSettingsStore {
    /** Queue orders; QueueActivity cycles through them in this order. */
    public enum SortMode { SMART, REMAINING_ASC, REMAINING_DESC, PLAYTIME_ASC, NAME }

    static final int WATCHDOG_DEFAULT = 30;
    static final int WATCHDOG_MIN = 5;
    static final int WATCHDOG_MAX = 240;

    private static final String PREFS = "farm-settings-v1";
    private static final String AUTO_START = "autoStart";
    private static final String AUTO_STRATEGY = "autoStrategy";
    private static final String KEEP_SCREEN_ON = "keepScreenOn";
    private static final String WATCHDOG_MINUTES = "watchdogMinutes";
    private static final String SORT_MODE = "sortMode";

    private final SharedPreferences prefs;

    public FarmSettingsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean autoStart() { return prefs.getBoolean(AUTO_START, false); }

    public void setAutoStart(boolean value) { prefs.edit().putBoolean(AUTO_START, value).apply(); }

    public boolean autoStrategy() { return prefs.getBoolean(AUTO_STRATEGY, true); }

    public void setAutoStrategy(boolean value) { prefs.edit().putBoolean(AUTO_STRATEGY, value).apply(); }

    public boolean keepScreenOn() { return prefs.getBoolean(KEEP_SCREEN_ON, false); }

    public void setKeepScreenOn(boolean value) { prefs.edit().putBoolean(KEEP_SCREEN_ON, value).apply(); }

    public int watchdogMinutes() { return prefs.getInt(WATCHDOG_MINUTES, WATCHDOG_DEFAULT); }

    /** Stores the value clamped to 5..240, so 1 is stored as 5 and 1000 as 240. */
    public void setWatchdogMinutes(int minutes) {
        prefs.edit().putInt(WATCHDOG_MINUTES,
                Math.max(WATCHDOG_MIN, Math.min(WATCHDOG_MAX, minutes))).apply();
    }

    public SortMode sortMode() { return SortMode.valueOf(prefs.getString(SORT_MODE, SortMode.SMART.name())); }

    public void setSortMode(SortMode mode) { prefs.edit().putString(SORT_MODE, mode.name()).apply(); }
}
