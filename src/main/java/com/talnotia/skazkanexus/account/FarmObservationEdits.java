/*
 * Stages every edit to one named preferences file on the current thread so the edits can be
 * committed together with a receipt key. begin() installs the stage in a thread-local.
 * FarmAccountPreferences.open() then hands it out through wrap() in place of the real file while
 * the names match. Reads overlay the staged changes on the disk values, edits stay in memory until
 * commitWithReceipt writes them, and close() uninstalls the stage.
 */
package com.talnotia.skazkanexus.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

// Stages edits to one preferences file on this thread until they are committed with a receipt.
public final class FarmObservationEdits implements SharedPreferences, AutoCloseable {
    /**
     * At most one stage per thread; begin() throws while one is active.
     */
    private static final ThreadLocal<FarmObservationEdits> ACTIVE = new ThreadLocal<>();

    private final String file;
    private final SharedPreferences backing;
    /**
     * Staged values by key; a null value marks the key as removed.
     */
    private final Map<String, Object> changes = new HashMap<>();
    /**
     * Set once an editor clear is applied. After that, reads ignore the disk values and commit
     * erases them.
     */
    private boolean clear;

    private FarmObservationEdits(Context c, String file) {
        this.file = file;
        backing = c.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static FarmObservationEdits begin(Context c, String file) {
        if (ACTIVE.get() != null) throw new IllegalStateException("nested_farm_observation_file");
        FarmObservationEdits scope = new FarmObservationEdits(c, file);
        ACTIVE.set(scope);
        return scope;
    }

    public static SharedPreferences wrap(String file, SharedPreferences p) {
        FarmObservationEdits scope = ACTIVE.get();
        // Any other file, or a thread with no active stage, gets the real preferences unchanged.
        return scope != null && scope.file.equals(file) ? scope : p;
    }

    /**
     * The active check runs before the lock and throws if it fails, so nothing is written. Under
     * the shared class lock, the clear, the staged changes and the receipt entry keyId = id go
     * into one editor and land in a single commit, whose result is returned.
     */
    public boolean commitWithReceipt(String keyId, String id, BooleanSupplier active) {
        if (!active.getAsBoolean()) throw new IllegalStateException("farm_observation_account_changed");
        synchronized (FarmAccountPreferences.class) {
            SharedPreferences.Editor e = backing.edit();
            if (clear) e.clear();
            for (Map.Entry<String, Object> it : changes.entrySet()) put(e, it.getKey(), it.getValue());
            e.putString(keyId, id);
            return e.commit();
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor e, String k, Object v) {
        if (v == null) e.remove(k);
        else if (v instanceof String) e.putString(k, (String) v);
        else if (v instanceof Integer) e.putInt(k, (Integer) v);
        else if (v instanceof Long) e.putLong(k, (Long) v);
        else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else if (v instanceof Float) e.putFloat(k, (Float) v);
        else if (v instanceof Set) e.putStringSet(k, new HashSet<>((Set<String>) v));
        else throw new IllegalArgumentException("farm_observation_value_type");
    }

    /**
     * A staged removal returns the fallback even when the key is on disk. For example, remove("a")
     * followed by getString("a", "x") gives "x".
     */
    private Object value(String key, Object fallback) {
        if (changes.containsKey(key)) return changes.get(key) == null ? fallback : changes.get(key);
        if (clear) return fallback;
        Object base = backing.getAll().get(key);
        return base == null ? fallback : base;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> out = new HashMap<>();
        if (!clear) out.putAll(backing.getAll());
        for (Map.Entry<String, Object> it : changes.entrySet()) {
            if (it.getValue() == null) out.remove(it.getKey());
            else out.put(it.getKey(), it.getValue());
        }
        return out;
    }

    @Override
    public String getString(String key, String d) {
        return (String) value(key, d);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> d) {
        Set<String> v = (Set<String>) value(key, d);
        // Copied so that callers cannot change the staged set.
        return v == null ? null : new HashSet<>(v);
    }

    @Override
    public int getInt(String key, int d) {
        return (Integer) value(key, d);
    }

    @Override
    public long getLong(String key, long d) {
        return (Long) value(key, d);
    }

    @Override
    public float getFloat(String key, float d) {
        return (Float) value(key, d);
    }

    @Override
    public boolean getBoolean(String key, boolean d) {
        return (Boolean) value(key, d);
    }

    @Override
    public boolean contains(String key) {
        return changes.containsKey(key)
                ? changes.get(key) != null
                : !clear && backing.contains(key);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        // Staged edits do not reach disk before commit, so there are no changes to report to a
        // listener.
        throw new UnsupportedOperationException("observation_stage_listener");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
    }

    @Override
    public Editor edit() {
        return new Editor() {
            // Buffer for this editor only; it is merged into the stage on apply or commit.
            private final Map<String, Object> edits = new HashMap<>();
            private boolean erase;

            @Override
            public Editor putString(String k, String v) {
                edits.put(k, v);
                return this;
            }

            @Override
            public Editor putStringSet(String k, Set<String> v) {
                edits.put(k, v == null ? null : new HashSet<>(v));
                return this;
            }

            @Override
            public Editor putInt(String k, int v) {
                edits.put(k, v);
                return this;
            }

            @Override
            public Editor putLong(String k, long v) {
                edits.put(k, v);
                return this;
            }

            @Override
            public Editor putFloat(String k, float v) {
                edits.put(k, v);
                return this;
            }

            @Override
            public Editor putBoolean(String k, boolean v) {
                edits.put(k, v);
                return this;
            }

            @Override
            public Editor remove(String k) {
                edits.put(k, null);
                return this;
            }

            // Drops this editor's earlier edits. Puts made after clear() in the same editor still
            // apply.
            @Override
            public Editor clear() {
                erase = true;
                edits.clear();
                return this;
            }

            @Override
            public void apply() {
                // The clear takes effect before this editor's puts are merged, so those puts
                // survive it.
                if (erase) {
                    clear = true;
                    changes.clear();
                }
                changes.putAll(edits);
            }

            @Override
            public boolean commit() {
                // Only merges into the stage, so it always returns true; nothing reaches disk
                // before commitWithReceipt.
                apply();
                return true;
            }
        };
    }

    @Override
    public void close() {
        // Removes the stage only if it is this instance, so closing a stale instance cannot
        // uninstall a different active stage.
        if (ACTIVE.get() == this) ACTIVE.remove();
    }
}
