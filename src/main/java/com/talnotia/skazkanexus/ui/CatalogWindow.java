/*
 * Shows a long list of rows in a LinearLayout without building every row at once. submit takes the
 * whole list and builds pages of rows: the first two screens at once, then one more screen before
 * each frame in which the unbuilt rest, held by a spacer of the estimated height, starts less than
 * one screen below the visible window; rowHeightDp is that estimate, and it sets how many rows a
 * screen holds. Rows are placed by CatalogViews, one per line or in grid rows, and submitGrouped
 * puts a header above each run of rows with the same non-blank label. Built rows are kept by their
 * identity: under the same key, a row whose content signature is unchanged is moved, not rebuilt,
 * and the rest are built again by the factory. A new key or view mode starts from nothing. The
 * window owns the container's children, so anything else a caller added goes on the next submit.
 * clear, and close when the screen goes away, remove every row, release the images in them through
 * the media client and stop the paging.
 */
package com.talnotia.skazkanexus.ui;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.media.NexusMediaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Paged, keyed rows in one LinearLayout. */
public final class CatalogWindow {
    private record Row(String content, View view) {}

    /** One submitted list and how far it is built. */
    private static final class Plan<T> {
        final List<T> items;
        final boolean expanded;
        final boolean expandedWidth;
        final Function<T, String> identity;
        final Function<T, String> content;
        final Function<T, ? extends View> factory;
        final Function<T, String> groupLabel;
        int built;
        /** Position of the next card within its group, for the grid placement. */
        int cell;
        String label = "";

        Plan(List<T> items, boolean expanded, boolean expandedWidth, Function<T, String> identity,
             Function<T, String> content, Function<T, ? extends View> factory,
             Function<T, String> groupLabel) {
            this.items = new ArrayList<>(items);
            this.expanded = expanded;
            this.expandedWidth = expandedWidth;
            this.identity = identity;
            this.content = content;
            this.factory = factory;
            this.groupLabel = groupLabel;
        }
    }

    private final LinearLayout container;
    private final NexusMediaClient media;
    private final int rowHeightDp;
    private final Map<String, Row> rows = new HashMap<>();
    /** Views of repeated identities, placed but not kept in rows. */
    private final List<View> extras = new ArrayList<>();
    private final ViewTreeObserver.OnPreDrawListener pager = () -> {
        fill();
        return true;
    };
    private String key;
    private Plan<?> plan;
    private View spacer;
    private boolean listening;

    public CatalogWindow(LinearLayout container, NexusMediaClient media, int rowHeightDp) {
        this.container = container;
        this.media = media;
        this.rowHeightDp = rowHeightDp;
    }

    public <T> void submit(List<T> items, boolean expanded, boolean expandedWidth, String key,
                           Function<T, String> identity, Function<T, String> content,
                           Function<T, ? extends View> factory) {
        submitGrouped(items, expanded, expandedWidth, key, identity, content, factory, null);
    }

    public <T> void submitGrouped(List<T> items, boolean expanded, boolean expandedWidth, String key,
                                  Function<T, String> identity, Function<T, String> content,
                                  Function<T, ? extends View> factory,
                                  Function<T, String> groupLabel) {
        if (!key.equals(this.key) || plan != null && plan.expanded != expanded) {
            releaseRows();
            this.key = key;
        }
        container.removeAllViews();
        for (View view : extras) release(view);
        extras.clear();
        spacer = null;
        Map<String, String> wanted = new HashMap<>();
        for (T item : items) wanted.put(identity.apply(item), content.apply(item));
        // Kept rows are detached, grid cards from the row layouts just dropped too; rows that
        // left the list or changed are released.
        for (var iterator = rows.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            View view = entry.getValue().view;
            if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
            if (!entry.getValue().content.equals(wanted.get(entry.getKey()))) {
                release(view);
                iterator.remove();
            }
        }
        Plan<T> next = new Plan<>(items, expanded, expandedWidth, identity, content, factory, groupLabel);
        plan = next;
        build(next, 2 * pageSize(next));
    }

