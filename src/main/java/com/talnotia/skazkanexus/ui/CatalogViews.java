/*
 * Adds cards to a vertical LinearLayout, either one per row or into horizontal rows created as
 * needed, and recomputes the column count from screen width and font scale on every call. Callers
 * add cards in order with an increasing index starting at 0 and call finishRow after the last one.
 */
package com.talnotia.skazkanexus.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays out catalog cards either as a single column or as rows of equal-width
 * cells whose count follows the screen width and font scale.
 */
public final class CatalogViews {
	private CatalogViews() {}

	public static int columns(Context context, boolean expanded) {
		Configuration config = context.getResources().getConfiguration();
		float scale = context.getResources().getConfiguration().fontScale;
		int minimum = expanded ? 110 : 158;
		// For example, 158 dp at font scale 1.3 gives 205, so a 400 dp screen yields 360 / 205 = 1
		// column; at scale 1 it yields 360 / 158 = 2. The result is clamped to 1..4, or 1..6 for
		// the narrower cells.
		int spacing = Math.round(minimum * Math.max(1F, scale));
		int available = config.screenWidthDp - 40;
		return Math.max(1, Math.min(expanded ? 6 : 4, available / spacing));
	}

	public static void add(LinearLayout parent, View card, boolean expanded, int index, boolean expandedWidth) {
		if (!expanded) {
			LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
			row.bottomMargin = ExperienceViews.dp(parent.getContext(), 8); parent.addView(card, row);
			return;
		}
		int columns = columns(parent.getContext(), expandedWidth);
		LinearLayout row;
		// A new row starts at each multiple of the column count; otherwise the parent's last child
		// must be the current row, so no other view may be added to the parent between cards.
		if (index % columns == 0) {
			row = new LinearLayout(parent.getContext()); row.setGravity(Gravity.TOP);
			parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
		} else row = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
		// Zero width with weight 1 gives every cell in a row the same width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1F);
		params.bottomMargin = ExperienceViews.dp(parent.getContext(), 8);
		if (index % columns > 0) params.leftMargin = ExperienceViews.dp(parent.getContext(), 8);
		row.addView(card, params);
	}

	public static void finishRow(LinearLayout parent, boolean expanded, int total, boolean expandedWidth) {
		if (!expanded || total == 0) return;
		int columns = columns(parent.getContext(), expandedWidth);
		// Pad the last row with empty cells so its cards keep the grid width.
		int empty = (columns - total % columns) % columns;
		LinearLayout row = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
		for (int index = 0; index < empty; index++) {
			View spacer = new View(parent.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1F);
			params.leftMargin = ExperienceViews.dp(parent.getContext(), 8);
			row.addView(spacer, params);
		}
	}
}
