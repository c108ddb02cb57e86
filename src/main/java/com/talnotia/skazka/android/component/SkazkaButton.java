/*
 * Gives a Button the themed look of one of two variants. PRIMARY fills with the palette's primary
 * colour (primaryStrong while pressed) and writes in onPrimary; SECONDARY fills with surfaceVariant,
 * draws an outline stroke and writes in onSurface. A disabled button of either variant fills with
 * surface and writes in onSurfaceSecondary. Each call sets a fresh background and text colour, so
 * calling it again with another palette or variant restyles the button.
 */
package com.talnotia.skazka.android.component;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.talnotia.skazka.android.theme.ThemePalette;

/** Themed button variants. */
public final class SkazkaButton {
    public enum Variant { PRIMARY, SECONDARY }

    private SkazkaButton() {}

    public static void apply(Button button, ThemePalette palette, Variant variant) {
        boolean primary = variant == Variant.PRIMARY;
        float density = button.getResources().getDisplayMetrics().density;
        int stroke = primary ? palette.primaryStrong : palette.outline;
        StateListDrawable background = new StateListDrawable();
        // The first matching state wins, so disabled comes before pressed and the default last.
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(palette.surface, palette.outline, density));
        background.addState(new int[]{android.R.attr.state_pressed},
                shape(primary ? palette.primaryStrong : palette.outline, stroke, density));
        background.addState(new int[]{},
                shape(primary ? palette.primary : palette.surfaceVariant, stroke, density));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{palette.onSurfaceSecondary, primary ? palette.onPrimary : palette.onSurface}));
    }

    /** A rectangle with 14 dp corners and a 1 dp stroke. */
    private static GradientDrawable shape(int fill, int stroke, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(14 * density);
        drawable.setStroke(Math.max(1, Math.round(density)), stroke);
        return drawable;
    }
}
