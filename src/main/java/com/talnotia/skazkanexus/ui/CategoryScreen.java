/*
 * A full-screen dialog page for picking categories and filters. It is built in the given theme
 * and palette: a bar with a back action and the title, a scrolling body that callers fill with
 * notes, headings, rows and their own views, and a footer bar below for controls that stay in
 * view. Rows run their action when tapped and never close the page themselves; callers dismiss
 * the dialog and may replace its dismiss listener. lightSystemBars gives dark status and
 * navigation icons for light backgrounds, and isLightSystemBars decides that from the stored theme
 * without touching views, so it may run on a worker.
 */
package com.talnotia.skazkanexus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;

/** Themed full-screen page of category rows. */
public final class CategoryScreen {
    public final Dialog dialog;
    public final LinearLayout body;
    public final LinearLayout footer;
    private final Activity activity;
    private final ThemePalette palette;

    public CategoryScreen(Activity activity, String title, ThemePalette palette, int themeRes,
                          boolean lightSystemBars) {
        this.activity = activity;
        this.palette = palette;
        dialog = new Dialog(activity, themeRes);
        LinearLayout root = ExperienceViews.column(activity);
        root.setBackgroundColor(palette.background);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ExperienceViews.dp(activity, 12);
        bar.setPadding(pad, pad, pad, pad);
        bar.addView(ExperienceViews.button(activity, activity.getString(R.string.game_detail_back),
                dialog::dismiss, false, palette));
        TextView heading = ExperienceViews.text(activity, title, 20, palette);
        heading.setPadding(pad, 0, 0, 0);
        bar.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar);
        body = ExperienceViews.column(activity);
        body.setPadding(ExperienceViews.dp(activity, 16), 0, ExperienceViews.dp(activity, 16), pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(pad, pad / 2, pad, pad / 2);
        footer.setBackgroundColor(palette.surface);
        root.addView(footer);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(palette.background));
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            controller.setSystemBarsAppearance(lightSystemBars ? light : 0, light);
        }
    }

    /** Light system bars when the stored theme's background is light (luminance above 0.5). */
    public static boolean isLightSystemBars(Context context) {
        return Color.luminance(ThemePreferences.palette(context).background) > 0.5f;
    }

    /** Help text at the current end of the body. */
    public void note(String text) {
        TextView note = ExperienceViews.text(activity, text, 13, palette);
        note.setTextColor(palette.onSurfaceSecondary);
        note.setPadding(0, 0, 0, ExperienceViews.dp(activity, 8));
        body.addView(note);
    }

    public void heading(String text) {
        TextView heading = ExperienceViews.text(activity, text, 15, palette);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(palette.primary);
        heading.setPadding(0, ExperienceViews.dp(activity, 16), 0, ExperienceViews.dp(activity, 4));
        body.addView(heading);
    }

    /** A tappable row: the title at the start, the value at the end. */
    public void row(String title, String value, Runnable onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ExperienceViews.dp(activity, 48));
        row.setPadding(0, ExperienceViews.dp(activity, 6), 0, ExperienceViews.dp(activity, 6));
        row.addView(ExperienceViews.text(activity, title, 15, palette),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView end = ExperienceViews.text(activity, value, 14, palette);
        end.setTextColor(palette.onSurfaceSecondary);
        end.setPadding(ExperienceViews.dp(activity, 12), 0, 0, 0);
        row.addView(end);
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(title + ", " + value);
        row.setOnClickListener(view -> onClick.run());
        body.addView(row);
    }

    public void show() {
        dialog.show();
    }
}
