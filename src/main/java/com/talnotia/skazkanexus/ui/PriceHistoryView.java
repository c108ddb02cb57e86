/*
 * Plots a price line from PriceSnapshot records. setPoints filters the snapshots to one currency,
 * sorts them by time and keeps them in allPoints. setPeriodDays cuts that list down to a recent
 * window in points and requests a redraw. onDraw scales the windowed points into the padded view
 * bounds using their own minimum and maximum price and time, and takes colours from the current
 * theme palette on every draw.
 */
package com.talnotia.skazkanexus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.prices.PriceSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Small canvas renderer for the Nexus price history widget. */
public final class PriceHistoryView extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint baseline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<PriceSnapshot> points = new ArrayList<>();
    /**
     * allPoints keeps the full filtered history, so the period can change without calling
     * setPoints again; points holds only the subset that gets drawn.
     */
    private final ArrayList<PriceSnapshot> allPoints = new ArrayList<>();
    private int periodDays;

    public PriceHistoryView(Context context) { super(context); init(); }
    public PriceHistoryView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2.2f));
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        baseline.setStyle(Paint.Style.STROKE);
        baseline.setStrokeWidth(dp(1));
    }

    /**
     * Accepts only points with a positive observedAt and status "priced" or "free"; the first
     * accepted currency locks the series, so given USD, EUR, USD only the two USD points remain.
     */
    public void setPoints(List<PriceSnapshot> snapshots) {
        allPoints.clear();
        if (snapshots != null) {
            String currency = "";
            for (PriceSnapshot point : snapshots) {
                if (point == null
                        || point.observedAt <= 0
                        || !List.of("priced", "free").contains(point.status)) continue;
                // While the locked currency is still blank it is replaced by each point's
                // currency, so blank-currency points before the first real currency are kept too.
                if (currency.isBlank()) currency = point.currency;
                if (currency.equals(point.currency)) allPoints.add(point);
            }
        }
        // Sorting by observation time lets onDraw connect the points left to right in a single
        // pass.
        allPoints.sort(Comparator.comparingLong(point -> point.observedAt));
        // Reapplies the current window so new data respects the period already chosen.
        setPeriodDays(periodDays);
    }

    public void setPeriodDays(int days) {
        // Negative days become 0, which means no cutoff. The long literal keeps the multiplication
        // from overflowing: 7 days is 604,800,000 ms, and int overflow would begin at 25 days.
        periodDays = Math.max(0, days);
        long cutoff = periodDays == 0
                ? 0 : System.currentTimeMillis() - periodDays * 86_400_000L;
        points.clear();
        for (PriceSnapshot point : allPoints)
            if (point.observedAt >= cutoff) points.add(point);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The palette is read during each draw, so a theme change appears at the next invalidate
        // without restyling the view.
        ThemePalette palette = ThemePreferences.palette(getContext());
        line.setColor(palette.primary);
        baseline.setColor(palette.outline);
        int width = getWidth(), height = getHeight();
        // The max calls keep the plot box at least 1 px wide and tall even when the view is
        // smaller than its padding.
        float pad = dp(4), left = pad, right = Math.max(pad + 1f, width - pad),
                top = dp(6), bottom = Math.max(top + 1f, height - dp(6));
        canvas.drawLine(left, bottom, right, bottom, baseline);
        if (points.isEmpty()) return;
        if (points.size() == 1) {
            // A lone point has no range to scale against, so it is drawn as a small ring (the
            // paint strokes) at the centre of the box.
            canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, dp(3), line);
            return;
        }
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (PriceSnapshot point : points) {
            if (point.finalPrice < low) low = point.finalPrice;
            if (point.finalPrice > high) high = point.finalPrice;
            if (point.observedAt < first) first = point.observedAt;
            if (point.observedAt > last) last = point.observedAt;
        }
        if (low == Integer.MAX_VALUE || first == Long.MAX_VALUE) return;
        // Equal prices or timestamps are widened by 1 to avoid dividing by zero; a flat price then
        // sits on the baseline.
        if (high <= low) high = low + 1;
        if (last <= first) last = first + 1;
        Path path = new Path();
        boolean started = false;
        for (PriceSnapshot point : points) {
            // Time maps linearly onto the width; for example, with first = 0, last = 100 and a
            // point at 25, x lies a quarter of the way from left to right.
            float x = left + (right - left) * (point.observedAt - first)
                    / (float) (last - first);
            // Screen y grows downward, so the lowest price lands on bottom and the highest on top;
            // a price of 200 between 100 and 300 sits halfway.
            float y = bottom - (bottom - top) * (point.finalPrice - low)
                    / (float) (high - low);
            if (!started) { path.moveTo(x, y); started = true; }
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, line);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
