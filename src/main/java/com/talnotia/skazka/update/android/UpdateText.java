/*
 * Resolves updater UI text for one fixed language, preferring a validated remote snapshot and
 * falling back to the bundled Android string resource. The constructor builds a context pinned to
 * English or Russian, so getString ignores the device locale. Snapshots come only from
 * fromVerifiedValues or EMPTY, so get can return remote text without checking it again.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.Map;

public final class UpdateText {
    private final Context localized;
    private final boolean english;
    private final Snapshot snapshot;

    public UpdateText(Context base, boolean englishLanguage, Snapshot remote) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(englishLanguage ? "en" : "ru"));
        // A copy of the base configuration is changed, so the base context keeps its own locale
        // and only this derived context resolves strings in the chosen language.
        localized = base.createConfigurationContext(configuration);
        english = englishLanguage;
        snapshot = remote == null ? Snapshot.EMPTY : remote;
    }

    public String get(String key) {
        // The resource is resolved even when remote text exists, so every key goes through the
        // same UpdateTextKeys lookup that fromVerifiedValues applies.
        int resource = UpdateTextKeys.resource(key);
        String remote = (english ? snapshot.en : snapshot.ru).get(key);
        return remote == null ? localized.getString(resource) : remote;
    }

    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(0L, Map.of(), Map.of());

        public final long revision;
        private final Map<String, String> ru;
        private final Map<String, String> en;

        private Snapshot(long revision, Map<String, String> ru, Map<String, String> en) {
            this.revision = revision;
            // Map.copyOf gives immutable copies, so later changes to the caller's maps cannot
            // alter a verified snapshot.
            this.ru = Map.copyOf(ru);
            this.en = Map.copyOf(en);
        }

        /** Both locales must cover the same known keys with non-blank, format-free, printable text. */
        public static Snapshot fromVerifiedValues(long revision, Map<String, String> ru, Map<String, String> en) {
            // Revision must be at least 1, so no verified snapshot shares EMPTY's 0; key sets must
            // match exactly, so ru {a, b} with en {a} fails here.
            if (revision < 1L || !ru.keySet().equals(en.keySet())) {
                throw new IllegalArgumentException("Invalid text revision/locales");
            }
            for (String key : ru.keySet()) {
                UpdateTextKeys.resource(key);
                for (String value : new String[]{ru.get(key), en.get(key)}) {
                    // Each value must be non-blank, within the key's length limit and contain no
                    // percent sign. It may hold no control character below 32 except newline and
                    // tab, so "a\rb" is rejected.
                    if (value == null || value.isBlank() || value.length() > UpdateTextKeys.maxLength(key)
                            || value.indexOf('%') >= 0
                            || value.codePoints().anyMatch(c -> c < 32 && c != '\n' && c != '\t')) {
                        throw new IllegalArgumentException("Invalid updater text: " + key);
                    }
                }
            }
            return new Snapshot(revision, ru, en);
        }
    }
}
