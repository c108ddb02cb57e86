/*
 * Tests TelemetryQueuePolicy.append, which returns the queue with one event added and never more
 * than MAX_QUEUE entries. On a full queue it evicts the oldest "usage" event first. If the queue
 * holds no usage event, a new usage event is dropped and any other kind pushes out the oldest
 * entry. An event with the same non-blank client id replaces the queued copy.
 */
package com.talnotia.skazka.android.telemetry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TelemetryQueuePolicyTest {
    /**
     * Every field but the client id and kind is fixed, so each case varies only those two.
     */
    private static TelemetryEvent event(String id, String kind) {
        return new TelemetryEvent(id, kind, "feature.use", "info", "", "2025-01-01T00:00:00Z",
                Map.of("count", 1), TelemetryCapture.legacyQueueUnknown());
    }

    private static List<String> ids(List<TelemetryEvent> events) {
        List<String> ids = new ArrayList<>();
        for (TelemetryEvent event : events) ids.add(event.clientEventId());
        return ids;
    }

    @Test
    public void fullQueueGivesUpTheOldestUsageEventFirst() {
        List<TelemetryEvent> queue = new ArrayList<>();
        queue.add(event("e0", "essential"));
        queue.add(event("u1", "usage"));
        // Fills to exactly MAX_QUEUE with u1 at index 1; the new error event must evict u1, so e0
        // stays first and e2 moves up to index 1.
        for (int i = 2; i < TelemetryQueuePolicy.MAX_QUEUE; i++) queue.add(event("e" + i, "essential"));

        List<TelemetryEvent> result = TelemetryQueuePolicy.append(queue, event("new", "error"));

        assertEquals(TelemetryQueuePolicy.MAX_QUEUE, result.size());
        assertEquals("e0", result.get(0).clientEventId());
        assertEquals("e2", result.get(1).clientEventId());
        assertEquals("new", result.get(result.size() - 1).clientEventId());
    }

    @Test
    public void withoutUsageEventsANewUsageEventIsDroppedAndOthersPushOutTheOldest() {
        List<TelemetryEvent> queue = new ArrayList<>();
        for (int i = 0; i < TelemetryQueuePolicy.MAX_QUEUE; i++) queue.add(event("e" + i, "essential"));

        // The refused usage event leaves the same ids in the same order.
        assertEquals(ids(queue), ids(TelemetryQueuePolicy.append(queue, event("u", "usage"))));
        // An essential event evicts the oldest entry e0, so e1 moves to the front and x lands
        // last.
        List<TelemetryEvent> result = TelemetryQueuePolicy.append(queue, event("x", "essential"));
        assertEquals("e1", result.get(0).clientEventId());
        assertEquals("x", result.get(result.size() - 1).clientEventId());
    }

    @Test
    public void sameIdReplacesTheQueuedCopyButBlankIdsStaySeparate() {
        List<TelemetryEvent> queue = List.of(event("a", "essential"), event("b", "usage"),
                event("", "essential"));

        // The new "a" replaces the queued "a" and goes to the end, giving b, "", a.
        assertEquals(List.of("b", "", "a"), ids(TelemetryQueuePolicy.append(queue, event("a", "error"))));
        // Blank ids never match each other, so a second "" is appended and the size grows from
        // three to four.
        assertEquals(List.of("a", "b", "", ""), ids(TelemetryQueuePolicy.append(queue, event("", "essential"))));
    }
}
