/*
 * Decides which language bundle and selected language the running app uses, from the package name,
 * the product, the SIM or network country and the device locale. The package segment from
 * getCountryCodeFromPackage drives bundle choice, the premium package name and the is*Version
 * checks. loadLocale resolves a language in a fixed order (stored setting, premium or lite data,
 * guess, bundle default) and stores it through QkSettingsHelper. handleLocale decides whether that
 * runs, and setLocale applies a Locale to an activity's resources.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brisatra.quizkampen.connection.client.QkGaeApiClient;

public class QkLanguageHelper
{
    public static final String TAG = "QkLanguageHelper";

    /**
     * Takes the package segment after the product prefix, e.g. "se.brisatra.quizkampen.uk.lite"
     * gives "uk". Package names of 23 characters or fewer give "sv".
     */
    private static String getCountryCodeFromPackage(Context context)
    {
        String packageName = context.getPackageName().toLowerCase();
        // Returned when the package name is too short to carry a country segment.
        String uri = "sv";

        // 23 is the length of "se.brisatra.quizkampen.".
        if (packageName.length() > 23)
        {
            // Group 1 is the dot-free segment after the product prefix. matches() needs the whole
            // name to fit, including a further dot-separated part after the captured one.
            Pattern pattern = Pattern.compile("se\\.feomedia.quizkampen\\.([^\\.]+)\\..*");

            // product 1 is Pixduel
            if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
                pattern = Pattern.compile("se\\.feomedia.pixduel\\.([^\\.]+)\\..*");

            Matcher matcher = pattern.matcher(packageName);

            if (matcher.matches())
                uri = matcher.group(1);
            else
                uri = packageName.substring(23, 25);
        }

        return uri;
    }

    public static String getCountryCodeFromSim(Context context)
    {
        // Tries the SIM country first, then the network country except on CDMA phones. Only
        // two-letter values are returned; anything else, or any exception thrown here, results in
        // null.
        try
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String sim = manager.getSimCountryIso();

            if (sim != null && sim.length() == 2)
                return sim;

            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                sim = manager.getNetworkCountryIso();

                return sim != null && sim.length() == 2 ? sim : null;
            }
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    public static QkLanguageBundle getLanguageBundle(Context context)
    {
        return getLanguageBundle(context, getCountryCodeFromPackage(context));
    }

    public static QkLanguageBundle getLanguageBundle(Context context, String countryCode)
    {
        // This product always gets its own bundle, whatever countryCode says.
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
            return QkLanguageBundle.PIXDUEL;

        // countryCode must not be null. Only "uk" in any case selects ENGLAND; every other code,
        // including the "sv" default, gives DEFAULT.
        countryCode = countryCode.toLowerCase();

        if (countryCode.equals("uk"))
            return QkLanguageBundle.ENGLAND;

        return QkLanguageBundle.DEFAULT;
    }

    private static QkLanguage getLanguageFromLite(Activity activity)
    {
        // Without a current user returns null so loadLocale moves on to guessing; otherwise the
        // package country decides, e.g. "uk" becomes "gb" and ENGLAND.
        return !QkSettingsHelper.hasCurrentUser(activity) ? null : QkLanguage.getFromCountry(activity, getCountryCodeFromPackage(activity));
    }

    @Nullable
    private static QkLanguage getLanguageFromPremium(Activity activity)
    {
        QkLanguage language = null;

        if (QkSettingsHelper.hasCurrentUser(activity))
        {
            language = QkLanguage.getFromCountry(activity, getCountryCodeFromPackage(activity));

            Log.d("QkLanguageHelper", "Premium: has user, got language=" + language.toString());
        }
        else if (QkSettingsHelper.getUserIdFromLiteApp(activity) != 0)
        {
            String userLang = QkSettingsHelper.getUserLocaleFromLiteApp(activity);

            if (userLang != null)
                language = QkLanguage.deserialize(activity, userLang);
            else
                language = QkLanguage.getFromCountry(activity, getCountryCodeFromPackage(activity));
        }

        return language;
    }

    public static String getPremiumAppName(Context context)
    {
        // Example: package segment "uk" gives "se.brisatra.quizkampen.uk.premium". Product 1
        // switches the prefix, and "sv" replaces the result with the unsuffixed name for either
        // product.
        String cc = getCountryCodeFromPackage(context);

        String uri = String.format("se.brisatra.quizkampen.%s.premium", cc);

        if (ProductHelper.getProduct(context) == 1)
            uri = String.format("se.brisatra.pixduel.%s.premium", cc);

        if (cc.equals("sv"))
            uri = "se.brisatra.quizkampen.premium";

        return uri;
    }

    /**
     * The SIM or network country wins. The device-wide system locale from Resources.getSystem() is
     * used only when that country gives no entry in the current bundle.
     */
    private static QkLanguage guessLanguage(Activity activity)
    {
        QkLanguage language = null;
        String simCc = getCountryCodeFromSim(activity);

        if (simCc != null)
        {
            Log.d(TAG, "guessLanguage: got " + simCc + " from sim card.");
            language = QkLanguage.getFromCountry(activity, simCc);
        }
        if (language == null)
        {
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;

            Log.d(TAG, "guessLanguage: reading from system locale " + systemLocale.getCountry() + ", " + systemLocale.getLanguage());

            language = QkLanguage.getFromLocale(activity, systemLocale);
        }

        return language;
    }

    public static void handleLocale(Activity activity)
    {
        // Multi-language builds resolve and store a language. The Arabic build always stores
        // ARABIC. Every other build stores nothing here.
        if (isUsingMultiLanguage(activity))
            loadLocale(activity);
        else if (isArabicVersion(activity))
            QkSettingsHelper.setSelectedLanguage(activity, QkLanguage.ARABIC);
    }

    public static boolean isArabicVersion(Context context)
    {
        return getCountryCodeFromPackage(context).equals("ar");
    }

    public static boolean isAsianVersion(Context context)
    {
        // For this product the answer depends on the stored selection; otherwise it depends only
        // on the package segment.
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
            return QkSettingsHelper.getSelectedLanguage(context) == QkLanguage.JAPAN;
        else
        {
            String cc = getCountryCodeFromPackage(context);
            return cc.equals("jp") || cc.equals("jp2") || cc.equals("id") || cc.equals("cn");
        }
    }

    public static boolean isGermanVersion(Context context)
    {
        return getCountryCodeFromPackage(context).equals("de");
    }

    public static boolean isIndianVersion(Context context)
    {
        return getCountryCodeFromPackage(context).equals("in");
    }

    public static boolean isRussianVersion(Context context)
    {
        return getCountryCodeFromPackage(context).equals("ru");
    }

    public static boolean isUsingMultiLanguage(Context context)
    {
        // True for this product or for any package whose bundle is not DEFAULT, which with the
        // current getLanguageBundle means a "uk" segment.
        return ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL || getLanguageBundle(context, getCountryCodeFromPackage(context)) != QkLanguageBundle.DEFAULT;
    }

    public static void loadLocale(Activity activity)
    {
        // A stored selection short-circuits all the fallbacks below.
        QkLanguage language = QkSettingsHelper.getSelectedLanguageNullIfNone(activity);

        if (language != null)
            Log.d(TAG, "getSelLang: " + language.toString());

        if (language == null)
        {
            // Premium and lite builds read the user's language from different sources; a null from
            // either drops through to guessLanguage.
            if (QkSettingsHelper.isPremiumApp(activity))
            {
                language = getLanguageFromPremium(activity);

                if (language != null)
                    Log.d(TAG, "getLangFromPremium: " + language.toString());
            }
            else
            {
                language = getLanguageFromLite(activity);

                if (language != null)
                    Log.d(TAG, "getLangFromLite: " + language.toString());
            }

            if (language == null)
            {
                language = guessLanguage(activity);

                if (language != null)
                    Log.d(TAG, "getLangFromGuess: " + language.toString());
            }
        }

        if (language == null)
        {
            Log.d(TAG, "guessLanguage: unable to get locale from settings, premium, lite or guess. Using default.");
            // Last resort: the first entry of the package's bundle.
            language = getLanguageBundle(activity).getDefault();
        }

        Log.d(TAG, "setLang: " + language.toString());

        // Persists the result, so the next call returns early at the stored-selection check.
        QkSettingsHelper.setSelectedLanguage(activity, language);
    }

    public static void setLocale(Activity activity, String lang, String country)
    {
        Locale locale = new Locale(lang, country);
        // Locale.setDefault changes the process-wide default. The new Configuration holds only
        // this locale and is applied to the base context's resources with their current display
        // metrics.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

        // Runs after the new locale has been applied.
        QkGaeApiClient.resetClient(activity);
    }
}
