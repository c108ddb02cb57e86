/*
 * Parses a release description from Java properties text into fixed fields for the current and
 * previous builds, a rollout percentage and two channel names. Absent keys become empty strings,
 * and numbers that are absent or unreadable fall back to defaults, so parsing fails only when the
 * bytes cannot be read as properties.
 */
package com.talnotia.skazkanexus.update;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public final class ReleaseChannel {
    public final String currentVersion;
    public final int currentCode;
    public final String currentSha256;
    public final String currentUrl;
    public final String previousVersion;
    public final int previousCode;
    public final String previousSha256;
    public final String previousUrl;
    public final int canaryPercent;
    public final boolean mandatory;
    public final boolean privateChannel;
    public final String channel;
    public final String assignedChannel;

    private ReleaseChannel(Properties p) {
        currentVersion = value(p, "currentVersion"); currentCode = integer(p, "currentCode", 0);
        currentSha256 = value(p, "currentSha256"); currentUrl = value(p, "currentUrl");
        previousVersion = value(p, "previousVersion"); previousCode = integer(p, "previousCode", 0);
        previousSha256 = value(p, "previousSha256"); previousUrl = value(p, "previousUrl");
        // canaryPercent defaults to 100 and is clamped to 0..100, so 150 becomes 100 and -5
        // becomes 0. Only the text "true", in any case, sets mandatory.
        canaryPercent = Math.max(0, Math.min(100, integer(p, "canaryPercent", 100))); mandatory = Boolean.parseBoolean(value(p, "mandatory"));
        privateChannel = Boolean.parseBoolean(value(p, "privateChannel"));
        String parsedChannel = value(p, "channel");
        // A blank channel falls back by privateChannel: privateChannel=true with no channel gives
        // "private-test". The name is not checked against a known set here.
        if (parsedChannel.isBlank()) parsedChannel = privateChannel ? "private-test" : "stable";
        channel = parsedChannel;
        String assigned = value(p, "assignedChannel");
        // assignedChannel inherits the final channel when blank, so both are never blank.
        assignedChannel = assigned.isBlank() ? parsedChannel : assigned;
    }

    public static ReleaseChannel parse(byte[] data) throws Exception {
        Properties p = new Properties();
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) { p.load(in); }
        return new ReleaseChannel(p);
    }
    private static String value(Properties p, String k) { return p.getProperty(k, "").trim(); }
    private static int integer(Properties p, String k, int d) {
        try { return Integer.parseInt(p.getProperty(k, Integer.toString(d)).trim()); }
        catch (NumberFormatException ignored) { return d; }
    }
}
