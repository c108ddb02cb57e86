/*
 * Keeps one account's farming event log in the account's farm file: one line per observed drop
 * check that changed something, "at,appId,cards,remaining", newest first and at most 200 lines.
 * A remaining count of 0 marks the game completed. render shows the log with names from the
 * catalog, and snapshotJson gives it as a JSON array for the device snapshot.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FarmHistoryStore {
    private static final String EVENTS = "history_events";
    private static final int MAX_EVENTS = 200;

    private final FarmAccountFile file;

    public FarmHistoryStore(Context context, String owner) {
        file = new FarmAccountFile(context, FarmQueueStore.BASE, owner);
    }

    public String ownerSteamId() {
        return file.ownerSteamId();
    }

    /** "" with no events; else one line per event, such as "5/1/24 12:00  Portal 2  +1 → 0 ✓". */
    public String render(FarmCatalogStore catalog) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        StringBuilder out = new StringBuilder();
        for (long[] event : events()) {
            if (out.length() > 0) out.append('\n');
            out.append(format.format(new Date(event[0]))).append("  ")
                    .append(catalog.displayName((int) event[1]));
            if (event[2] > 0) out.append("  +").append(event[2]).append(" → ").append(event[3]);
            if (event[3] == 0) out.append(" ✓");
        }
        return out.toString();
    }

    public String snapshotJson() {
        StringBuilder out = new StringBuilder("[");
        for (long[] event : events()) {
            if (out.length() > 1) out.append(',');
            out.append("{\"at\":").append(event[0]).append(",\"appId\":").append(event[1])
                    .append(",\"cards\":").append(event[2]).append(",\"remaining\":").append(event[3])
                    .append('}');
        }
        return out.append(']').toString();
    }

    public void clear() {
        file.prefs().edit().remove(EVENTS).commit();
    }

    void append(long at, int appId, int cards, int remaining) {
        List<String> lines = new ArrayList<>();
        lines.add(at + "," + appId + "," + cards + "," + remaining);
        String stored = file.prefs().getString(EVENTS, "");
        for (String line : stored.isEmpty() ? new String[0] : stored.split("\n")) {
            if (lines.size() < MAX_EVENTS) lines.add(line);
        }
        file.prefs().edit().putString(EVENTS, String.join("\n", lines)).commit();
    }

    /** Stored events as {at, appId, cards, remaining}; malformed lines are skipped. */
    private List<long[]> events() {
        List<long[]> events = new ArrayList<>();
        String stored = file.prefs().getString(EVENTS, "");
        for (String line : stored.isEmpty() ? new String[0] : stored.split("\n")) {
            String[] fields = line.split(",");
            try {
                events.add(new long[] {Long.parseLong(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3])});
            } catch (RuntimeException malformed) {
            }
        }
        return events;
    }
}
