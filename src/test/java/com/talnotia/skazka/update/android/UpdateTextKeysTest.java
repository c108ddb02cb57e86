/*
 * Checks that UpdateTextKeys maps only updater string keys to a resource id and a length limit. It
 * also checks that UpdateText.Snapshot.fromVerifiedValues rejects a value over its key's limit, or
 * a value under an unknown key.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;

public class UpdateTextKeysTest {
    @Test
    public void onlyUpdaterKeysResolve() {
        // Unknown keys, null included, throw IllegalArgumentException instead of yielding a
        // default resource id.
        assertEquals(R.string.update_check_failed, UpdateTextKeys.resource("update_check_failed"));
        // An app string that is no updater text, a made-up key and null are all unknown.
        assertThrows(IllegalArgumentException.class, () -> UpdateTextKeys.resource("settings_title"));
        assertThrows(IllegalArgumentException.class, () -> UpdateTextKeys.resource("update_missing_key"));
        assertThrows(IllegalArgumentException.class, () -> UpdateTextKeys.resource(null));
        assertThrows(IllegalArgumentException.class, () -> UpdateTextKeys.maxLength("update_missing_key"));
    }

    @Test
    public void remoteTextIsBoundedPerKey() {
        assertEquals(160, UpdateTextKeys.maxLength("update_title"));
        assertEquals(600, UpdateTextKeys.maxLength("update_auto_help"));
        // Each value is exactly at its limit (160 and 600 characters), so this call must succeed;
        // one character more must fail below.
        String label = "a".repeat(160);
        String help = "b".repeat(600);
        UpdateText.Snapshot.fromVerifiedValues(1, Map.of("update_title", label, "update_auto_help", help),
                Map.of("update_title", label, "update_auto_help", help));
        // Only the first map exceeds the limit (161 characters), and that alone is enough for the
        // call to throw.
        assertThrows(IllegalArgumentException.class, () -> UpdateText.Snapshot.fromVerifiedValues(1,
                Map.of("update_title", label + "a"), Map.of("update_title", label)));
        // A key outside the updater's set is refused even with a one-character value.
        assertThrows(IllegalArgumentException.class, () -> UpdateText.Snapshot.fromVerifiedValues(1,
                Map.of("update_bogus", "x"), Map.of("update_bogus", "x")));
    }
}
