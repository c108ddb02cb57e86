/*
 * Records card-drop observations so each lands whole or not at all. record first writes the
 * observation (an id, the app, its previous and new drop counts and the time) to the account's
 * journal file, then applies it: the catalog count, the status counters and the history event go
 * to the account's farm file as one staged FarmObservationEdits commit, and the lifetime cards to
 * the account's lifetime file as another, each together with the observation id as a receipt.
 * Only then is the journal entry removed. An entry left behind by a failure (for example an account
 * change, which cancels the staged commit) is applied again by beforeMutation, which
 * FarmAccountPreferences calls before every farm mutation; the receipts keep a file from counting
 * the same observation twice. Errors carry "farm_observation_" codes.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.account.FarmObservationEdits;
import com.talnotia.skazkanexus.steam.AccountContext;

import java.io.IOException;
import java.util.UUID;

public final class FarmDropObservationJournal {
    private static final String BASE = "farm-drop-journal-v1";
    private static final String PENDING = "pending";
    private static final String RECEIPT = "drop_observation_receipt";

    private FarmDropObservationJournal() {}

    /**
     * Records that a drop check found remaining drops for appId at the given time, and returns
     * the cards it counted: the fall from the catalog's previous count, 0 when that was unknown.
     * Reaching 0 completes the game.
     */
    public static int record(Context c, String owner, int appId, int remaining, long at)
            throws IOException {
        Context app = c.getApplicationContext();
        try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.operation(app, owner)) {
            String resolved = FarmAccountPreferences.owner(app, owner);
            if (resolved.isEmpty()) throw new IOException("farm_observation_account_changed");
            synchronized (FarmAccountPreferences.mutationLock(app, resolved)) {
                int previous = new FarmCatalogStore(app, resolved).dropsRemaining(appId);
                String entry = UUID.randomUUID() + "," + appId + "," + previous + "," + remaining
                        + "," + at;
                if (!journal(app, resolved).edit().putString(PENDING, entry).commit()) {
                    throw new IOException("farm_observation_account_changed");
                }
                return apply(app, resolved, entry);
            }
        }
    }

    /** Settles an observation left pending for the owner; an empty owner has none. */
    public static void beforeMutation(Context c, String owner) {
        if (owner == null || owner.isEmpty()) return;
        Context app = c.getApplicationContext();
        synchronized (FarmAccountPreferences.mutationLock(app, owner)) {
            String pending = journal(app, owner).getString(PENDING, "");
            if (pending.isEmpty()) return;
            try {
                apply(app, owner, pending);
            } catch (IOException | RuntimeException retryLater) {
                // Stays pending until the owner is current again.
            }
        }
    }

    private static SharedPreferences journal(Context c, String owner) {
        return FarmAccountPreferences.open(c, BASE, owner);
    }

    /** Applies the entry's edits not yet committed and returns the cards it counts, 0 for a malformed one. */
    private static int apply(Context c, String owner, String entry) throws IOException {
        String[] fields = entry.split(",");
        int appId;
        int previous;
        int remaining;
        long at;
        try {
            appId = Integer.parseInt(fields[1]);
            previous = Integer.parseInt(fields[2]);
            remaining = Integer.parseInt(fields[3]);
            at = Long.parseLong(fields[4]);
        } catch (RuntimeException malformed) {
            // Nothing can be applied from it, so it is dropped.
            journal(c, owner).edit().remove(PENDING).commit();
            return 0;
        }
        String id = fields[0];
        int cards = previous > remaining && remaining >= 0 ? previous - remaining : 0;
        boolean completed = remaining == 0 && previous != 0;
        try (FarmObservationEdits stage = FarmObservationEdits.begin(c, file(FarmQueueStore.BASE, owner))) {
            if (!id.equals(FarmAccountPreferences.open(c, FarmQueueStore.BASE, owner).getString(RECEIPT, ""))) {
                new FarmCatalogStore(c, owner).setDropsRemaining(appId, remaining);
                FarmStatusStore status = new FarmStatusStore(c, owner);
                if (cards > 0) status.recordDrop(appId, cards, at);
                if (completed) status.recordCompleted(appId);
                if (cards > 0 || completed) new FarmHistoryStore(c, owner).append(at, appId, cards, remaining);
                commit(c, owner, stage, id);
            }
        }
        try (FarmObservationEdits stage = FarmObservationEdits.begin(c, file(FarmLifetimeStatsStore.BASE, owner))) {
            if (!id.equals(FarmAccountPreferences.open(c, FarmLifetimeStatsStore.BASE, owner).getString(RECEIPT, ""))) {
                new FarmLifetimeStatsStore(c, 0L, 0L, owner).addDrops(cards, completed ? 1L : 0L);
                commit(c, owner, stage, id);
            }
        }
        journal(c, owner).edit().remove(PENDING).commit();
        return cards;
    }

    private static void commit(Context c, String owner, FarmObservationEdits stage, String id)
            throws IOException {
        if (!stage.commitWithReceipt(RECEIPT, id, () -> owner.equals(AccountContext.id(c)))) {
            throw new IOException("farm_observation_commit_failed");
        }
    }

    private static String file(String base, String owner) {
        return base + "-account-v2-" + owner;
    }
}
