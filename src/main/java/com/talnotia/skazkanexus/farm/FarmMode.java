/*
 * What the farming loop is told to do for the signed-in account: play the queue, hold it, or stay
 * off. FarmControlStore keeps it by name, and the device snapshot sends the name as is.
 */
package com.talnotia.skazkanexus.farm;

public enum FarmMode {
    RUNNING,
    PAUSED,
    STOPPED
}
