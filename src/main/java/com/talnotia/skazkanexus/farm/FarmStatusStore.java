/*
 * Keeps the farming runtime and history counters of one account in the account's farm file: the
 * app ids being played (a CSV such as "10,20", "" when idle) and when that plan was applied, the
 * drop-check schedule, the last discovery and what it found, the queue's initial and obtained
 * drops, the drops observed and the games completed. Drops and completions are written by
 * FarmDropObservationJournal together with the catalog and the history, so they land as one edit.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class FarmStatusStore {
    private static final String ACTIVE_APPS = "status_active_apps";
    private static final String LAST_PLAN_AT = "status_last_plan_at";
    private static final String LAST_DROP_CHECK_AT = "status_last_drop_check_at";
    private static final String NEXT_DROP_CHECK_AT = "status_next_drop_check_at";
    private static final String LAST_DISCOVERY_AT = "status_last_discovery_at";
    private static final String LAST_DISCOVERED_COUNT = "status_last_discovered_count";
    private static final String QUEUE_INITIAL_DROPS = "status_queue_initial_drops";
    private static final String QUEUE_OBTAINED_DROPS = "status_queue_obtained_drops";
    private static final String LAST_DROP_AT = "status_last_drop_at";
    private static final String LAST_DROP_APP_ID = "status_last_drop_app_id";
    private static final String OBSERVED_DROPS = "status_observed_drops";
    private static final String COMPLETED_COUNT = "status_completed_count";
    private static final String LAST_COMPLETED_APP_ID = "status_last_completed_app_id";

    private final FarmAccountFile file;

    public FarmStatusStore(Context context, String owner) {
        file = new FarmAccountFile(context, FarmQueueStore.BASE, owner);
    }

    public String ownerSteamId() {
        return file.ownerSteamId();
    }

    public String activeApps() {
        return file.prefs().getString(ACTIVE_APPS, "");
    }

    public long lastPlanAt() {
        return file.prefs().getLong(LAST_PLAN_AT, 0L);
    }

    public long lastDropCheckAt() {
        return file.prefs().getLong(LAST_DROP_CHECK_AT, 0L);
    }

    public long nextDropCheckAt() {
        return file.prefs().getLong(NEXT_DROP_CHECK_AT, 0L);
    }

    public long lastDiscoveryAt() {
        return file.prefs().getLong(LAST_DISCOVERY_AT, 0L);
    }

    public int lastDiscoveredCount() {
        return file.prefs().getInt(LAST_DISCOVERED_COUNT, 0);
    }

    public int queueInitialDrops() {
        return file.prefs().getInt(QUEUE_INITIAL_DROPS, 0);
    }

    public int queueObtainedDrops() {
        return file.prefs().getInt(QUEUE_OBTAINED_DROPS, 0);
    }

    public long lastDropAt() {
        return file.prefs().getLong(LAST_DROP_AT, 0L);
    }

    public int lastDropAppId() {
        return file.prefs().getInt(LAST_DROP_APP_ID, 0);
    }

    public int observedDrops() {
        return file.prefs().getInt(OBSERVED_DROPS, 0);
    }

    public int completedCount() {
        return file.prefs().getInt(COMPLETED_COUNT, 0);
    }

    public int lastCompletedAppId() {
        return file.prefs().getInt(LAST_COMPLETED_APP_ID, 0);
    }

    /** Records the play set that was applied; an empty set records that nothing is played. */
    public void markPlan(int[] appIds, long at) {
        List<Integer> ids = new ArrayList<>();
        for (int appId : appIds) ids.add(appId);
        file.prefs().edit().putString(ACTIVE_APPS, FarmQueueStore.csv(ids)).putLong(LAST_PLAN_AT, at).commit();
    }

    public void markDropCheck(long at, long nextAt) {
        file.prefs().edit().putLong(LAST_DROP_CHECK_AT, at).putLong(NEXT_DROP_CHECK_AT, nextAt).commit();
    }

    public void markDiscovery(long at, int found) {
        file.prefs().edit().putLong(LAST_DISCOVERY_AT, at).putInt(LAST_DISCOVERED_COUNT, found).commit();
    }

    /** Starts the progress of a new queue at its initial drops. */
    public void startQueueProgress(int initialDrops) {
        file.prefs().edit().putInt(QUEUE_INITIAL_DROPS, Math.max(0, initialDrops))
                .putInt(QUEUE_OBTAINED_DROPS, 0).commit();
    }

    public void clearQueueProgress() {
        startQueueProgress(0);
    }

    /** Resets the drops observed and the games completed; the queue progress stays. */
    public void clearHistoryTotals() {
        file.prefs().edit().remove(OBSERVED_DROPS).remove(COMPLETED_COUNT).remove(LAST_COMPLETED_APP_ID)
                .commit();
    }

    void recordDrop(int appId, int cards, long at) {
        SharedPreferences p = file.prefs();
        p.edit().putInt(OBSERVED_DROPS, p.getInt(OBSERVED_DROPS, 0) + cards)
                .putInt(QUEUE_OBTAINED_DROPS, p.getInt(QUEUE_OBTAINED_DROPS, 0) + cards)
                .putLong(LAST_DROP_AT, at).putInt(LAST_DROP_APP_ID, appId).commit();
    }

    void recordCompleted(int appId) {
        SharedPreferences p = file.prefs();
        p.edit().putInt(COMPLETED_COUNT, p.getInt(COMPLETED_COUNT, 0) + 1)
                .putInt(LAST_COMPLETED_APP_ID, appId).commit();
    }
}
