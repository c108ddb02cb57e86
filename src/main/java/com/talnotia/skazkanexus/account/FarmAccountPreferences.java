/*
 * Hands out per-account SharedPreferences and tracks which account the current thread works for.
 * Thread-local render and operation scopes pin an owner id, and owner() resolves it. open() turns
 * that id into a file named after the base and the owner, routes it through FarmObservationEdits
 * so edits staged on this thread are visible, then wraps it in Guarded. Guarded lets reads through
 * but writes only while the pinned owner is still the live AccountContext id. On the first open
 * for an owner, values from the base file are copied once if that file records the same owner.
 */
package com.talnotia.skazkanexus.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.farm.FarmDropObservationJournal;
import com.talnotia.skazkanexus.steam.AccountContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class FarmAccountPreferences {
    private static final ThreadLocal<String> RENDER_OWNER = new ThreadLocal<>();
    /**
     * Takes precedence over RENDER_OWNER in owner(). It may hold "" when no account id was
     * available, which makes owner() return "" instead of falling through to the other sources.
     */
    private static final ThreadLocal<String> OPERATION_OWNER = new ThreadLocal<>();
    // Striped locks, chosen by the hash of the current owner.
    private static final Object[] MUTATIONS = new Object[64];
    /**
     * Returned by open() when no owner resolves. With no delegate and an empty owner, every read
     * gives the caller's default and every write is dropped.
     */
    private static final SharedPreferences EMPTY = new Guarded(null, "", null);

    static {
        for (int i = 0; i < MUTATIONS.length; i++) MUTATIONS[i] = new Object();
    }

    private FarmAccountPreferences() {}

    /**
     * Masking the sign bit keeps the index non-negative before the modulo. An unresolved owner is
     * "", whose hash is 0, so all such callers share stripe 0.
     */
    public static Object mutationLock(Context c, String owner) {
        return MUTATIONS[(owner(c, owner).hashCode() & 0x7fffffff) % MUTATIONS.length];
    }

    /**
     * A nested scope keeps the outer owner, so the first id pinned on this thread stays until the
     * outermost Scope closes.
     */
    public static Scope renderScope(Context c) {
        String old = RENDER_OWNER.get();
        RENDER_OWNER.set(old == null ? AccountContext.id(c) : old);
        return new Scope(RENDER_OWNER, old);
    }

    public static Scope operation(Context c, String owner) {
        return operation(c, owner, true);
    }

    public static Scope metadataOperation(Context c, String owner) {
        return operation(c, owner, false);
    }

    /**
     * Only the outermost scope journals, and only when the requested owner is null or equals the
     * resolved id. Metadata operations pass drops = false and never touch the journal.
     */
    private static Scope operation(Context c, String owner, boolean drops) {
        String old = OPERATION_OWNER.get();
        String next = old == null ? AccountContext.id(c) : old;
        if (drops && old == null && (owner == null || owner.equals(next)))
            FarmDropObservationJournal.beforeMutation(c, next);
        // Stores "" rather than null so that nested calls still see an active scope and do not
        // journal again.
        OPERATION_OWNER.set(next == null ? "" : next);
        return new Scope(OPERATION_OWNER, old);
    }

    /**
     * The lookup order is operation owner, then render owner, then the live id. The result must be
     * exactly 17 digits. For a resolved id X, a fallback of null or X returns X, and any other
     * fallback returns "".
     */
    public static String owner(Context c, String fallback) {
        String owner = OPERATION_OWNER.get();
        if (owner == null) owner = RENDER_OWNER.get();
        if (owner == null) owner = AccountContext.id(c);
        if (owner == null || !owner.matches("\\d{17}")) return "";
        return fallback == null || fallback.equals(owner) ? owner : "";
    }

    public static SharedPreferences open(Context c, String base, String fallback) {
        String owner = owner(c, fallback);
        if (owner.isEmpty()) return EMPTY;
        String file = base + "-account-v2-" + owner;
        // If this thread is staging exactly this file, reads and writes go to that stage instead
        // of the real file.
        SharedPreferences raw = FarmObservationEdits.wrap(
                file, c.getSharedPreferences(file, Context.MODE_PRIVATE));
        SharedPreferences p = new Guarded(c, owner, raw);
        if (p.contains("account_owner")) return p;
        // Checked again under the class lock, which commitWithReceipt also takes, so a migration
        // never interleaves with a staged commit or with another migration.
        synchronized (FarmAccountPreferences.class) {
            if (p.contains("account_owner")) return p;
            // Copy values from the shared file once, if it belonged to this owner.
            SharedPreferences legacy = c.getSharedPreferences(base, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            // Only String, Integer, Long and Boolean entries are copied, and only when the base
            // file names this same owner.
            if (owner.equals(legacy.getString("account_owner", ""))) {
                for (Map.Entry<String, ?> it : legacy.getAll().entrySet()) {
                    Object v = it.getValue();
                    String k = it.getKey();
                    if (v instanceof String) e.putString(k, (String) v);
                    else if (v instanceof Integer) e.putInt(k, (Integer) v);
                    else if (v instanceof Long) e.putLong(k, (Long) v);
                    else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
                }
            }
            // The marker commit goes through Guarded, so it writes nothing if the account changed
            // after owner() resolved. The migration then runs again on the next open.
            e.putString("account_owner", owner).commit();
            return p;
        }
    }

    public static SharedPreferences guard(Context c, String owner, SharedPreferences p) {
        return new Guarded(c, owner, p);
    }

    /**
     * Restores the thread-local to its value at creation. Use it with try-with-resources so that
     * nested scopes unwind in order.
     */
    public static final class Scope implements AutoCloseable {
        private final ThreadLocal<String> local;
        private final String previous;

        private Scope(ThreadLocal<String> l, String p) {
            local = l;
            previous = p;
        }

        @Override
        public void close() {
            if (previous == null) local.remove();
            else local.set(previous);
        }
    }

    private static final class Guarded implements SharedPreferences {
        private final Context context;
        private final String owner;
        private final SharedPreferences delegate;

        Guarded(Context c, String owner, SharedPreferences p) {
            context = c;
            this.owner = owner;
            delegate = p;
        }

        /**
         * Checked at commit or apply time, not at edit(), so an account switch between staging and
         * committing cancels the write.
         */
        private boolean writable() {
            return delegate != null && !owner.isEmpty() && owner.equals(AccountContext.id(context));
        }

        @Override
        public Map<String, ?> getAll() {
            return delegate == null ? Collections.emptyMap() : delegate.getAll();
        }

        @Override
        public String getString(String key, String d) {
            return delegate == null ? d : delegate.getString(key, d);
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> d) {
            return delegate == null ? d : delegate.getStringSet(key, d);
        }

        @Override
        public int getInt(String key, int d) {
            return delegate == null ? d : delegate.getInt(key, d);
        }

        @Override
        public long getLong(String key, long d) {
            return delegate == null ? d : delegate.getLong(key, d);
        }

        @Override
        public float getFloat(String key, float d) {
            return delegate == null ? d : delegate.getFloat(key, d);
        }

        @Override
        public boolean getBoolean(String key, boolean d) {
            return delegate == null ? d : delegate.getBoolean(key, d);
        }

        @Override
        public boolean contains(String key) {
            return delegate != null && delegate.contains(key);
        }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
            if (delegate != null) delegate.registerOnSharedPreferenceChangeListener(l);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
            if (delegate != null) delegate.unregisterOnSharedPreferenceChangeListener(l);
        }

        @Override
        public Editor edit() {
            return new Editor() {
                // Null when there is no delegate. This is never dereferenced, because writable()
                // is then false and commit and apply check it first.
                private final Editor edit = delegate == null ? null : delegate.edit();

                @Override
                public Editor putString(String k, String v) {
                    if (edit != null) edit.putString(k, v);
                    return this;
                }

                @Override
                public Editor putStringSet(String k, Set<String> v) {
                    if (edit != null) edit.putStringSet(k, v);
                    return this;
                }

                @Override
                public Editor putInt(String k, int v) {
                    if (edit != null) edit.putInt(k, v);
                    return this;
                }

                @Override
                public Editor putLong(String k, long v) {
                    if (edit != null) edit.putLong(k, v);
                    return this;
                }

                @Override
                public Editor putFloat(String k, float v) {
                    if (edit != null) edit.putFloat(k, v);
                    return this;
                }

                @Override
                public Editor putBoolean(String k, boolean v) {
                    if (edit != null) edit.putBoolean(k, v);
                    return this;
                }

                @Override
                public Editor remove(String k) {
                    if (edit != null) edit.remove(k);
                    return this;
                }

                @Override
                public Editor clear() {
                    if (edit != null) edit.clear();
                    return this;
                }

                @Override
                public boolean commit() {
                    return writable() && edit.commit();
                }

                @Override
                public void apply() {
                    if (writable()) edit.apply();
                }
            };
        }
    }
}
