/*
 * Decides what the stored telemetry queue holds after one more event. The queue keeps its order,
 * oldest first, so uploads take the oldest events. An event whose non-blank client id is already
 * queued replaces the older copy. The queue holds at most 100 events: past that, the oldest usage event
 * goes first; with no usage event left, a new usage event is dropped itself, while a new error or
 * essential event pushes out the oldest entry.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.ArrayList;
import java.util.List;

/** Append, de-duplicate and cap rules for the telemetry queue. */
public final class TelemetryQueuePolicy {
    static final int MAX_QUEUE = 100;

    private TelemetryQueuePolicy() {}

    /** Returns a new list; the arguments are left as they are. */
    public static List<TelemetryEvent> append(List<TelemetryEvent> queued, TelemetryEvent event) {
        List<TelemetryEvent> result = new ArrayList<>(queued.size() + 1);
        for (TelemetryEvent entry : queued) {
            // Blank ids (entries from before ids existed) never count as the same event.
            if (event.clientEventId().isBlank()
                    || !entry.clientEventId().equals(event.clientEventId())) result.add(entry);
        }
        while (result.size() >= MAX_QUEUE) {
            int usage = -1;
            for (int i = 0; i < result.size() && usage < 0; i++) {
                if ("usage".equals(result.get(i).kind())) usage = i;
            }
            if (usage >= 0) result.remove(usage);
            else if ("usage".equals(event.kind())) return result;
            else result.remove(0);
        }
        result.add(event);
        return result;
    }
}
