/*
 * Keeps one lazily created API client per process and decides which server it talks to.
 * getInstance uses double-checked locking on the volatile field, so concurrent callers share one
 * instance. resetClient drops that instance, invalidates the shared wrapper's service and builds a
 * fresh client. The base URL comes from a stored auth cookie when that cookie belongs to another
 * host, and otherwise from a string resource; either path can flag a development server. Cookies
 * found through a content resolver can be copied into the shared-preferences store and installed
 * on the HTTP client.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;

public final class QkGaeApiClient extends QkAbstractApiClient {
    private static volatile QkGaeApiClient mInstance = null;
    private static final Object LOCK = new Object();

    private QkGaeApiClient(@NonNull Context context) {
        super(context);
    }

    @Contract("!null -> !null")
    public static QkGaeApiClient getInstance(@Nullable Context context) {
        // The volatile field is read once into a local so later checks see one consistent value.
        // It is read again under the lock because another thread may have created the client in
        // the meantime.
        QkGaeApiClient instance = mInstance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = mInstance;
                if (instance == null) {
                    // With no context nothing is created and null is returned, so a caller without
                    // a context only gets a client that already exists.
                    if (context == null) {
                        instance = null;
                    } else {
                        instance = mInstance = new QkGaeApiClient(context);
                    }
                }
            }
        }
        return instance;
    }

    public static void invalidateClient() {
        mInstance = null;
    }

    public static void resetClient(@NonNull Context context) {
        invalidateClient();
        // The wrapper is fetched with the same context before the new client exists. Its service
        // is invalidated so later calls stop using the old client's service.
        QkApiWrapper.invalidateService(QkGaeApiWrapper.getInstance(context));
        getInstance(context);
    }

    @SuppressWarnings("unused")
    public void clearCookies() {
        CookieStore cookieStore = getCookieStore();
        if (cookieStore != null) {
            cookieStore.removeAll();
        }
    }

    @Override
    public String generateBaseUrl(@NonNull Context context) {
        CookieStore cookieStore = new SharedPreferencesCookieStore(context);
        String serverUrl;
        // The cookie branch is taken only when at least one cookie is stored and the first
        // cookie's domain is not part of SERVER_URL.
        if (!cookieStore.getCookies().isEmpty() && !SERVER_URL.contains(cookieStore.getCookies().get(0).getDomain())) {
            serverUrl = ((SharedPreferencesCookieStore) cookieStore).getUrlFromAuthCookie();
            if (serverUrl != null && !serverUrl.contains("feopixus")) {
                if (serverUrl.contains(":8080") || serverUrl.contains("appspot") || serverUrl.contains("playground")) {
                    setIsDevelopmentServer(true);
                }

                if (!serverUrl.contains("quizclashru.appspot.com")) {
                    return serverUrl;
                }
            }
        }

        serverUrl = context.getString(R.string.quiz_server_url);

        if (serverUrl.contains(":8080") || serverUrl.contains("appspot") || serverUrl.contains("playground")) {
            setIsDevelopmentServer(true);
        }

        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }

        return serverUrl;
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        if (context == null) {
            return null;
        } else {
            // Goes through the singleton rather than this object, so the service belongs to
            // whichever client is current.
            return getInstance(context).getService();
        }
    }

    public void loadCookiesWithContentResolver(Context context) {
        String serverUrl;
        CookieStore fromStore = new SharedPreferencesCookieStore(context);
        SingleUriContentResolverCookieStore toStore = new SingleUriContentResolverCookieStore(context);

        toStore.initialize();
        List<HttpCookie> cookies = toStore.getCookies();

        try {
            serverUrl = new URI(generateBaseUrl(context)).getHost();
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            return;
        }

        HttpCookie cookie;
        for (HttpCookie _cookie : cookies) {
            // Cloning leaves the source store's cookies unchanged when the domain is rewritten to
            // the server host.
            cookie = (HttpCookie) _cookie.clone();
            cookie.setDomain(serverUrl);

            fromStore.add(URI.create(serverUrl), cookie);
        }

        // The cookie handler and cookieInit are touched only when at least one cookie was found;
        // with none, the client keeps its current handler.
        if (!cookies.isEmpty()) {
            getHttpClient().setCookieHandler(new CookieManager(setCookieStore(fromStore), CookiePolicy.ACCEPT_ALL));
            cookieInit(context);
        }
    }
}
