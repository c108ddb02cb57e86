/*
 * Turns four device build strings into one of the two environment labels that TelemetryCapture
 * accepts.
 */
package com.talnotia.skazka.android.telemetry;

import java.util.Locale;

/**
 * Classifies emulator builds as "ci" and everything else as "production".
 */
public final class TelemetryEnvironment {
    private TelemetryEnvironment() {
    }

    /**
     * A single marker in any one argument is enough, and matching ignores case and surrounding
     * spaces; e.g. hardware " Ranchu" gives "ci" even with a phone-like model.
     */
    public static String classify(String device, String model, String hardware, String fingerprint) {
        String normalizedDevice = normalize(device);
        String normalizedModel = normalize(model);
        String normalizedHardware = normalize(hardware);
        String normalizedFingerprint = normalize(fingerprint);
        if (normalizedDevice.startsWith("generic")
                || normalizedDevice.contains("emulator")
                || normalizedDevice.contains("sdk_gphone")
                || normalizedModel.contains("emulator")
                || normalizedModel.contains("android sdk built for")
                || normalizedHardware.contains("ranchu")
                || normalizedHardware.contains("goldfish")
                || normalizedFingerprint.contains("sdk_gphone")
                || normalizedFingerprint.contains("emulator")) {
            return "ci";
        }
        return "production";
    }

    /**
     * Null becomes empty, which matches no marker, and Locale.ROOT keeps lower-casing independent
     * of the device's language.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
