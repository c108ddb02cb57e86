/*
 * Keeps the progress of one account's badge-page discovery in the account's farm file: whether a
 * scan runs now, whether a retry is pending (with its time, the page reached and the ids found so
 * far) and the last error, "" when none.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public final class DiscoveryStateStore {
    private static final String RUNNING = "discovery_running";
    private static final String ACTIVE = "discovery_active";
    private static final String NEXT_PAGE = "discovery_next_page";
    private static final String FOUND = "discovery_found";
    private static final String NEXT_ATTEMPT_AT = "discovery_next_attempt_at";
    private static final String LAST_ERROR = "discovery_last_error";

    private final FarmAccountFile file;

    public DiscoveryStateStore(Context context, String owner) {
        file = new FarmAccountFile(context, FarmQueueStore.BASE, owner);
    }

    public boolean running() {
        return file.prefs().getBoolean(RUNNING, false);
    }

    /** A retry is pending. */
    public boolean active() {
        return file.prefs().getBoolean(ACTIVE, false);
    }

    public int nextPage() {
        return Math.max(1, file.prefs().getInt(NEXT_PAGE, 1));
    }

    public List<Integer> foundIds() {
        return FarmQueueStore.ids(file.prefs().getString(FOUND, ""));
    }

    public long nextAttemptAt() {
        return file.prefs().getLong(NEXT_ATTEMPT_AT, 0L);
    }

    public String lastError() {
        return file.prefs().getString(LAST_ERROR, "");
    }

    /** Starts a scan; a pending retry keeps its page and found ids until the scan reports its first page. */
    public void begin() {
        SharedPreferences.Editor edit = file.prefs().edit().putBoolean(RUNNING, true).putString(LAST_ERROR, "");
        if (!active()) edit.putInt(NEXT_PAGE, 1).putString(FOUND, "");
        edit.commit();
    }

    public void progress(int nextPage, List<Integer> found) {
        file.prefs().edit().putInt(NEXT_PAGE, nextPage).putString(FOUND, FarmQueueStore.csv(found)).commit();
    }

    /** The scan stopped on an error and resumes at the stored page at the given time. */
    public void retry(long at, String error) {
        file.prefs().edit().putBoolean(RUNNING, false).putBoolean(ACTIVE, true)
                .putLong(NEXT_ATTEMPT_AT, at).putString(LAST_ERROR, error == null ? "" : error).commit();
    }

    /** The scan reached its end; the next one starts from page 1 at the given time. */
    public void finish(long nextAttemptAt) {
        file.prefs().edit().putBoolean(RUNNING, false).putBoolean(ACTIVE, false).putInt(NEXT_PAGE, 1)
                .putString(FOUND, "").putString(LAST_ERROR, "").putLong(NEXT_ATTEMPT_AT, nextAttemptAt)
                .commit();
    }
}
