/*
 * What a processing plan does with a source image: serve it as it is, or transform it.
 */
package com.talnotia.skazka.media.pipeline;

public enum ProcessingAction {
    PASS_THROUGH,
    TRANSFORM
}
