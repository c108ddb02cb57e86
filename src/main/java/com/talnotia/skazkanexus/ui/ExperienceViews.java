/*
 * Small view factories for screens built in code rather than from a layout: columns, themed text,
 * buttons and cards, and whole scrolling pages. Each factory has a form with an explicit palette
 * and a shorter one that takes the palette from ThemePreferences, like UnifiedGameCard. text writes
 * in onSurface at the given size in sp. button wraps a click action and uses the highlighted style
 * when primary is set, through NexusDesignSystem.polishButton. action and card also add the new
 * view to the given parent. page sets a whole screen as the Activity's content, a ScrollView
 * painted in the palette's background holding an 18 dp padded column with a back action and the
 * title, and returns that column for the caller's views.
 */
package com.talnotia.skazkanexus.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;

/** Code-built views in the shared look. */
public final class ExperienceViews {
    private ExperienceViews() {}

    /** Rounds dp times density to pixels, so 44 dp at density 2.75 gives 121 px. */
    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A new vertical LinearLayout, not yet added anywhere. */
    public static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public static TextView text(Context context, String text, int sizeSp) {
        return text(context, text, sizeSp, ThemePreferences.palette(context));
    }

    public static TextView text(Context context, String text, int sizeSp, ThemePalette palette) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(palette.onSurface);
        return view;
    }

    public static Button button(Context context, String label, Runnable onClick, boolean primary) {
        return button(context, label, onClick, primary, ThemePreferences.palette(context));
    }

    public static Button button(Context context, String label, Runnable onClick, boolean primary,
                                ThemePalette palette) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 48));
        button.setOnClickListener(view -> onClick.run());
        NexusDesignSystem.polishButton(context, button, palette, primary);
        return button;
    }

    public static Button action(Context context, LinearLayout parent, int textRes, Runnable onClick,
                                boolean primary) {
        return action(context, parent, textRes, onClick, primary, ThemePreferences.palette(context));
    }

    /** A button labelled with textRes, added to parent with an 8 dp gap above it. */
    public static Button action(Context context, LinearLayout parent, int textRes, Runnable onClick,
                                boolean primary, ThemePalette palette) {
        Button button = button(context, context.getString(textRes), onClick, primary, palette);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, 8);
        parent.addView(button, params);
        return button;
    }

    public static LinearLayout card(Context context, LinearLayout parent) {
        return card(context, parent, ThemePreferences.palette(context));
    }

    /** A vertical surface padded 14 dp, added to parent with a 10 dp gap below it. */
    public static LinearLayout card(Context context, LinearLayout parent, ThemePalette palette) {
        LinearLayout card = column(context);
        int pad = dp(context, 14);
        card.setPadding(pad, pad, pad, pad);
        NexusDesignSystem.styleSurface(context, card, palette, 18);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(context, 10);
        parent.addView(card, params);
        return card;
    }

    public static LinearLayout page(Activity activity, int titleRes) {
        return page(activity, titleRes, ThemePreferences.palette(activity));
    }

    public static LinearLayout page(Activity activity, int titleRes, ThemePalette palette) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(palette.background);
        LinearLayout content = column(activity);
        int pad = dp(activity, 18);
        content.setPadding(pad, pad, pad, pad);
        action(activity, content, R.string.game_detail_back, activity::finish, false, palette);
        content.addView(text(activity, activity.getString(titleRes), 26, palette));
        scroll.addView(content);
        activity.setContentView(scroll);
        return content;
    }
}
