/*
 * Maps between the enum's language entries and the text forms used elsewhere: "lc_cc" strings,
 * two-letter country codes and Locale objects. Every lookup method searches only the languages
 * array of the bundle that QkLanguageHelper.getLanguageBundle picks for the running app, and
 * returns the first hit in that array's order. serialize writes "lc_cc", and deserialize parses it
 * back through get, so a stored value only resolves again while its entry is in the current
 * bundle. The fallbacks in getFromLangAndCountry and deserialize decide which entry a partial
 * match resolves to.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public enum QkLanguage
{
    /**
     * Constructor arguments are display name, language code, country code. Country codes are
     * lowercase two-letter values, with "gb" rather than "uk", so convertQkCountry must run before
     * any country comparison.
     */
    ENGLAND("United Kingdom", "en", "gb"),
    BRAZIL("Brazil", "pt", "br"),
    USA("USA", "en", "us"),
    CANADA("Canada", "en", "ca"),
    AUSTRALIA("Australia", "en", "au"),
    PHILIPPINES("Philippines", "tl", "ph"),
    POLAND("Poland", "pl", "pl"),
    FINLAND("Finland", "fi", "fi"),
    INDIA("India", "en", "in"),
    JAPAN("Japan", "ja", "jp"),
    KOREA("Korea", "ko", "kr"),
    INDONESIA("Indonesia", "in", "id"),
    SOUTH_AFRICA("South Africa", "en", "za"),
    ARGENTINA("Argentina", "es", "ar"),
    THAILAND("Thailand", "th", "th"),
    VIETNAM("Vietnam", "vi", "vn"),
    TURKEY("Turkey", "tr", "tr"),
    SINGAPORE("Singapore", "en", "sg"),
    RUSSIA("Russia", "ru", "ru"),
    MEXICO("Mexico", "es", "mx"),
    ARABIC("Arabic", "ar", "il");

    private String countryCode;
    private String langCode;
    private String language;

    QkLanguage(String language, String langCode, String countryCode)
    {
        this.language = language;
        this.langCode = langCode;
        this.countryCode = countryCode;
    }

    /**
     * Rewrites the "uk" segment used in package names to "gb", which ENGLAND stores. Any other
     * value is returned unchanged. A null argument throws NullPointerException.
     */
    public static String convertQkCountry(@NotNull String country)
    {
        return country.equals("uk") ? "gb" : country;
    }

    @Nullable
    public static QkLanguage deserialize(@NotNull Context context, @Nullable String lang)
    {
        // With no stored value, builds "lc_cc" from the context's configured locale and lowercases
        // it, e.g. Locale en_US gives "en_us".
        if (lang == null)
        {
            Locale locale = context.getResources().getConfiguration().locale;
            lang = (locale.getLanguage() + '_' + locale.getCountry()).toLowerCase();
        }

        Log.d("QkLanguage", "deserialize:" + lang);
        // A two-character value is treated as a country code, not a language code, so "gb"
        // resolves through getFromCountry.
        if (lang.length() == 2)
            return getFromCountry(context, lang);
        else
        {
            // Otherwise the value must split into exactly two tokens. "en_us" gives ["en", "us"],
            // while "en", "en_" (trailing empty token dropped) or "en_us_x" return null.
            String[] tokens = lang.split("_");
            if (tokens.length == 2 && tokens[0] != null && tokens[1] != null)
            {
                Log.d("QkLanguage", "split:" + tokens[0] + ", " + tokens[1]);
                return get(context, tokens[0], tokens[1]);
            }
            else
                return null;
        }
    }

    /**
     * Parses the same way as deserialize, but a null input returns null instead of falling back to
     * the device locale.
     */
    @Contract("_, null -> null")
    @Nullable
    public static QkLanguage deserializeNullIfNull(@NotNull Context context, @Nullable String lang)
    {
        if (lang != null)
        {
            Log.d("QkLanguage", "deserialize:" + lang);
            if (lang.length() == 2)
                return getFromCountry(context, lang);
            else
            {
                String[] tokens = lang.split("_");
                if (tokens.length == 2 && tokens[0] != null && tokens[1] != null)
                {
                    Log.d("QkLanguage", "split:" + tokens[0] + ", " + tokens[1]);
                    return get(context, tokens[0], tokens[1]);
                }
                else
                    return null;
            }
        }

        return null;
    }

    /**
     * Two passes: collect every bundle entry whose langCode equals lc, return the first of those
     * whose countryCode equals cc, else the first language match, else null. Comparisons are
     * case-sensitive. With the ENGLAND bundle, ("en", "nz") has no country match and yields
     * ENGLAND, the first "en" entry.
     */
    @Nullable
    private static QkLanguage get(@NonNull Context context, @NonNull String lc, @NonNull String cc)
    {
        List<QkLanguage> matches = new ArrayList<>();

        QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(context).getLanguages();

        if (languages != null)
        {
            for (QkLanguage l : languages)
                if (l.langCode.equals(lc))
                    matches.add(l);

            for (QkLanguage l : matches)
                if (l.countryCode.equals(cc))
                    return l;

            return matches.size() > 0 ? matches.get(0) : null;
        }

        return null;
    }

    public static QkLanguage getFromCountry(Context context, String countryCode)
    {
        if (countryCode != null)
        {
            Log.d("QkLanguage", "getFromCountry:" + countryCode);

            // Lowercasing then converting means "UK", "uk" and "gb" all find ENGLAND when the
            // bundle holds it.
            countryCode = convertQkCountry(countryCode.toLowerCase());

            for (QkLanguage language : QkLanguageHelper.getLanguageBundle(context).getLanguages())
                if (language.countryCode.equals(countryCode))
                    return language;

            return null;
        }

        return null;
    }

    /**
     * Exact, case-sensitive langCode match, first in bundle order; in the ENGLAND bundle "es"
     * gives MEXICO, which precedes ARGENTINA.
     */
    public static QkLanguage getFromLang(Context context, String langCode)
    {
        if (langCode != null)
        {
            for (QkLanguage language : QkLanguageHelper.getLanguageBundle(context).getLanguages())
                if (language.langCode.equals(langCode))
                    return language;

            return null;
        }

        return null;
    }

    /**
     * Fallback order is exact pair, then country alone, then language alone, so the country wins:
     * with the ENGLAND bundle, en_BR finds no pair and returns BRAZIL, while es_ES finds neither
     * the pair nor the country and returns MEXICO.
     */
    public static QkLanguage getFromLangAndCountry(Context context, String langCode, String countryCode)
    {
        if (countryCode == null || langCode == null)
            return null;

        countryCode = convertQkCountry(countryCode.toLowerCase());
        langCode = langCode.toLowerCase();

        Log.d("QkLanguage", "getFromLangAndCountry:" + langCode + ", " + countryCode);

        QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(context).getLanguages();

        if (languages != null)
        {
            for (QkLanguage l : languages)
                if (l.countryCode.equals(countryCode) && l.langCode.equals(langCode))
                    return l;

            QkLanguage l = getFromCountry(context, countryCode);
            if (l == null)
                l = getFromLang(context, langCode);

            return l;
        }

        return null;
    }

    /**
     * A null locale yields the bundle default, its first entry.
     */
    public static QkLanguage getFromLocale(Context context, Locale locale)
    {
        if (locale == null)
            return QkLanguageHelper.getLanguageBundle(context).getDefault();

        Log.d("QkLanguage", "getFromLocale:" + locale.getCountry() + ", " + locale.getLanguage());

        return getFromLangAndCountry(context, locale.getLanguage(), locale.getCountry());
    }

    /**
     * Opens the store page for "se.brisatra.quizkampen.<uri>.lite". startActivity throws
     * ActivityNotFoundException if nothing handles market: URIs.
     */
    public static void goUpgrade(Context context, String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + String.format("se.brisatra.quizkampen.%s.lite", uri)));
        context.startActivity(intent);
    }

    /**
     * Produces "lc_cc", e.g. MEXICO gives "es_mx"; null in gives null out.
     */
    public static String serialize(QkLanguage language)
    {
        if (language == null)
            return null;

        Log.d("QkLanguage", "serialize:" + language.langCode + "_" + language.countryCode);

        return language.langCode + "_" + language.countryCode;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getLangCode()
    {
        return langCode;
    }

    public String getLanguage()
    {
        return language;
    }

    public boolean isEnglishSpeaking()
    {
        return langCode == "en";
    }

    @Override
    public String toString()
    {
        // Format seen in the helper's log lines, e.g. ENGLAND prints "cc=gb, lc=en".
        return "cc=" + countryCode + ", lc=" + langCode;
    }
}
