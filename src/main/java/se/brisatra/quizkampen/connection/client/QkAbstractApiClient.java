/*
 * Configures one Retrofit service over an OkHttp client that persists cookies in shared
 * preferences, does not follow redirects and uses 30-second timeouts. The constructor fixes the
 * header values first. Then createRetrofit asks the subclass for the base URL, publishes it in the
 * static SERVER_URL, and installs an interceptor. On each request that interceptor rebuilds the
 * query, signs URL, timestamp and any caller hmac value through createHmac and scramble, and adds
 * device, screen and license headers. Subclasses supply the base URL and a context-based service
 * lookup.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.Retrofit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.helpers.Base64Helper;
import se.brisatra.quizkampen.helpers.FbAttributionHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Base64DecoderException;
import se.brisatra.quizkampen.helpers.deviceinfo.DeviceInfoHelper;
import se.brisatra.quizkampen.models.FeoSize;

public abstract class QkAbstractApiClient {

    /**
     * Static, and overwritten by every createRetrofit call, so it holds the base URL of the most
     * recently constructed client.
     */
    public static String SERVER_URL = "";
    /**
     * Set by initSenderId during construction and shared by all instances.
     */
    public static String SENDER_ID;

    private final IQkApiService mService;
    private final String mStaticHeaderDeviceType;
    private final String mStaticHeaderDeviceInfo;

    private OkHttpClient mClient;
    private CookieStore mCookieStore;
    private boolean isDevelopmentServer;
    private String mAdvertisingId, mAttributionId;
    private String mUserAgent, mHmacSecret, mLocale, mLicenseData, mLicenseSignature;
    /**
     * True only while the last addLvl call found both stored license values. The ld and ls headers
     * are sent only then.
     */
    private boolean isPiggyBackLvl;
    private static String sslString = null;

    /**
     * SimpleDateFormat is not thread-safe, and the interceptor may run on several OkHttp threads,
     * so each thread gets its own formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter
            = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
    };

    QkAbstractApiClient(@NonNull final Context context) {
        mStaticHeaderDeviceType = getDeviceType(context);
        mStaticHeaderDeviceInfo = DeviceInfoHelper.getInstance(context).getDeviceName();
        mUserAgent = generateUserAgent(context);
        mHmacSecret = context.getString(R.string.hmac_secret);
        // Converts the Java locale form to hyphenated form, e.g. en_US becomes en-US. It is
        // lowercased later for Accept-Language.
        mLocale = context.getResources().getConfiguration().locale.toString().replace("_", "-");

        // createRetrofit calls generateBaseUrl while the subclass is still being constructed, so
        // implementations must not rely on their own instance fields.
        Retrofit aRetrofit = createRetrofit(context);
        mService = aRetrofit.create(IQkApiService.class);

        isPiggyBackLvl = false;
        mAttributionId = FbAttributionHelper.getAttributionId(context.getContentResolver());

        initSenderId(context);
    }

    private void addLvl(@NonNull final Context context) {
        // Runs on every request, so a license stored after startup is picked up. If either value
        // is missing, the flag is cleared and no license headers go out.
        PreferenceObfuscator po = LicenseFlaker.po(context);
        String ld = po.getString("input", null);
        String ls = po.getString("result", null);
        if (ld != null && ls != null) {
            setLicense(ld, ls);
            isPiggyBackLvl = true;
        } else {
            isPiggyBackLvl = false;
        }
    }

    public static void cookieInit(@NonNull final Context context) {
        // Only forces creation of the client singleton for the current product: the enterprise
        // product gets QkEnterpriseApiClient and every other product QkGaeApiClient. Construction
        // is what sets up the cookie store.
        if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            QkGaeApiClient.getInstance(context);
        } else {
            QkEnterpriseApiClient.getInstance(context);
        }
    }

    abstract IQkApiService getService(@NonNull final Context context);

    public abstract String generateBaseUrl(@NonNull final Context context);

    private Retrofit createRetrofit(@NonNull final Context context) {
        Retrofit.Builder aBuilder = new Retrofit.Builder();
        mClient = new OkHttpClient();
        // Set before baseUrl so code reading SERVER_URL sees the same URL the service uses.
        SERVER_URL = generateBaseUrl(context);
        aBuilder.baseUrl(SERVER_URL);

        mCookieStore = new SharedPreferencesCookieStore(context);
        // Cookies from any domain are accepted and persisted through the preference-backed store.
        CookieManager cookieManager = new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL);
        mClient.setCookieHandler(cookieManager);
        // Redirects are not followed, so a 3xx response is returned to the caller as is.
        mClient.setFollowRedirects(false);
        mClient.setFollowSslRedirects(false);
        mClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
        mClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);

        if (!isDevelopmentServer()) {
        }

        mClient.interceptors().add(
            new Interceptor() {
                @Override
                public Response intercept(Chain aChain) throws IOException {
                    // Re-read for every request and kept in the shared field before it fills the
                    // android-id header.
                    mAdvertisingId = DeviceInfoHelper.getInstance(context).getId();
                    final Request originalRequest = aChain.request();
                    // A caller may set a Base64 hmac header. Its decoded text is appended to the
                    // signed string, and if decoding fails the raw header value is used instead.
                    String hmac = originalRequest.header("hmac");

                    if (TextUtils.isEmpty(hmac)) {
                        hmac = "";
                    } else {
                        try {
                            hmac = new String(Base64.decode(hmac));
                        } catch (Base64DecoderException e) {
                            Log.e(getClass().getCanonicalName(), "Failed to Base64 decode", e);
                        }
                    }

                    String url = originalRequest.urlString();
                    // The query is rebuilt only for the signature; the request keeps its original
                    // URL. Each value is URL-encoded with commas left literal, and a name without
                    // = gets an empty value. For example, ?ids=1,2&flag becomes ?ids=1,2&flag=.
                    String [] urlAndQuery = url.split("\\?");
                    url = urlAndQuery[0];

                    if (urlAndQuery.length > 1) {
                        String query = urlAndQuery[1];
                        StringBuilder queryParams = new StringBuilder("?");
                        String [] queryParamParts = query.split("&");

                        for (int i = 0; i < queryParamParts.length; ++i) {
                            String [] paramNameAndValue = queryParamParts[i].split("=");
                            queryParams.append(paramNameAndValue[0]);
                            queryParams.append("=");
                            queryParams.append(URLEncoder.encode(paramNameAndValue.length > 1 ? paramNameAndValue[1] : "").replaceAll("%2C", ","));

                            if (i + 1 < queryParamParts.length) {
                                queryParams.append("&");
                            }
                        }

                        url += queryParams.toString();
                    }

                    if (TextUtils.isEmpty(hmac)) {
                        hmac = "";
                    }
                    // The same timestamp is signed and sent as "clientdate"
                    String now = getFormattedNow();
                    // The signed input is the rebuilt URL, the timestamp and the decoded caller
                    // value joined with no separators.
                    String phone = url + now + hmac;
                    String currentHmac = createHmac(phone);

                    // header() replaces existing values, so the caller's hmac is swapped for the
                    // computed one, and any authorization header is dropped.
                    final Request newRequest = originalRequest.newBuilder()
                            .header("User-Agent", mUserAgent)
                            .header("dt", mStaticHeaderDeviceType)
                            .header("device-info", mStaticHeaderDeviceInfo)
                            .header("clientdate", now)
                            .header("Accept-Language", mLocale.toLowerCase(Locale.ENGLISH) + ";q=1, en;q=0.9")
                            .header("hmac", currentHmac)
                            .removeHeader("authorization")
                            .build();

                    String width = null, height = null;
                    FeoSize feoSize = FeoScreenSizeHelper.getSize();

                    // The w and h headers are sent only when the helper reports a non-empty size.
                    if (!feoSize.isEmptySize()) {
                        width = String.valueOf(feoSize.getWidth());
                        height = String.valueOf(feoSize.getHeight());
                    }

                    Request.Builder builder = newRequest.newBuilder();

                    if (!TextUtils.isEmpty(mAdvertisingId)) {
                        builder.header("android-id", mAdvertisingId);
                    }

                    if (!TextUtils.isEmpty(mAttributionId)) {
                        builder.header("attrib-id", mAttributionId);
                    }

                    if (!TextUtils.isEmpty(width)) {
                        builder.header("w", width);
                    }

                    if (!TextUtils.isEmpty(height)) {
                        builder.header("h", height);
                    }

                    // Refreshes the license fields for this request. isPiggyBackLvl is instance
                    // state written here and read just below.
                    addLvl(context);

                    if (isPiggyBackLvl) {
                        builder.header("ld", mLicenseData);
                        builder.header("ls", mLicenseSignature);
                    }

                    return aChain.proceed(builder.build());
                }
            }
        );

        // Retrofit uses the first factory that returns a converter, and PureJsonConverterFactory
        // returns one for every type, so this order decides how responses are parsed.
        aBuilder.addConverterFactory(PureJsonConverterFactory.create());
        aBuilder.addConverterFactory(RawStringConverterFactory.create());
        aBuilder.client(mClient);

        return aBuilder.build();
    }

    /* package */ IQkApiService getService() {
        return mService;
    }

    /* package */ OkHttpClient getHttpClient() {
        return mClient;
    }

    /**
     * Creates a user agent from the configured prefix and the app version.
     *
     * @return The built user agent
     */
    private static String generateUserAgent(Context context) {
        String locale_string = context.getString(R.string.user_agent_prefix);
        StringBuilder builder = new StringBuilder(locale_string);

        builder.append(" gzip ");

        try {
            String packageName = context.getPackageName();

            if (QkHelper.isInstalledByAmazon(context)) {
                builder.append("Z");
            }

            // The regex removes every word followed by a hyphen. For example, version name
            // beta-3.1 yields " gzip  3.1" after the prefix, or " gzip Z 3.1" for an Amazon
            // install.
            builder.append(" ").append(context.
                    getPackageManager().
                    getPackageInfo(packageName, 0).
                    versionName.
                    replaceAll("\\w+-", ""));
        } catch (PackageManager.NameNotFoundException e) {
            // The separating space was already appended before getPackageInfo threw, so the
            // fallback still follows a space.
            builder.append("0.9.9");
        }

        return builder.toString();
    }

    private static InputStream getCertInputStream(Context context) throws
            IOException {
        return context.getAssets().open("ts.bks");
    }

    private String getDeviceType(Context context) {
        // Builds three letters: a; then z for an Amazon install, else p; then p for a premium app
        // or product code 2, else l. A free non-Amazon install gives apl.
        StringBuilder deviceType = new StringBuilder("a");

        if (QkHelper.isInstalledByAmazon(context)) {
            deviceType.append("z");
        } else {
            deviceType.append("p");
        }

        if (QkSettingsHelper.isPremiumApp(context) || ProductHelper.getProduct(context) == 2) {
            deviceType.append("p");
        } else {
            deviceType.append("l");
        }

        return deviceType.toString();
    }

    private String getFormattedNow() {
        // The formatter sets no time zone, so the device's default zone is used.
        return dateFormatter.get().format(new Date());
    }

    private static String getSSLString() {
        if (TextUtils.isEmpty(sslString)) {
            sslString = "TRUSTSTORE_PASSWORD";
        }

        return sslString;
    }

    private void initSenderId(@NonNull Context context) {
        SENDER_ID = "YOUR_GCM_SENDER_ID";

        // Devices QkHelper reports as in Sweden or Norway get a separate sender id; all others
        // keep the first value.
        if (QkHelper.isSwedenOrNorway(context)) {
            SENDER_ID = "YOUR_GCM_SENDER_ID_SE_NO";
        }
    }

    private String createHmac(String body) {
        // Only characters in this class are kept before signing, so others do not affect the
        // signature. Colons, slashes, ? and = are removed, e.g. /games?x=1 contributes gamesx1.
        StringBuilder phoneSb = new StringBuilder(body.replaceAll("[^-abefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPRSTUXYZ012346789 ,.()]", ""));
        String result = null;
        // The key is the resource string's bytes in the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(mHmacSecret.getBytes(), "HmacSHA256");

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Three scramble passes run in sequence with divisors 2, 3 and 5, each starting at
            // level 0. The HMAC-SHA256 of the final text is returned as unwrapped Base64. On a
            // crypto failure the error is logged and null is returned.
            for (int num : new int[] { 2, 3, 5 }) {
                String phone = scramble(phoneSb.toString(), num, 0);

                phoneSb = new StringBuilder(phone);
            }

            byte[] rawHmac = mac.doFinal(phoneSb.toString().getBytes());
            result = Base64Helper.encodeToString(rawHmac, android.util.Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Crashlytics.logException(e);
            Log.e(QkAbstractApiClient.class.getName(), e.getClass().getName(), e);
        }

        return result;
    }

    /**
     * Recursively splits s at floor(length / num) and swaps the two halves at even recursion
     * levels. A piece shorter than num is returned unchanged, which ends the recursion. Example
     * with num 2: abcdef splits at level 1 into abc and def, which keep their order. At level 2,
     * abc splits into a and bc and is swapped to bca, and def becomes efd. The result is bcaefd.
     */
    private static String scramble(String s, int num, int level) {
        level++;
        StringBuilder result = new StringBuilder();
        int half = (int)(s.length() / (double) num);

        if (half > 0) {
            String first = s.substring(0, half);
            String second = s.substring(half);

            if (level % 2 == 0) {
                result.append(scramble(second, num, level));
                result.append(scramble(first, num, level));
            } else {
                result.append(scramble(first, num, level));
                result.append(scramble(second, num, level));
            }
        } else {
            result.append(s);
        }

        return result.toString();
    }

    public boolean isDevelopmentServer() {
        return isDevelopmentServer;
    }

    void setIsDevelopmentServer(boolean isDevelopment) {
        isDevelopmentServer = isDevelopment;
    }

    CookieStore getCookieStore() {
        return mCookieStore;
    }

    CookieStore setCookieStore(CookieStore aCookieStore) {
        // Replaces only the stored reference; the CookieManager on the client keeps the store it
        // was built with.
        mCookieStore = aCookieStore;

        return mCookieStore;
    }

    private void setLicense(String ld, String ls) {
        mLicenseData = ld;
        mLicenseSignature = ls;
    }
}
