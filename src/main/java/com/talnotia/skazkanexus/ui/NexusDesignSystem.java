/*
 * Builds and applies the colour and shape styling for Nexus screens. Each public style method
 * turns a ThemePalette into a fresh Tokens set, mixes colours with blend, and sets the resulting
 * GradientDrawable or StateListDrawable, text colours and elevation on one view. rounded and dp
 * are the shared building blocks for corners, strokes and density scaling. Nothing is cached
 * between calls, so restyling a view after a theme change only requires calling the same method
 * again with the new palette.
 */
package com.talnotia.skazkanexus.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;

/** Theme-aware geometry/elevation primitives for Nexus screens. */
public final class NexusDesignSystem {

    private NexusDesignSystem() {}

    /**
     * A new Tokens is built on every call, so palette fields and colour resources are read again
     * each time; a null palette fails inside the Tokens constructor.
     */
    public static Tokens tokens(Context context, ThemePalette palette) {
        return new Tokens(context, palette);
    }

    public static void styleNavigationContainer(
            Context context, LinearLayout navigation, ThemePalette palette, boolean compact) {
        // A null view makes this method a silent no-op, and every other style method behaves the
        // same way, so callers can pass views that may be absent.
        if (navigation == null) return;
        Tokens t = tokens(context, palette);
        // The gradient runs from the raised surface at top-left to the plain surface tinted 10%
        // toward the accent at bottom-right.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{t.surfaceRaised, blend(t.surface, t.accent, 0.10f)});
        // Compact navigation uses a 22 dp corner radius instead of 24 dp; all other sizes stay the
        // same.
        background.setCornerRadius(dp(context, compact ? 22 : 24));
        background.setStroke(dp(context, 1), blend(t.outline, t.accent, 0.30f));
        navigation.setBackground(background);
        navigation.setElevation(dp(context, 8));
    }

