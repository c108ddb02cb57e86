/*
 * Reads runtime switches from properties text: a kill switch, a rollout percentage, a minimum
 * supported code and named feature flags under "feature.<name>". Values that are missing or cannot
 * be parsed fall back to defaults and never throw.
 */
package com.talnotia.skazkanexus.update;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public final class RuntimeConfig {
    public final boolean killSwitch;
    public final int canaryPercent;
    public final int minSupportedAppCode;
    private final Properties p;

    private RuntimeConfig(Properties p) {
        this.p = p;
        killSwitch = bool("killSwitch", false);
        canaryPercent = Math.max(0, Math.min(100, integer("canaryPercent", 100)));
        // Raised to at least 1, so 0 or a negative value reads as 1.
        minSupportedAppCode = Math.max(1, integer("minSupportedAppCode", 1));
    }
    public static RuntimeConfig parse(byte[] data) throws Exception {
        Properties p = new Properties();
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) { p.load(in); }
        return new RuntimeConfig(p);
    }
    public boolean feature(String name, boolean fallback) { return bool("feature." + name, fallback); }
    private boolean bool(String k, boolean d) {
        // The fallback applies only when the key is absent. A present value such as "yes" parses
        // to false, not to the fallback.
        String v = p.getProperty(k); return v == null ? d : Boolean.parseBoolean(v.trim());
    }
    private int integer(String k, int d) {
        try { return Integer.parseInt(p.getProperty(k, Integer.toString(d)).trim()); }
        catch (NumberFormatException ignored) { return d; }
    }
}
