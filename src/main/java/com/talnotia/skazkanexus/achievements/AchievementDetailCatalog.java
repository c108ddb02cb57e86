/*
 * Builds the achievement list one owner sees for one app: it reads the stored items and that
 * owner's goal flags, counts unlocked items, and keeps those passing the filter and goal toggle in
 * stored order. If the owner is blank or differs from either the store's owner or the account
 * context, it uses no data and sets mismatch. Each Entry carries a key that stays stable for its
 * position and a signature that changes with any shown field.
 */
package com.talnotia.skazkanexus.achievements;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talnotia.skazkanexus.steam.AccountContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Builds the filtered achievement list of one owner's app, in stored order. */
public final class AchievementDetailCatalog {
    private AchievementDetailCatalog() {
    }

    @NonNull
    public static Result prepare(@NonNull Context context,
                                 @NonNull String owner,
                                 int appId,
                                 int filter,
                                 boolean goalsOnly) throws InterruptedException {
        Context app = context.getApplicationContext();
        AchievementStore store = new AchievementStore(app);
        // On mismatch no stored items or goals are read, so the result has zero counts and an
        // empty source.
        boolean mismatch = owner.isBlank() || !owner.equals(store.ownerSteamId())
                || !owner.equals(AccountContext.id(app));
        List<AchievementItem> items = mismatch ? Collections.emptyList() : store.items(owner, appId);
        Map<String, ?> goalMap = mismatch ? Collections.emptyMap()
                : app.getSharedPreferences("achievement-goals", Context.MODE_PRIVATE).getAll();
        ArrayList<Entry> visible = new ArrayList<>();
        int unlockedCount = 0;
        int index = 0;
        for (AchievementItem item : items) {
            // Checked per item so a cancelled background task stops promptly.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (item.unlocked) unlockedCount++;
            // Goals are stored as booleans under owner:appId:apiName; a missing or non-boolean
            // value counts as not a goal.
            boolean goal = Boolean.TRUE.equals(
                    goalMap.get(owner + ":" + appId + ":" + item.apiName));
            Entry entry = new Entry(item, goal, index++);
            // filter 1 keeps unlocked items and 2 keeps locked ones, any other value keeps all;
            // goalsOnly further keeps only goals.
            if ((!goalsOnly || goal)
                    && (filter != 1 || item.unlocked)
                    && (filter != 2 || !item.unlocked)) visible.add(entry);
        }
        // total and unlocked count every item, not just the visible ones.
        return new Result(owner, appId, filter, goalsOnly, mismatch, items.size(), unlockedCount,
                mismatch ? 0L : store.syncedAt(owner, appId),
                mismatch ? "" : store.source(owner, appId), visible);
    }

    public static final class Result {
        public final String owner;
        public final int appId;
        public final int filter;
        public final boolean goalsOnly;
        public final boolean mismatch;
        public final int total;
        public final int unlocked;
        public final long syncedAt;
        public final String source;
        @NonNull
        public final List<Entry> visible;

        Result(String owner, int appId, int filter, boolean goalsOnly, boolean mismatch,
               int total, int unlocked, long syncedAt, String source,
               @NonNull List<Entry> visible) {
            this.owner = owner;
            this.appId = appId;
            this.filter = filter;
            this.goalsOnly = goalsOnly;
            this.mismatch = mismatch;
            this.total = total;
            this.unlocked = unlocked;
            this.syncedAt = syncedAt;
            this.source = source;
            this.visible = List.copyOf(visible);
        }
    }

    public static final class Entry {
        @NonNull
        public final AchievementItem item;
        public final boolean goal;
        @NonNull public final String key;
        @NonNull public final String signature;

        Entry(@NonNull AchievementItem item, boolean goal, int index) {
            this.item = item;
            this.goal = goal;
            // Prefixing the stored index keeps keys distinct even when two items share an apiName.
            key = index + ":" + item.apiName;
            // Joins every displayed field plus the goal flag, so equal signatures mean an entry
            // needs no redraw.
            signature = item.name + "\n" + item.description + "\n" + item.unlocked + ":"
                    + item.unlockTimeEpochSeconds + ":" + item.iconUrl + ":" + item.iconGrayUrl
                    + ":" + item.hidden + ":" + goal;
        }
    }
}