    public void clear() {
        stopPaging();
        plan = null;
        spacer = null;
        key = null;
        release(container);
        container.removeAllViews();
        releaseRows();
        extras.clear();
    }

    public void close() {
        clear();
    }

    /** Rows that fill one screen height at the estimated row height, times the grid columns. */
    private int pageSize(Plan<?> plan) {
        int screenDp = container.getResources().getConfiguration().screenHeightDp;
        int lines = Math.max(1, (screenDp + rowHeightDp - 1) / Math.max(1, rowHeightDp));
        return lines * columns(plan);
    }

    private int columns(Plan<?> plan) {
        return plan.expanded ? CatalogViews.columns(container.getContext(), plan.expandedWidth) : 1;
    }

    /** Runs before each frame while rows are left: builds one more page once the spacer is near. */
    private void fill() {
        Plan<?> current = plan;
        if (current == null || spacer == null) {
            stopPaging();
            return;
        }
        if (!spacer.isShown()) return;
        int[] at = new int[2];
        spacer.getLocationInWindow(at);
        if (at[1] < 2 * container.getRootView().getHeight()) build(current, pageSize(current));
    }

    private <T> void build(Plan<T> plan, int count) {
        if (spacer != null) container.removeView(spacer);
        spacer = null;
        int end = Math.min(plan.items.size(), plan.built + count);
        for (; plan.built < end; plan.built++) {
            T item = plan.items.get(plan.built);
            if (plan.groupLabel != null) {
                String label = plan.groupLabel.apply(item);
                if (label == null) label = "";
                if (plan.built == 0 || !label.equals(plan.label)) {
                    // The previous group's last grid row is padded before the header.
                    CatalogViews.finishRow(container, plan.expanded, plan.cell, plan.expandedWidth);
                    plan.cell = 0;
                    plan.label = label;
                    if (!label.isBlank()) container.addView(header(label));
                }
            }
            CatalogViews.add(container, view(plan, item), plan.expanded, plan.cell++, plan.expandedWidth);
        }
        int left = plan.items.size() - plan.built;
        if (left == 0) {
            CatalogViews.finishRow(container, plan.expanded, plan.cell, plan.expandedWidth);
            stopPaging();
            return;
        }
        int columns = columns(plan);
        spacer = new View(container.getContext());
        container.addView(spacer, new LinearLayout.LayoutParams(-1,
                ExperienceViews.dp(container.getContext(), (left + columns - 1) / columns * rowHeightDp)));
        if (!listening) {
            container.getViewTreeObserver().addOnPreDrawListener(pager);
            listening = true;
        }
    }

    /** The kept view when identity and content match and it is not placed yet; else a new one. */
    private <T> View view(Plan<T> plan, T item) {
        String id = plan.identity.apply(item);
        String content = plan.content.apply(item);
        Row row = rows.get(id);
        if (row != null && row.content.equals(content) && row.view.getParent() == null) return row.view;
        View view = plan.factory.apply(item);
        // A second item with an identity already placed in this list gets a view of its own.
        if (row == null || row.view.getParent() == null) {
            if (row != null) release(row.view);
            rows.put(id, new Row(content, view));
        } else {
            extras.add(view);
        }
        return view;
    }

    private TextView header(String label) {
        TextView header = new TextView(container.getContext());
        header.setText(label);
        header.setTextSize(15);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        int pad = ExperienceViews.dp(container.getContext(), 8);
        header.setPadding(0, pad, 0, pad);
        return header;
    }

    private void stopPaging() {
        if (!listening) return;
        container.getViewTreeObserver().removeOnPreDrawListener(pager);
        listening = false;
    }

    private void releaseRows() {
        for (Row row : rows.values()) release(row.view);
        rows.clear();
    }

    private void release(View view) {
        if (view instanceof ImageView image) {
            media.release(image);
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) release(group.getChildAt(i));
        }
    }
}
