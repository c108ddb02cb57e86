/*
 * How chapters are kept offline: only what the user picks, the latest few, or all of them.
 */
package com.talnotia.skazka.media.pipeline;

public enum OfflineMode {
    MANUAL,
    LATEST,
    ALL
}
