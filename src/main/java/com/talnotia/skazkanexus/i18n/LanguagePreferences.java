/*
 * Stores the app language as "ru" or "en" in private shared preferences, takes a default from the
 * device locale when nothing valid is saved, and builds Contexts whose resources use that
 * language. setLanguage writes the choice locally first and then passes it to AccountCloudStore
 * preferences.
 */
package com.talnotia.skazkanexus.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.talnotia.skazkanexus.account.AccountCloudStore;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Language switch limited to English and Russian. */
public final class LanguagePreferences {
    private static final String PREFS = "language-v1";
    private static final String LANGUAGE = "language";

    private LanguagePreferences() {}

    public static String language(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LANGUAGE, "");
        // Any other saved value, including empty, is ignored in favour of the device default: a
        // Russian device locale gives "ru" and every other locale gives "en".
        if ("ru".equals(saved) || "en".equals(saved)) {
            return saved;
        }
        return "ru".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "ru" : "en";
    }

    public static Locale locale(Context context) {
        return Locale.forLanguageTag(language(context));
    }

    public static void setLanguage(Context context, String language) {
        if (!"ru".equals(language) && !"en".equals(language)) {
            throw new IllegalArgumentException("language");
        }
        // commit writes synchronously, so a language read right after this call sees the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE, language)
            .commit();
        // Stored locally before the account preferences are updated.
        try {
            new AccountCloudStore(context).preferences(new JSONObject().put("language", language));
        } catch (JSONException ignored) {
            // The language has already been stored for this installation.
        }
    }

    public static Context wrap(Context context) {
        return wrap(context, language(context));
    }

    public static Context wrap(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        // Copies the current configuration so only the locale changes; the single-entry LocaleList
        // keeps resource lookup to that one language.
        Configuration configuration = new Configuration(
            context.getResources().getConfiguration()
        );
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }
}
