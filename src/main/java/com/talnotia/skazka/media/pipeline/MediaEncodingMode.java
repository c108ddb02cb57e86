/*
 * Whether media is encoded for balanced quality or to save bandwidth.
 */
package com.talnotia.skazka.media.pipeline;

public enum MediaEncodingMode {
    BALANCED,
    BANDWIDTH_SAVER
}
