/*
 * The image sizes the media pipeline serves: a small preview, the reader size, full quality, and
 * full quality fetched only when the user zooms.
 */
package com.talnotia.skazka.media.pipeline;

public enum ImageProfile {
    PREVIEW,
    READER,
    HQ,
    HQ_ON_ZOOM
}
