/*
 * Stores the user's theme mode in private SharedPreferences and also sends it to
 * AccountCloudStore. It maps the mode to a style or label resource, and resolves a ThemePalette
 * from the mode and the system night setting. Every read validates the stored value through
 * SkazkaThemeCore, so callers always get a usable mode.
 */
package com.talnotia.skazkanexus.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.account.AccountCloudStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemePreferences {
    private static final String PREFS = "ui-theme-v1";
    private static final String KEY_MODE = "mode";
    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";
    public static final String OLED = "oled";

    private ThemePreferences() {}

    public static String mode(Context context) {
        // A missing or unrecognised stored value is reported as SYSTEM.
        String value = prefs(context).getString(KEY_MODE, SYSTEM);
        return SkazkaThemeCore.validMode(value) ? value : SYSTEM;
    }

    public static void setMode(Context context, String mode) {
        // Invalid modes are stored as SYSTEM; the local write happens before and regardless of the
        // cloud update, whose JSON errors are ignored.
        prefs(context).edit().putString(KEY_MODE, SkazkaThemeCore.validMode(mode)
                ? mode : SYSTEM).apply();
        try {
            new AccountCloudStore(context).preferences(new JSONObject()
                    .put("theme", SkazkaThemeCore.validMode(mode) ? mode : SYSTEM));
        } catch (JSONException ignored) {}
    }

    public static int themeRes(Context context) {
        // mode() only returns validated values, so every mode other than light, dark or OLED falls
        // through to the system style.
        return switch (mode(context)) {
            case LIGHT -> R.style.AppTheme_Light;
            case DARK -> R.style.AppTheme_Dark;
            case OLED -> R.style.AppTheme_Oled;
            default -> R.style.AppTheme_System;
        };
    }

    public static int labelRes(String mode) {
        // Any mode not recognised here, including SYSTEM, gets the system label.
        return switch (mode) {
            case LIGHT -> R.string.theme_light;
            case DARK -> R.string.theme_dark;
            case OLED -> R.string.theme_oled;
            default -> R.string.theme_system;
        };
    }

    public static ThemePalette palette(Context context) {
        // Recomputed on every call from the stored mode and the current night flag, so it follows
        // system dark-mode changes.
        return SkazkaThemeCore.resolve(mode(context), systemDark(context));
    }

    public static boolean signature(Context context) {
        return SkazkaThemeCore.signature(mode(context), systemDark(context));
    }

    private static boolean systemDark(Context context) {
        // Only UI_MODE_NIGHT_YES counts as dark; an undefined night mode is treated as light.
        int night = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
