/*
 * Turns one PriceData record into a multi-line, localized text that explains a price. The text
 * gives freshness and age, where the price came from, when it was observed, how old the last
 * direct observation is, and optionally that a direct check is due.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;

import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;

import java.text.DateFormat;
import java.util.Date;

public final class PriceEvidenceText {
    private PriceEvidenceText() {}

    /**
     * Null data gives only the unknown string. A failed refresh replaces the record's own
     * freshness with the error label.
     */
    public static String format(Context context, PriceHistoryClient.PriceData data, boolean failed) {
        if (data == null) {
            return context.getString(R.string.store_detail_unknown);
        }
        String freshness = failed ? "error" : data.currentFreshness();
        int freshnessText =
                switch (freshness) {
                    case "fresh" -> R.string.store_detail_freshness_fresh;
                    case "stale" -> R.string.store_detail_freshness_stale;
                    case "pending" -> R.string.prices_freshness_pending;
                    case "error" -> R.string.prices_freshness_error;
                    default -> R.string.store_detail_unknown;
                };
        // Provenance codes other than the two listed are shown as unconfirmed.
        int source =
                switch (data.provenance) {
                    case "direct_steam_observation" -> R.string.price_source_direct;
                    case "catalog_unchanged" -> R.string.price_source_catalog;
                    default -> R.string.price_source_unconfirmed;
                };
        String observedAt =
                data.evidenceAt <= 0
                        ? context.getString(R.string.store_detail_unknown)
                        : DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT,
                                        DateFormat.SHORT,
                                        LanguagePreferences.locale(context))
                                .format(new Date(data.evidenceAt));
        // Lines, in order: freshness · age, source, evidence time, direct-observation age, plus an
        // optional due notice.
        return context.getString(freshnessText)
                + " · "
                + age(context, data.currentAgeMs())
                + '\n'
                + context.getString(source)
                + '\n'
                + context.getString(R.string.price_evidence_at, observedAt)
                + '\n'
                + context.getString(
                        R.string.price_direct_age,
                        age(context, data.currentDirectAgeMs()))
                + (data.directAuditDue ? '\n' + context.getString(R.string.price_direct_due) : "");
    }

    /**
     * A negative age means unknown. Values are floored to whole units: 90 min shows 1 hour, 2879
     * min shows 47 hours, and 3000 min shows 2 days.
     */
    private static String age(Context context, long milliseconds) {
        if (milliseconds < 0) {
            return context.getString(R.string.store_detail_unknown);
        }
        long minutes = Math.max(0, milliseconds / 60_000);
        if (minutes < 60) {
            return context.getString(R.string.store_time_minutes, minutes);
        }
        // Hours are used up to 48 hours, so ages from one to two days still read in hours.
        if (minutes < 48 * 60) {
            return context.getString(R.string.store_time_hours, minutes / 60);
        }
        return context.getString(R.string.store_time_days, minutes / (24 * 60));
    }
}
