/*
 * Holds one parsed key activation outcome; the product name is trimmed, and a null name becomes
 * empty.
 */
package com.talnotia.skazkanexus.keys;

/** Steam purchase-result summary for one activated key. */
public final class KeyActivationResult {
    public final boolean success;
    /**
     * Raw purchase_result_details value, or -1 when the parser could not read it.
     */
    public final int resultCode;
    public final String productName;

    public KeyActivationResult(boolean success, int resultCode, String productName) {
        this.success = success;
        this.resultCode = resultCode;
        this.productName = productName == null ? "" : productName.trim();
    }
}
