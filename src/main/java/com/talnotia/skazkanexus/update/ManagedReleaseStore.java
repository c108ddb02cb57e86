/*
 * Keeps one release payload that arrives unsigned in private preferences for at most a day,
 * together with the update channel derived from it. save checks the payload, stores it with a
 * timestamp and schedules update work. load hands back the parsed payload while it is fresh and
 * readable, and clears it otherwise. The derived channel lives under its own key, and that key
 * outlives clear, so channel() can still report it after the payload is gone. Every read path
 * calls retainAssignment first, which writes that key the first time a payload is present.
 */
package com.talnotia.skazkanexus.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.NexusApplication;

import java.nio.charset.StandardCharsets;

final class ManagedReleaseStore {
    private static final String PREFS_NAME = "managed-release-v1";
    private static final String PAYLOAD_KEY = "payload";
    private static final String SAVED_AT_KEY = "saved_at";
    private static final String ASSIGNED_CHANNEL_KEY = "last_assigned_channel";
    /**
     * 24 h × 60 min × 60 s × 1000 = 86,400,000 ms; a payload older than this is dropped by load.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    private static final int MAX_PAYLOAD_BYTES = 32 * 1024;
    private static final String UNAVAILABLE = "unavailable";

    private ManagedReleaseStore() {}

    /**
     * Throws before anything is written if the payload is null, larger than 32 KiB, fails to
     * parse, or names a channel outside the three known ones, so the stored payload always passed
     * these checks once.
     */
    static void save(Context context, byte[] unsignedPayload) throws Exception {
        if (unsignedPayload == null || unsignedPayload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("managed_payload_invalid");
        }
        ReleaseChannel update = ReleaseChannel.parse(unsignedPayload);
        validateChannel(update.channel);
        validateChannel(update.assignedChannel);
        // The derived channel is overwritten on every save, while the payload and timestamp are
        // written in the same edit; apply commits them to memory at once and to disk later.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PAYLOAD_KEY, new String(unsignedPayload, StandardCharsets.UTF_8))
                .putString(ASSIGNED_CHANNEL_KEY, assignment(update))
                .putLong(SAVED_AT_KEY, System.currentTimeMillis())
                .apply();
        // Scheduling runs only after the edit, so the scheduled work sees the new payload.
        NexusApplication.scheduleUpdates(context);
    }

    static ReleaseChannel load(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs before the expiry check so that a channel derived from the payload is stored before
        // clear can remove that payload.
        retainAssignment(preferences);
        long savedAt = preferences.getLong(SAVED_AT_KEY, 0L);
        // A missing timestamp reads as 0 and counts as expired, so a payload without a save time
        // is never returned.
        if (savedAt <= 0L || System.currentTimeMillis() - savedAt > MAX_AGE_MS) {
            clear(context);
            return null;
        }
        String encoded = preferences.getString(PAYLOAD_KEY, "");
        if (encoded == null || encoded.isBlank()) return null;
        try {
            // The size check here is on the stored string's length, applied before parsing just as
            // save checks bytes.
            if (encoded.length() > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("managed_payload_invalid");
            }
            ReleaseChannel update =
                    ReleaseChannel.parse(encoded.getBytes(StandardCharsets.UTF_8));
            validateChannel(update.channel);
            validateChannel(update.assignedChannel);
            return update;
        } catch (Exception ignored) {
            // Any parse or channel failure wipes the payload and timestamp, so a bad payload costs
            // one failed parse and is then gone.
            clear(context);
            return null;
        }
    }

    /**
     * Returns "stable", "preview", "private-test" or "unavailable" and never null.
     */
    static String channel(Context context) {
        return retainAssignment(
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Keeps the assigned-channel key on purpose; only the payload and timestamp are removed.
     */
    static void clear(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        retainAssignment(preferences);
        preferences.edit().remove(PAYLOAD_KEY).remove(SAVED_AT_KEY).apply();
    }

    /**
     * With the key stored, returns it if known and otherwise "unavailable" without rewriting it.
     * With no key and no payload, returns "stable" and stores nothing. With a payload but no key,
     * derives the channel once and stores it.
     */
    private static String retainAssignment(SharedPreferences preferences) {
        if (preferences.contains(ASSIGNED_CHANNEL_KEY)) {
            String current = preferences.getString(ASSIGNED_CHANNEL_KEY, UNAVAILABLE);
            return knownChannel(current) ? current : UNAVAILABLE;
        }
        String encoded = preferences.getString(PAYLOAD_KEY, "");
        if (encoded == null || encoded.isBlank()) {
            return "stable";
        }
        // A stored payload that cannot be read leaves the assignment unavailable.
        String channel = UNAVAILABLE;
        try {
            if (encoded.length() > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("managed_payload_invalid");
            }
            ReleaseChannel update = ReleaseChannel.parse(encoded.getBytes(StandardCharsets.UTF_8));
            validateChannel(update.channel);
            validateChannel(update.assignedChannel);
            channel = assignment(update);
        } catch (Exception ignored) {}
        preferences.edit().putString(ASSIGNED_CHANNEL_KEY, channel).apply();
        return channel;
    }

    /**
     * Picks the first channel that is not "stable": assignedChannel, then channel, then
     * "private-test" if privateChannel is set. For example, assignedChannel=stable and
     * channel=preview gives "preview".
     */
    private static String assignment(ReleaseChannel update) {
        if (!"stable".equals(update.assignedChannel)) return update.assignedChannel;
        if (!"stable".equals(update.channel)) return update.channel;
        return update.privateChannel ? "private-test" : "stable";
    }

    private static boolean knownChannel(String value) {
        return "stable".equals(value)
                || "preview".equals(value)
                || "private-test".equals(value);
    }

    private static void validateChannel(String value) {
        if (!knownChannel(value)) {
            throw new IllegalArgumentException("managed_channel_invalid");
        }
    }
}
