/*
 * Persists one owner's offers in private SharedPreferences as flat keys t.N.id, t.N.partner and
 * t.N.direction, plus count, owner and sync time. Every replace wipes all keys first, so the store
 * only ever holds the latest owner's list.
 */
package com.talnotia.skazkanexus.trades;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the trade offer ids, partners and directions of a single owner.
 * Reads for any other owner return nothing.
 */
public final class TradeStore {
	private static final int LIMIT = 500;
	private final SharedPreferences prefs;

	public TradeStore(Context context) {
		prefs = context.getSharedPreferences("trades-v1", Context.MODE_PRIVATE);
	}

	public synchronized void replace(String owner, List<TradeOfferItem> offers, long syncedAt) {
		// Clearing in the same editor also drops entries from an earlier, longer list, such as t.7
		// when only five offers are now stored.
		SharedPreferences.Editor editor = prefs.edit().clear();
		editor.putString("owner", owner == null ? "" : owner);
		int stored = 0;
		for (TradeOfferItem offer : offers == null ? List.<TradeOfferItem>of() : offers) {
			// Skipped null or blank ids don't use up an index, so stored entries stay contiguous
			// from t.0; offers past 500 are ignored.
			if (offer == null || offer.offerId.isBlank() || stored >= LIMIT) continue;
			String key = "t." + stored + ".";
			editor.putString(key + "id", offer.offerId)
				.putString(key + "partner", offer.partner)
				.putString(key + "direction", offer.direction);
			stored++;
		}
		editor.putInt("count", stored)
			.putLong("synced", Math.max(0, syncedAt))
			.apply();
	}

	public synchronized List<TradeOfferItem> items(String owner) {
		// owner() is never null and equals(null) is false, so a null owner always reads an empty
		// list.
		if (!owner().equals(owner)) return Collections.emptyList();
		// The stored count is clamped to 0..500 before it is used as a loop bound.
		int count = Math.max(0, Math.min(LIMIT, prefs.getInt("count", 0)));
		List<TradeOfferItem> result = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			String key = "t." + index + ".";
			result.add(new TradeOfferItem(
				prefs.getString(key + "id", ""),
				prefs.getString(key + "partner", ""),
				prefs.getString(key + "direction", "")
			));
		}
		return List.copyOf(result);
	}

	public long syncedAt(String owner) {
		return owner().equals(owner) ? Math.max(0, prefs.getLong("synced", 0)) : 0;
	}

	private String owner() {
		String value = prefs.getString("owner", "");
		return value == null ? "" : value;
	}
}
