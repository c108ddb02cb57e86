/*
 * The app-private string map that holds the signed-in account's tokens and a pending sign-in.
 * Every instance reads and writes one preferences file, private to the app. STORE_LOCK is one
 * static, reentrant monitor for all instances: each call takes it, so the keys of one putAll are
 * written in a single synchronous commit and a getAll never sees them half-written, and callers
 * hold it around a read-compare-write. Callers that also hold SessionBoundary.EFFECTS take that
 * first; this class takes no other lock. Missing keys are absent from what getAll returns.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SecureStore {
    static final Object STORE_LOCK = new Object();
    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("skazka_secure_store", Context.MODE_PRIVATE);
    }

    public void putAll(Map<String, String> values) throws Exception {
        synchronized (STORE_LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            if (!editor.commit()) throw new IOException("secure_store_write_failed");
        }
    }

    public Map<String, String> getAll(String... keys) throws Exception {
        synchronized (STORE_LOCK) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null) values.put(key, value);
            }
            return values;
        }
    }

    public void removeAll(String... keys) {
        synchronized (STORE_LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.commit();
        }
    }
}
