/*
 * Looks up UI text for the current language, preferring overrides from the active dynamic i18n
 * pack and falling back to Android string resources. current builds a Snapshot of the language,
 * the pack generation, a language-wrapped context and the parsed properties, and caches it until
 * either the language or the generation changes. revision, format and get all read through that
 * snapshot.
 */
package com.talnotia.skazkanexus.i18n;

import android.content.Context;

import com.talnotia.skazkanexus.update.DynamicPackManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

/** Current-language text resolver backed by the active dynamic i18n pack. */
public final class DynamicStrings {
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private final Context context;
    private final DynamicPackManager packs;
    private volatile Snapshot cached;

    public DynamicStrings(Context context) {
        this.context = context.getApplicationContext();
        packs = new DynamicPackManager(this.context);
    }

    /**
     * Synchronized so only one thread at a time rebuilds and replaces the cached snapshot.
     */
    private synchronized Snapshot current() {
        String language = LanguagePreferences.language(context);
        long generation = packs.generation();
        Snapshot snapshot = cached;
        if (snapshot != null
            && snapshot.language.equals(language)
            && snapshot.generation == generation) {
            return snapshot;
        }
        Properties overrides = new Properties();
        try {
            // Pack payloads are named by the upper-cased language, for example "I18N_RU" for "ru".
            byte[] data = packs.currentPayload("I18N_" + language.toUpperCase(Locale.ROOT));
            if (data == null) {
                // With no pack payload, a language file under no-backup storage is used instead,
                // read only when it is at most 4 MiB.
                File fallback = new File(
                    context.getNoBackupFilesDir(),
                    "dynamic/i18n/" + language + ".properties"
                );
                if (fallback.isFile() && fallback.length() <= MAX_BYTES) {
                    data = Files.readAllBytes(fallback.toPath());
                }
            }
            if (data != null && data.length <= MAX_BYTES) {
                overrides.load(new ByteArrayInputStream(data));
            }
        } catch (Exception ignored) {
            // Any read or parse failure drops partly loaded overrides, so every key falls back to
            // resources; this empty snapshot is still cached for the language and generation.
            overrides.clear();
        }
        return cached = new Snapshot(LanguagePreferences.wrap(context, language), language, generation, overrides);
    }

    public String revision() {
        Snapshot snapshot = current();
        return snapshot.language + ":" + snapshot.generation;
    }

    public String format(String key, int fallbackId, Object... args) {
        Snapshot snapshot = current();
        String format = snapshot.overrides.getProperty(key);
        return format == null
            ? snapshot.context.getString(fallbackId, args)
            : String.format(Locale.forLanguageTag(snapshot.language), format, args);
    }

    public String get(String key, int fallbackId) {
        Snapshot snapshot = current();
        String value = snapshot.overrides.getProperty(key);
        return value == null ? snapshot.context.getString(fallbackId) : value;
    }

    private record Snapshot(Context context, String language, long generation, Properties overrides) {}
}