    public static void styleNavigationButton(
            Context context, Button button, ThemePalette palette, boolean selected) {
        if (button == null) return;
        Tokens t = tokens(context, palette);
        // An unselected button rests with a transparent fill and a transparent stroke, so it shows
        // nothing until pressed. rounded() omits a fully transparent stroke, which leaves no
        // border.
        int restFill = selected ? blend(t.surfaceInteractive, t.accent, 0.28f) : Color.TRANSPARENT;
        int pressedFill = blend(t.surfaceInteractive, t.accent, selected ? 0.40f : 0.18f);
        int stroke = selected ? blend(t.outline, t.accent, 0.55f) : Color.TRANSPARENT;
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so the pressed entry must be added before the default one or it would never
        // show.
        state.addState(new int[]{android.R.attr.state_pressed},
                rounded(context, pressedFill, stroke, 15));
        state.addState(new int[]{}, rounded(context, restFill, stroke, 15));
        button.setBackground(state);
        button.setTextColor(selected ? t.accent : t.textSecondary);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(
                selected ? t.accent : t.textSecondary));
        // Removing the state list animator and zeroing elevation keeps the button flat inside its
        // container, so pressing it does not lift or shadow it.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setLetterSpacing(selected ? 0.025f : 0.010f);
    }

    public static void styleHero(Context context, View hero, ThemePalette palette) {
        if (hero == null) return;
        Tokens t = tokens(context, palette);
        // The hero uses three colour stops, violet-tinted surface to accent-tinted raised surface
        // to a faint cyan tint, with a violet-leaning border.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        blend(t.surface, t.signalViolet, 0.38f),
                        blend(t.surfaceRaised, t.accent, 0.24f),
                        blend(t.surface, t.signalCyan, 0.11f)});
        background.setCornerRadius(dp(context, 24));
        background.setStroke(dp(context, 1), blend(t.outline, t.signalViolet, 0.46f));
        hero.setBackground(background);
        hero.setElevation(dp(context, 7));
        // Clipping to the outline makes child content follow the rounded background instead of
        // spilling past the 24 dp corners.
        hero.setClipToOutline(true);
    }

    public static void styleGameCard(
            Context context, View card, ThemePalette palette, int signalColor) {
        if (card == null) return;
        Tokens t = tokens(context, palette);
        // signalColor tints only the top-left stop at 14% and the border at 34%, so cards with
        // different signals share one base surface.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        blend(t.surfaceRaised, signalColor, 0.14f),
                        blend(t.surface, t.accent, 0.05f)});
        background.setCornerRadius(dp(context, 19));
        background.setStroke(dp(context, 1), blend(t.outline, signalColor, 0.34f));
        card.setBackground(background);
        card.setElevation(dp(context, 3));
        card.setClipToOutline(true);
    }

    /**
     * radius is given in dp and converted here; the stroke leans only 16% toward the accent,
     * lighter than the other containers.
     */
    public static void styleSurface(
            Context context, View surface, ThemePalette palette, int radius) {
        if (surface == null) return;
        Tokens t = tokens(context, palette);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{t.surfaceRaised, t.surface});
        background.setCornerRadius(dp(context, radius));
        background.setStroke(dp(context, 1), blend(t.outline, t.accent, 0.16f));
        surface.setBackground(background);
        surface.setElevation(dp(context, 2));
    }

    public static void styleMetric(Context context, View metric, ThemePalette palette, int tintColor) {
        if (metric == null) return;
        Tokens t = tokens(context, palette);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        blend(t.surfaceInteractive, tintColor, 0.15f),
                        blend(t.surface, tintColor, 0.05f)});
        background.setCornerRadius(dp(context, 17));
        background.setStroke(dp(context, 1), blend(t.outline, tintColor, 0.48f));
        metric.setBackground(background);
        metric.setElevation(dp(context, 2));
    }

    public static void styleChip(Context context, TextView chip, ThemePalette palette) {
        if (chip == null) return;
        Tokens t = tokens(context, palette);
        // A 99 dp radius yields pill-shaped ends for any chip under 198 dp tall, because
        // GradientDrawable limits the radius to half the shorter side.
        chip.setBackground(rounded(context, blend(t.surfaceInteractive, t.accent, 0.22f),
                blend(t.outline, t.accent, 0.55f), 99));
        chip.setTextColor(t.accent);
        chip.setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5));
        chip.setLetterSpacing(0.08f);
    }

    public static void styleAvatar(Context context, View avatar, ThemePalette palette) {
        if (avatar == null) return;
        Tokens t = tokens(context, palette);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(blend(t.surfaceRaised, t.signalViolet, 0.26f));
        background.setStroke(dp(context, 2), blend(t.accent, t.signalCyan, 0.36f));
        avatar.setBackground(background);
        avatar.setElevation(dp(context, 6));
        avatar.setClipToOutline(true);
    }

    public static void polishButton(
            Context context, Button button, ThemePalette palette, boolean primary) {
        if (button == null) return;
        Tokens t = tokens(context, palette);
        int fill = primary ? t.accent : blend(t.surfaceInteractive, t.accent, 0.08f);
        int pressedFill = primary ? t.accentStrong : blend(t.surfaceInteractive, t.accent, 0.18f);
        int stroke = primary ? blend(t.accent, t.signalCyan, 0.32f)
                : blend(t.outline, t.accent, 0.34f);
        int disabledFill = blend(t.surface, t.surfaceInteractive, 0.55f);
        StateListDrawable state = new StateListDrawable();
        // The disabled entry comes first, so a disabled button that is still pressed keeps the
        // disabled fill rather than the pressed one.
        state.addState(new int[]{-android.R.attr.state_enabled},
                rounded(context, disabledFill, t.outline, 14));
        state.addState(new int[]{android.R.attr.state_pressed},
                rounded(context, pressedFill, stroke, 14));
        state.addState(new int[]{}, rounded(context, fill, stroke, 14));
        button.setBackground(state);
        // The colour list follows the same first-match rule: disabled text uses textSecondary, and
        // every other state uses onAccent for primary buttons or textPrimary for the rest.
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{t.textSecondary, primary ? t.onAccent : t.textPrimary}));
        button.setStateListAnimator(null);
        // Only primary buttons get a 3 dp elevation; secondary ones stay flat at 0.
        button.setElevation(primary ? dp(context, 3) : 0f);
        button.setLetterSpacing(0.015f);
    }

    public static void styleModuleButton(
            Context context, Button button, ThemePalette palette, int tintColor) {
        if (button == null) return;
        Tokens t = tokens(context, palette);
        // Module buttons take their tint from tintColor, not the accent: 9% at rest, 20% when
        // pressed and 40% on the border.
        int fill = blend(t.surfaceInteractive, tintColor, 0.09f);
        int pressedFill = blend(t.surfaceInteractive, tintColor, 0.20f);
        int stroke = blend(t.outline, tintColor, 0.40f);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed},
                rounded(context, pressedFill, stroke, 16));
        state.addState(new int[]{}, rounded(context, fill, stroke, 16));
        button.setBackground(state);
        button.setTextColor(t.textPrimary);
        button.setStateListAnimator(null);
        button.setElevation(dp(context, 1));
    }

    public static void styleInput(Context context, EditText input, ThemePalette palette) {
        if (input == null) return;
        Tokens t = tokens(context, palette);
        input.setBackground(rounded(context, t.surfaceInteractive,
                blend(t.outline, t.accent, 0.22f), 13));
        input.setTextColor(t.textPrimary);
        input.setHintTextColor(t.textSecondary);
        // Only the horizontal padding is replaced with 13 dp; the current top and bottom padding
        // is read back so vertical sizing from the layout stays.
        input.setPadding(dp(context, 13), input.getPaddingTop(), dp(context, 13), input.getPaddingBottom());
    }

    /**
     * Creates a filled rounded rectangle with radiusDp converted to pixels and an optional 1 dp
     * border.
     */
    private static GradientDrawable rounded(
            Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // The border is skipped only when the stroke alpha is exactly zero. blend() always returns
        // opaque colours, so in practice only a literal Color.TRANSPARENT suppresses it.
        if (Color.alpha(stroke) != 0) {
            drawable.setStroke(dp(context, 1), stroke);
        }
        return drawable;
    }

    /**
     * Unresolvable attributes fall back to white. A non-zero resourceId means the attribute points
     * at a colour resource, which getColor resolves; otherwise the colour is read directly from
     * data.
     */
    private static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return Color.WHITE;
        if (value.resourceId != 0) return context.getColor(value.resourceId);
        return value.data;
    }

    /**
     * Mixes channel by channel and drops alpha, so the result is always opaque. For example,
     * blend(black, white, 0.25f) gives 255 × 0.25 = 63.75, rounded to 64, which is rgb(64, 64,
     * 64).
     */
    public static int blend(int first, int second, float amount) {
        // Out-of-range amounts are clamped, so 1.5f behaves like 1f (all second) and -0.2f like 0f
        // (all first).
        float clamped = Math.max(0f, Math.min(1f, amount));
        return Color.rgb(
                Math.round(Color.red(first) * (1f - clamped) + Color.red(second) * clamped),
                Math.round(Color.green(first) * (1f - clamped) + Color.green(second) * clamped),
                Math.round(Color.blue(first) * (1f - clamped) + Color.blue(second) * clamped));
    }

    private static int dp(Context context, int value) {
        // Converts dp to whole pixels with rounding; for example, 24 dp at density 2.75 is 66 px
        // and 1 dp at 1.5 is 2 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the named colours all style methods draw from, resolved once per styling call from the
     * palette, the context theme and app resources.
     */
    public static final class Tokens {
        public final int canvas;
        public final int surface;
        public final int surfaceRaised;
        public final int surfaceInteractive;
        public final int accent;
        public final int accentStrong;
        public final int onAccent;
        public final int textPrimary;
        public final int textSecondary;
        public final int outline;
        public final int signalViolet;
        public final int signalBlue;
        public final int signalCyan;
        public final int signalGreen;

        private Tokens(Context context, ThemePalette palette) {
            canvas = palette.background;
            surface = palette.surface;
            // Raised surfaces are not a palette colour: they sit 58% of the way from surface
            // toward surfaceVariant.
            surfaceRaised = blend(palette.surface, palette.surfaceVariant, 0.58f);
            surfaceInteractive = palette.surfaceVariant;
            accent = palette.primary;
            accentStrong = palette.primaryStrong;
            onAccent = palette.onPrimary;
            // Primary text comes from the context's theme attribute rather than the palette, so it
            // follows whatever theme the passed context carries.
            textPrimary = resolveThemeColor(context, android.R.attr.textColorPrimary);
            textSecondary = palette.onSurfaceSecondary;
            outline = palette.outline;
            // The four signal colours are fixed app colour resources and do not change with the
            // palette.
            signalViolet = context.getColor(R.color.nexus_accent_violet);
            signalBlue = context.getColor(R.color.nexus_accent_blue);
            signalCyan = context.getColor(R.color.nexus_accent_cyan);
            signalGreen = context.getColor(R.color.nexus_accent_green);
        }
    }
}
