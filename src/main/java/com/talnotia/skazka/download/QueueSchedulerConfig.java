/*
 * Holds the concurrency limits for a download queue scheduler: a global cap, a default per-group
 * cap, optional per-group overrides and an aging interval. The constructor checks every value once
 * and stores an unmodifiable copy of the overrides, so the accessors return state without further
 * checks. Group names are trimmed both when stored and when looked up, so callers may pass padded
 * names.
 */
package com.talnotia.skazka.download;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QueueSchedulerConfig {
    private final int globalMaxConcurrent;
    private final int defaultGroupMaxConcurrent;
    private final Map<String, Integer> groupMaxConcurrent;
    private final long agingIntervalMillis;

    public QueueSchedulerConfig(
            int globalMaxConcurrent,
            int defaultGroupMaxConcurrent,
            Map<String, Integer> groupMaxConcurrent,
            long agingIntervalMillis
    ) {
        if (globalMaxConcurrent <= 0 || defaultGroupMaxConcurrent <= 0) {
            throw new IllegalArgumentException("Concurrency limits must be positive");
        }
        if (agingIntervalMillis <= 0) {
            throw new IllegalArgumentException("agingIntervalMillis must be positive");
        }
        // Keys that trim to the same name collapse into one entry, and the later one in iteration
        // order wins; a null key trims to "" and is rejected below.
        Map<String, Integer> groups = new LinkedHashMap<>();
        if (groupMaxConcurrent != null) {
            for (Map.Entry<String, Integer> entry : groupMaxConcurrent.entrySet()) {
                String group = clean(entry.getKey());
                Integer limit = entry.getValue();
                if (group.isEmpty() || limit == null || limit <= 0) {
                    throw new IllegalArgumentException("Group concurrency limits require non-empty group and positive value");
                }
                groups.put(group, limit);
            }
        }
        this.globalMaxConcurrent = globalMaxConcurrent;
        this.defaultGroupMaxConcurrent = defaultGroupMaxConcurrent;
        this.groupMaxConcurrent = Map.copyOf(groups);
        this.agingIntervalMillis = agingIntervalMillis;
    }

    public static QueueSchedulerConfig defaults() {
        // Integer.MAX_VALUE for both caps leaves concurrency effectively unbounded; the aging
        // interval is five minutes.
        return new QueueSchedulerConfig(Integer.MAX_VALUE, Integer.MAX_VALUE, Map.of(), 300_000L);
    }

    public int globalMaxConcurrent() {
        return globalMaxConcurrent;
    }

    public int defaultGroupMaxConcurrent() {
        return defaultGroupMaxConcurrent;
    }

    public int groupMaxConcurrent(String group) {
        // A null or blank name falls back to the default, because "" is never stored as a key.
        return groupMaxConcurrent.getOrDefault(clean(group), defaultGroupMaxConcurrent);
    }

    public Map<String, Integer> groupMaxConcurrent() {
        return groupMaxConcurrent;
    }

    public long agingIntervalMillis() {
        return agingIntervalMillis;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
