/*
 * The nine colours of one theme, as ARGB ints. SkazkaThemeCore holds one instance per palette
 * (light, dark, OLED) and hands the same instance out on every resolve, so palettes kept in frames
 * and records compare equal whenever they stand for the same palette. The fields are final, so a
 * palette resolved on a worker thread can be read on the main thread.
 */
package com.talnotia.skazka.android.theme;

/** Immutable colour roles of one theme; each field matches an R.color.scf_* role. */
public final class ThemePalette {
    /** Window and page background (scf_*_background). */
    public final int background;
    /** Cards and panels (scf_*_surface). */
    public final int surface;
    /** Controls and raised panels (scf_*_surface_variant). */
    public final int surfaceVariant;
    /** Accent and primary actions (scf_*_primary). */
    public final int primary;
    /** Pressed primary actions (scf_*_primary_pressed). */
    public final int primaryStrong;
    /** Text on primary (scf_*_on_primary). */
    public final int onPrimary;
    /** Main text (scf_*_text). */
    public final int onSurface;
    /** Secondary text (scf_*_text_secondary). */
    public final int onSurfaceSecondary;
    /** Borders and dividers (scf_*_outline). */
    public final int outline;

    ThemePalette(int background, int surface, int surfaceVariant, int primary, int primaryStrong,
                 int onPrimary, int onSurface, int onSurfaceSecondary, int outline) {
        this.background = background;
        this.surface = surface;
        this.surfaceVariant = surfaceVariant;
        this.primary = primary;
        this.primaryStrong = primaryStrong;
        this.onPrimary = onPrimary;
        this.onSurface = onSurface;
        this.onSurfaceSecondary = onSurfaceSecondary;
        this.outline = outline;
    }
}
