/*
 * Theme rules shared by the app: which mode names are valid ("system", "light", "dark", "oled",
 * matched exactly) and which palette a mode resolves to under the system night flag. "system"
 * follows the night flag, and so does any mode that is not valid, so a bad stored value still gives
 * a usable palette. The palette colours are the R.color.scf_* values in res/values/colors.xml, in
 * the order background, surface, surface_variant, primary, primary_pressed, on_primary, text,
 * text_secondary, outline; they are repeated here because resolve has no Context and runs on
 * worker threads too, so a change to one place must go to the other.
 */
package com.talnotia.skazka.android.theme;

/** Pure, thread-safe mode validation and palette resolution. */
public final class SkazkaThemeCore {
    /** scf_light_* colours. */
    private static final ThemePalette LIGHT = new ThemePalette(
            0xFFF4F6FA, 0xFFFFFFFF, 0xFFE6EAF2, 0xFF3559C7, 0xFF24409A,
            0xFFFFFFFF, 0xFF151A23, 0xFF4A5567, 0xFFC3CAD6);
    /** scf_dark_* colours. */
    private static final ThemePalette DARK = new ThemePalette(
            0xFF11151C, 0xFF1A202A, 0xFF252D3A, 0xFF7C9CFF, 0xFF5B7FE8,
            0xFF0B1020, 0xFFE8ECF3, 0xFFA9B3C3, 0xFF3A4454);
    /** scf_oled_* colours: a pure black background for OLED screens. */
    private static final ThemePalette OLED = new ThemePalette(
            0xFF000000, 0xFF0B0D11, 0xFF161A21, 0xFF8AA8FF, 0xFF6A8CF0,
            0xFF000000, 0xFFF2F4F8, 0xFFA0A8B6, 0xFF2A303B);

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
