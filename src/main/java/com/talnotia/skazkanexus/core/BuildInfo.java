/*
 * Holds fixed build constants and joins them into one line: "APP 0.8.85 (95) | CFG 1 | REG 1 | SRV
 * 4 | OPS 8". SCHEMA is not part of that line.
 */
package com.talnotia.skazkanexus.core;

public final class BuildInfo {
    public static final int SCHEMA = 1;
    public static final int CFG = 1;
    public static final int REG = 1;
    public static final int SRV = 4;
    public static final int OPS = 8;
    public static final String APP_NAME = "0.8.85";
    public static final int APP_CODE = 95;

    private BuildInfo() {}

    public static String versionSummary() {
        return "APP " + APP_NAME + " (" + APP_CODE + ") | CFG " + CFG
            + " | REG " + REG + " | SRV " + SRV + " | OPS " + OPS;
    }
}
