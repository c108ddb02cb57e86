/*
 * One queued telemetry event: its client-side id, its kind ("error", "usage" or "essential"), the
 * event type and severity, a free message, the timestamp text, the data fields (numbers, booleans
 * and strings) and the build it was captured from. The data map is copied in insertion order and
 * cannot be changed afterwards; a null map reads as empty.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record TelemetryEvent(
        String clientEventId,
        String kind,
        String type,
        String severity,
        String message,
        String timestamp,
        Map<String, Object> data,
        TelemetryCapture capture
) {
    public TelemetryEvent {
        data = data == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }
}
