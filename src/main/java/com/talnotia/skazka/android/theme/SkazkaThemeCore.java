/*
 * Theme rules shared by the app: which mode names are valid ("system", "light", "dark", "oled",
 * matched exactly) and which palette a mode resolves to under the system night flag. "system"
 * follows the night flag, and so does any mode that is not valid, so a bad stored value still gives
 * a usable palette. The palette colours are the R.color.scf_* values; they are fixed here because
 * resolve has no Context and runs on worker threads too.
 */
package com.talnotia.skazka.android.theme;

/** Pure, thread-safe mode validation and palette resolution. */
public final class SkazkaThemeCore {
    /** scf_light_* colours. */
    private static final ThemePalette LIGHT = new ThemePalette(
            0xFFF3F5FA, 0xFFFFFFFF, 0xFFE4E8F1, 0xFF3A56D4, 0xFF2A41A8,
            0xFFFFFFFF, 0xFF151923, 0xFF596275, 0xFFC3CAD8);
    /** scf_dark_* colours. */
    private static final ThemePalette DARK = new ThemePalette(
            0xFF0F1218, 0xFF181C25, 0xFF252B37, 0xFF7D9BFF, 0xFF5C7CEB,
            0xFF0B1020, 0xFFE8EBF2, 0xFFA4ACBC, 0xFF3A4252);
    /** scf_oled_* colours: a pure black background for OLED screens. */
    private static final ThemePalette OLED = new ThemePalette(
            0xFF000000, 0xFF0B0B0E, 0xFF18191E, 0xFF7D9BFF, 0xFF5C7CEB,
            0xFF000000, 0xFFF2F2F5, 0xFF9EA3AE, 0xFF2B2D35);

    private SkazkaThemeCore() {}

    /** True only for "system", "light", "dark" and "oled"; false for null and anything else. */
    public static boolean validMode(String mode) {
        return "system".equals(mode) || "light".equals(mode)
                || "dark".equals(mode) || "oled".equals(mode);
    }

    /**
     * "light", "dark" and "oled" give their own palette; "system", and any mode that is not
     * valid, give the dark palette when systemDark is set and the light one otherwise. Never null.
     */
    public static ThemePalette resolve(String mode, boolean systemDark) {
        if ("light".equals(mode)) return LIGHT;
        if ("dark".equals(mode)) return DARK;
        if ("oled".equals(mode)) return OLED;
        return systemDark ? DARK : LIGHT;
    }

    /** True when the mode resolves to one of the dark signature palettes (dark or OLED). */
    public static boolean signature(String mode, boolean systemDark) {
        return resolve(mode, systemDark) != LIGHT;
    }
}
