/*
 * Runs CatalogWindow under Robolectric inside a ScrollView and counts the row views that its
 * factory builds. One test checks that rows are built page by page as scrolling nears the end.
 * Another checks that a resubmit with the same key reuses a row whose version is unchanged and
 * that a new key rebuilds every row. The last checks that grouped items get header rows and that
 * clear empties the list and drops the images of its rows.
 */
package com.talnotia.skazkanexus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazkanexus.media.NexusMediaClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CatalogWindowTest {
    private Activity activity;
    private ScrollView scroll;
    private LinearLayout list;
    private CatalogWindow window;
    /**
     * Each view the row factory returns, keyed by item. A rebuilt item replaces its entry, so
     * size() counts the distinct items built so far, not the number of builds.
     */
    private final Map<String, View> built = new HashMap<>();

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        scroll = new ScrollView(activity);
        list = ExperienceViews.column(activity);
        scroll.addView(list);
        activity.setContentView(scroll);
        // Rows are 100 dp high, as the window estimates.
        window = new CatalogWindow(list, new NexusMediaClient(activity), 100);
    }

    /**
     * Each row is made exactly 100 dp high to match the estimate given to the window, so the page
     * counts in the first test are whole screens.
     */
    private View row(String item) {
        TextView view = new TextView(activity);
        view.setText(item);
        view.setHeight(ExperienceViews.dp(activity, 100));
        built.put(item, view);
        return view;
    }

    private static List<String> items(int count) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add("i" + i);
        return items;
    }

    /**
     * Advances the main looper by 100 ms so that the window's posted frame work runs.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void buildsPagesOnlyAsTheRestScrollsNear() {
        // Rounds the screen height up to whole 100 dp rows: a 640 dp screen gives (640 + 99) / 100
        // = 7.
        int screenRows = (activity.getResources().getConfiguration().screenHeightDp + 99) / 100;
        window.submit(items(200), false, false, "k", item -> item, item -> "", this::row);
        // The first submit builds two screens of rows at once, 14 for a 7-row screen, before any
        // frame runs.
        assertEquals(2 * screenRows, built.size());
        frames();
        // Idle frames alone add nothing; more pages come only after the scroll position changes.
        assertEquals(2 * screenRows, built.size());

        // Each frame while the spacer is near builds one more page.
        for (int i = 0; i < 100 && built.size() < 200; i++) {
            // Scrolling to the list's full height brings the end into view. dispatchOnPreDraw then
            // calls the pre-draw listeners by hand so the window sees that position. The loop is
            // capped at 100 passes so a stall fails the asserts instead of hanging the test.
            scroll.scrollTo(0, list.getHeight());
            scroll.getViewTreeObserver().dispatchOnPreDraw();
            frames();
        }

        assertEquals(200, built.size());
        // 200 children for 200 items means nothing besides the rows is left in the list once
        // everything is built.
        assertEquals(200, list.getChildCount());
        assertEquals("i199", ((TextView) list.getChildAt(199)).getText().toString());
    }

    @Test
    public void sameKeyKeepsUnchangedRowsAndANewKeyRebuildsAll() {
        window.submit(items(3), false, false, "k", item -> item, item -> "v1", this::row);
        View kept = built.get("i0");
        View changed = built.get("i1");
        list.addView(new TextView(activity)); // a caller's empty text, gone on the next submit

        // Same key as before; only i1 reports a new version, "v2".
        window.submit(items(3), false, false, "k", item -> item,
                item -> item.equals("i1") ? "v2" : "v1", this::row);
        // i0 keeps the very same View because its version did not change, while i1 gets a new one.
        // The count of 3 shows the extra TextView added above was removed.
        assertSame(kept, list.getChildAt(0));
        assertNotSame(changed, list.getChildAt(1));
        assertEquals(3, list.getChildCount());

        // A different key rebuilds even i0, although its version is still "v1".
        window.submit(items(3), false, false, "other", item -> item,
                item -> item.equals("i1") ? "v2" : "v1", this::row);
        assertNotSame(kept, list.getChildAt(0));
    }

    @Test
    public void groupsGetHeadersAndClearReleasesRowImages() {
        List<String> items = List.of("a1", "a2", "b1");
        List<ImageView> images = new ArrayList<>();
        // Items group by their uppercased first letter, so a1 and a2 fall under "A" and b1 under
        // "B".
        window.submitGrouped(items, false, false, "k", item -> item, item -> "", item -> {
            ImageView image = new ImageView(activity);
            image.setImageDrawable(new ColorDrawable(0xFF00FF00));
            images.add(image);
            return image;
        }, item -> item.substring(0, 1).toUpperCase());

        // 3 rows plus 2 headers, in the order A, a1, a2, B, b1.
        assertEquals(5, list.getChildCount());
        assertEquals("A", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("B", ((TextView) list.getChildAt(3)).getText().toString());

        window.clear();
        assertEquals(0, list.getChildCount());
        // clear must leave every row image without a drawable. The size check that follows proves
        // the factory ran 3 times, so this loop really checked something.
        for (ImageView image : images) assertNull(image.getDrawable());
        assertTrue(images.size() == 3);
    }
}
