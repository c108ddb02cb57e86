/*
 * Holds one price observation for an app, with amounts in cents, and converts between cent
 * integers and decimal text. The constructors normalise input: nulls become empty text or
 * "unknown", negatives are clamped to zero, and the discount is limited to 0–100.
 */
package com.talnotia.skazkanexus.prices;

import java.math.BigDecimal;
import java.util.Locale;

public final class PriceSnapshot {
    public final String country, status; public final int appId, initial, finalPrice, discountPercent; public final long observedAt; public final String currency;

    // Amounts are kept in cents; parsing goes through BigDecimal to avoid
    // binary floating-point rounding.
    public static String formatAmount(int cents, String currency, Locale locale) {
        // For example, 1999 cents with EUR gives "EUR 19.99". A null currency leaves a leading
        // space, which trim removes, so the result is "19.99".
        return String.format(locale, "%s %.2f", currency == null ? "" : currency, cents / 100d).trim();
    }
    public static int parseAmount(String value) {
        // For example, " 12,5 " gives 1250. "1.234" throws ArithmeticException because
        // intValueExact rejects a fractional cent, as it also rejects values beyond int range.
        int cents = new BigDecimal(value.trim().replace(',', '.')).movePointRight(2).intValueExact();
        if (cents < 0) throw new IllegalArgumentException("price_amount");
        return cents;
    }

    public PriceSnapshot(int app, long time, String currency, int initial, int finalPrice, int discount) {
        // The status is "unknown" when finalPrice is zero and "priced" otherwise, and the country
        // is left empty.
        this(app, time, currency, initial, finalPrice, discount, "", finalPrice == 0 ? "unknown" : "priced");
    }

    public PriceSnapshot(int app, long time, String currency, int initial, int finalPrice, int discount, String country, String status) {
        this.country = country == null ? "" : country.trim().toUpperCase(Locale.ROOT);
        this.status = status == null ? "unknown" : status;
        this.appId = Math.max(0, app); this.observedAt = Math.max(0, time);
        this.currency = currency == null ? "" : currency;
        this.initial = Math.max(0, initial); this.finalPrice = Math.max(0, finalPrice);
        // For example, a discount of 150 is stored as 100 and -5 as 0.
        this.discountPercent = Math.max(0, Math.min(100, discount));
    }
}
