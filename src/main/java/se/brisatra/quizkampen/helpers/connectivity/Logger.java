/*
 * Builds a Bundle that describes an error together with the user, device, network and time it
 * happened in. getBundledReport is the single entry point, and each private helper fills one
 * value. The helpers turn a stack trace, the telephony operator name, the active connection type
 * and the current local time into strings. Nothing is sent from here; the caller decides what to
 * do with the Bundle.
 */
package se.brisatra.quizkampen.helpers.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public final class Logger {
    /**
     * Bundle keys under which each report value is stored; whoever reads the Bundle must use these
     * exact names.
     */
    private static final String APP_ID = "app_id";
    private static final String USER_ID = "user_id";
    private static final String ERROR = "error";
    private static final String ANDROID_CURRENT_CONTEXT = "current_screen";
    private static final String ANDROID_PHONE_MODEL = "android_phone_model";
    private static final String ANDROID_PHONE_MANUFACTURER = "android_phone_manufacturer";
    private static final String ANDROID_PHONE_BRAND = "android_phone_brand";
    private static final String ANDROID_OS_VERSION = "os_version";
    private static final String ANDROID_OS_RELEASE = "android_os_release";
    private static final String ANDROID_APP_VERSION = "app_version";
    private static final String TIMESTAMP = "timestamp";
    private static final String NETWORK_PROVIDER = "network_provider";
    private static final String NETWORK_TYPE = "network_type";
    private static final String COUNTRY_NAME = "country_name";

    public static Bundle getBundledReport(@NonNull final Context context, @NonNull final Throwable throwable){
        final Bundle bundle = new Bundle();
        bundle.putString(APP_ID, "se.brisatra.quizkampen.de.premium");
        bundle.putLong(USER_ID, QkSettingsHelper.getCurrentUserId(context));
        bundle.putString(ERROR, getThrowableAsString(throwable));
        // Records which component the report came from, namely the class of the passed context,
        // such as an Activity subclass.
        bundle.putString(ANDROID_CURRENT_CONTEXT, context.getClass().getCanonicalName());
        bundle.putString(ANDROID_PHONE_MODEL, Build.MODEL);
        bundle.putString(ANDROID_PHONE_MANUFACTURER, Build.MANUFACTURER);
        bundle.putString(ANDROID_PHONE_BRAND, Build.BRAND);
        bundle.putInt(ANDROID_OS_VERSION, Build.VERSION.SDK_INT);
        bundle.putString(ANDROID_OS_RELEASE, Build.VERSION.RELEASE);
        bundle.putString(ANDROID_APP_VERSION, "4.5.4");
        bundle.putString(TIMESTAMP, getTimestamp());
        bundle.putString(NETWORK_PROVIDER, getNetworkProvider(context));
        bundle.putString(NETWORK_TYPE, getNetworkType(context));
        // Comes from the country_name string resource, not from telephony or locale settings.
        bundle.putString(COUNTRY_NAME, context.getString(R.string.country_name));

        return bundle;
    }

    private static String getNetworkProvider(@NonNull final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    private static String getNetworkType(@NonNull final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays "unknown" when neither network is up, or when any lookup throws, for example on a
        // null NetworkInfo for a network type the device lacks.
        String networkType = "unknown";
        try {
            final NetworkInfo.State mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            final NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

            // Mobile is tested first, so a device on both mobile and Wi-Fi is reported as
            // "mobile"; a network that is still connecting counts as connected.
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                networkType = "mobile";
            } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                networkType = "wifi";
            }
        } catch (Exception e) {}

        return networkType;
    }

    private static String getThrowableAsString(@NonNull final Throwable throwable){
        final StringWriter stringWriter = new StringWriter();
        // printStackTrace writes the full trace, including any causes, into the in-memory writer,
        // and the whole text becomes one string.
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    private static String getTimestamp(){
        // Uses the device's local time with no zone offset, formatted in the default locale. A new
        // formatter per call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }
}
