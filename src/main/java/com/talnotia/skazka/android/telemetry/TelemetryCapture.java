/*
 * Describes the build a telemetry record came from, either as full event details or as one of two
 * placeholder origins whose details are unknown. The compact constructor enforces that split:
 * event captures must carry valid values, and the two unknown origins always have their fields
 * overwritten with "unknown" and 0. toMap and fromMap convert to and from a plain map. fromMap
 * checks key names and value ranges before choosing a factory, so a map written by toMap reads
 * back as an equal record.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record TelemetryCapture(
        String origin,
        String appVersion,
        int versionCode,
        int androidApi,
        String environment
) {
    /**
     * The only keys fromMap accepts; an event map must contain exactly these.
     */
    private static final Set<String> FIELDS = Set.of(
            "origin", "appVersion", "versionCode", "androidApi", "environment"
    );

    /**
     * Runs before the fields are set, so the reassignments below replace whatever the caller
     * passed; e.g. new TelemetryCapture("previous_process_unknown", "1.2", 7, 33, "ci") still
     * stores "unknown", 0, 0, "unknown".
     */
    public TelemetryCapture {
        if ("event".equals(origin)) {
            if (!validVersion(appVersion) || versionCode < 1 || versionCode > 10_000_000
                    || androidApi < 1 || androidApi > 100 || !validEnvironment(environment)) {
                throw new IllegalArgumentException("invalid telemetry capture");
            }
        } else if ("legacy_queue_unknown".equals(origin) || "previous_process_unknown".equals(origin)) {
            appVersion = "unknown";
            versionCode = 0;
            androidApi = 0;
            environment = "unknown";
        } else {
            throw new IllegalArgumentException("invalid telemetry capture origin");
        }
    }

    public static TelemetryCapture event(String appVersion, int versionCode, int androidApi, String environment) {
        return new TelemetryCapture("event", appVersion, versionCode, androidApi, environment);
    }

    public static TelemetryCapture legacyQueueUnknown() {
        return new TelemetryCapture("legacy_queue_unknown", "unknown", 0, 0, "unknown");
    }

    public static TelemetryCapture previousProcessUnknown() {
        return new TelemetryCapture("previous_process_unknown", "unknown", 0, 0, "unknown");
    }

    /**
     * A null map reads as a legacy-queue capture. Unknown keys or a non-string origin throw first.
     * The unknown origins accept any subset of the other keys as long as each present value is
     * valid, then drop them, while event needs all five. For example, an event map with
     * versionCode 3.5 fails because 3.5 is not whole.
     */
    public static TelemetryCapture fromMap(Map<String, ?> fields) {
        if (fields == null) {
            return legacyQueueUnknown();
        }
        if (!FIELDS.containsAll(fields.keySet()) || !(fields.get("origin") instanceof String origin)) {
            throw new IllegalArgumentException("invalid telemetry capture fields");
        }
        if ((fields.containsKey("appVersion") && !validVersion(fields.get("appVersion")))
                || (fields.containsKey("versionCode") && !validInteger(fields.get("versionCode"), 10_000_000))
                || (fields.containsKey("androidApi") && !validInteger(fields.get("androidApi"), 100))
                || (fields.containsKey("environment") && !validEnvironment(fields.get("environment")))) {
            throw new IllegalArgumentException("invalid telemetry capture fields");
        }
        if ("legacy_queue_unknown".equals(origin)) {
            return legacyQueueUnknown();
        }
        if ("previous_process_unknown".equals(origin)) {
            return previousProcessUnknown();
        }
        if (!"event".equals(origin) || !FIELDS.equals(fields.keySet())) {
            throw new IllegalArgumentException("incomplete telemetry capture");
        }
        return event(
                (String) fields.get("appVersion"),
                ((Number) fields.get("versionCode")).intValue(),
                ((Number) fields.get("androidApi")).intValue(),
                (String) fields.get("environment")
        );
    }

    public Map<String, Object> toMap() {
        if (!"event".equals(origin)) {
            return Map.of("origin", origin);
        }
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("origin", origin);
        fields.put("appVersion", appVersion);
        fields.put("versionCode", versionCode);
        fields.put("androidApi", androidApi);
        fields.put("environment", environment);
        return Collections.unmodifiableMap(fields);
    }

    private static boolean validVersion(Object value) {
        return value instanceof String version && version.matches("[0-9A-Za-z._+-]{1,60}");
    }

    private static boolean validEnvironment(Object value) {
        return "ci".equals(value) || "production".equals(value);
    }

    /**
     * Accepts any Number type, so a versionCode decoded as 42.0 passes while 42.5, NaN and values
     * below 1 fail; the caller then narrows with intValue.
     */
    private static boolean validInteger(Object value, int maximum) {
        if (!(value instanceof Number number)) {
            return false;
        }
        double numeric = number.doubleValue();
        return Double.isFinite(numeric) && numeric >= 1 && numeric <= maximum && numeric == Math.rint(numeric);
    }
}
