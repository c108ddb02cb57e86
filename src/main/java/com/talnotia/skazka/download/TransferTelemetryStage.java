/*
 * The stage of a transfer that a telemetry event reports.
 */
package com.talnotia.skazka.download;

public enum TransferTelemetryStage {
    QUEUED,
    STARTED,
    RESUMED,
    RETRY,
    COMPLETED,
    FAILED,
    CANCELLED
}
