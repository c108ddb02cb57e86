/*
 * Keeps the last shared farm statistics the stats service returned for each account, in the
 * account's own preferences file, with every field the panel paints. Nothing stored, or another
 * account's file, loads as an empty snapshot that was not received.
 */
package com.talnotia.skazkanexus.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.account.FarmAccountPreferences;

public final class SharedFarmStatsStore {
    /**
     * Base preference name; together with the owner it picks the file, so load and save must open
     * the same pair to see each other's keys.
     */
    private static final String BASE = "shared-farm-stats-v1";

    private final Context context;

    public SharedFarmStatsStore(Context context) {
        // The application context outlives any screen, so the store does not keep the Activity or
        // Service that created it alive.
        this.context = context.getApplicationContext();
    }

    public SharedFarmStatsClient.Snapshot load(String owner) {
        SharedPreferences p = FarmAccountPreferences.open(context, BASE, owner);
        // Each key falls back to zero, false or "" when it is absent, so an owner with nothing
        // stored reads back as an all-zero snapshot.
        SharedFarmStatsClient.Snapshot value = new SharedFarmStatsClient.Snapshot(
                p.getInt("observed_drops", 0), p.getInt("completed_games", 0),
                p.getBoolean("cards_source", false), p.getBoolean("nexus_source", false),
                p.getString("updated_at", ""), p.getLong("processed_games", 0L),
                p.getLong("farming_ms", 0L), p.getLong("retries", 0L), p.getLong("errors", 0L));
        // A snapshot that was never saved reads received as false, which tells a stored zero apart
        // from no data.
        value.received = p.getBoolean("received", false);
        value.steamIdentityVerified = p.getBoolean("steam_identity_verified", false);
        // Scope and quality fall back to the values the constructor gave the snapshot, not to "".
        value.scope = p.getString("scope", value.scope);
        value.quality = p.getString("quality", value.quality);
        value.uniqueCardAssetsObserved = p.getLong("unique_card_assets_observed", 0L);
        return value;
    }

    /**
     * Writes every field that load reads, under the same keys; a key renamed in only one method
     * silently loads its default.
     */
    public void save(String owner, SharedFarmStatsClient.Snapshot value) {
        // commit writes the file before it returns, so this call blocks the caller's thread.
        FarmAccountPreferences.open(context, BASE, owner).edit()
                .putInt("observed_drops", value.observedDrops)
                .putInt("completed_games", value.completedGames)
                .putBoolean("cards_source", value.cardsSource)
                .putBoolean("nexus_source", value.nexusSource)
                .putString("updated_at", value.updatedAt)
                .putLong("processed_games", value.processedGames)
                .putLong("farming_ms", value.farmingMs)
                .putLong("retries", value.retries)
                .putLong("errors", value.errors)
                .putBoolean("received", value.received)
                .putBoolean("steam_identity_verified", value.steamIdentityVerified)
                .putString("scope", value.scope)
                .putString("quality", value.quality)
                .putLong("unique_card_assets_observed", value.uniqueCardAssetsObserved)
                .commit();
    }
}
