/*
 * Immutable record of one transfer telemetry event, carrying the stage, origin, transport id, HTTP
 * status, byte and timing counters, an optional error category and free-form attributes. The
 * constructor normalises input instead of rejecting it: only stage is required, text fields
 * default to empty strings and counters are clamped at zero, so readers never see null text or
 * negative counts. toString lists every field for logging.
 */
package com.talnotia.skazka.download;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class TransferTelemetryEvent {
    private final TransferTelemetryStage stage;
    private final String origin;
    private final String transportId;
    private final int httpStatus;
    private final long bytes;
    private final long resumedBytes;
    private final int segmentCount;
    private final long durationMillis;
    private final long throttledMillis;
    private final DownloadErrorCategory errorCategory;
    private final Map<String, String> attributes;

    public TransferTelemetryEvent(
            TransferTelemetryStage stage,
            String origin,
            String transportId,
            int httpStatus,
            long bytes,
            long resumedBytes,
            int segmentCount,
            long durationMillis,
            long throttledMillis,
            DownloadErrorCategory errorCategory,
            Map<String, String> attributes
    ) {
        this.stage = Objects.requireNonNull(stage, "stage");
        this.origin = origin == null ? "" : origin;
        this.transportId = transportId == null ? "" : transportId;
        // Negative values become 0, so a status of -1 reads as 0 and a duration of -250 reads as 0
        // ms.
        this.httpStatus = Math.max(0, httpStatus);
        this.bytes = Math.max(0, bytes);
        this.resumedBytes = Math.max(0, resumedBytes);
        this.segmentCount = Math.max(0, segmentCount);
        this.durationMillis = Math.max(0, durationMillis);
        this.throttledMillis = Math.max(0, throttledMillis);
        // Stored as given, so errorCategory() returns null whenever the caller passed null.
        this.errorCategory = errorCategory;
        // Map.copyOf yields an unmodifiable map and throws NullPointerException on any null key or
        // value; because it is a copy, later changes to the caller's map do not show here.
        this.attributes = attributes == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(attributes));
    }

    public TransferTelemetryStage stage() { return stage; }
    public String origin() { return origin; }
    public String transportId() { return transportId; }
    public int httpStatus() { return httpStatus; }
    public long bytes() { return bytes; }
    public long resumedBytes() { return resumedBytes; }
    public int segmentCount() { return segmentCount; }
    public long durationMillis() { return durationMillis; }
    public long throttledMillis() { return throttledMillis; }
    public DownloadErrorCategory errorCategory() { return errorCategory; }
    public Map<String, String> attributes() { return attributes; }

    @Override
    public String toString() {
        return "TransferTelemetryEvent[stage=" + stage
                + ", origin=" + origin
                + ", transportId=" + transportId
                + ", httpStatus=" + httpStatus
                + ", bytes=" + bytes
                + ", resumedBytes=" + resumedBytes
                + ", segmentCount=" + segmentCount
                + ", durationMillis=" + durationMillis
                + ", throttledMillis=" + throttledMillis
                + ", errorCategory=" + errorCategory
                + ", attributes=" + attributes
                + "]";
    }
}
