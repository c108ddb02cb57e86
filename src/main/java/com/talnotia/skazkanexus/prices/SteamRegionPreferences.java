/*
 * Persists the user's storefront country and currency in one private preferences file, both
 * trimmed and upper-cased, with an empty string meaning no explicit choice. resolvedCountry fills
 * a missing country from the device locale. setSelection validates input before storing it and
 * mirrors a chosen country to the account cloud store.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;

import com.talnotia.skazkanexus.account.AccountCloudStore;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores explicit Steam storefront and currency choices. */
public final class SteamRegionPreferences {
    private SteamRegionPreferences() {
    }

    public static String country(Context context) {
        final String value = context.getSharedPreferences("steam-region-v1",
                Context.MODE_PRIVATE).getString("country", "");
        return value == null ? "" : value.trim().toUpperCase();
    }

    /** Returns the explicit choice, else the device locale's country, else US. */
    public static String resolvedCountry(Context context) {
        final String explicit = country(context);
        if (!explicit.isBlank()) return explicit;
        final String device = Locale.getDefault().getCountry();
        // Example: with no saved country and a locale country of DE, the result is DE; a locale
        // without a two-letter country gives US.
        return device != null && device.matches("[A-Z]{2}") ? device : "US";
    }

    public static String currency(Context context) {
        final String value = context.getSharedPreferences(
                "steam-region-v1",
                Context.MODE_PRIVATE
        ).getString("currency", "");
        return value == null ? "" : value.trim().toUpperCase();
    }

    public static boolean setCountry(Context context, String storefront) {
        // Clears any saved currency, since the currency argument is empty.
        return setSelection(context, storefront, "");
    }

    public static boolean setSelection(Context context, String storefront, String currency) {
        final String code = storefront == null ? "" : storefront.trim().toUpperCase(Locale.ROOT);
        final String currencyCode = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
        // Empty values pass and clear the setting; for example " de " and "usd" become DE and USD,
        // while "DEU" is rejected and nothing is written.
        if ((!code.isEmpty() && !code.matches("[A-Z]{2}"))
                || (!currencyCode.isEmpty() && !currencyCode.matches("[A-Z]{3}"))) {
            return false;
        }
        context.getSharedPreferences("steam-region-v1",
                Context.MODE_PRIVATE)
                .edit()
                .putString("country", code)
                .putString("currency", currencyCode)
                .apply();
        // Only a real country reaches the cloud store; clearing the country is saved locally only.
        if (code.matches("[A-Z]{2}")) {
            try {
                new AccountCloudStore(context).preferences(new JSONObject().put("country", code));
            } catch (JSONException ignored) {
            }
        }
        return true;
    }
}
