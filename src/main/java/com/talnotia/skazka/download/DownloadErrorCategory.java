/*
 * The kind of failure a transfer telemetry event reports.
 */
package com.talnotia.skazka.download;

public enum DownloadErrorCategory {
    NETWORK,
    HTTP,
    STORAGE,
    INTEGRITY,
    PERMISSION,
    SECURITY,
    CANCELLED,
    UNKNOWN
}
