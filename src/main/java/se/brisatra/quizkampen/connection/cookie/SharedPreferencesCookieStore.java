/*
 * Serves reads from an in-memory map that the constructor fills from shared preferences, and
 * mirrors every change back into those preferences, so lookups never touch storage. The same key()
 * string names an entry in both places, so a new cookie with an existing domain and name replaces
 * the old one. Every public method is synchronized on the store. getCookies purges expired entries
 * first, and get, getURIs and getUrlFromAuthCookie all go through it.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link CookieStore} kept in the shared preferences "cookieStore", so the session survives a
 * restart. Each cookie is stored under "domain|name" as {@link SerializableHttpCookie} text
 * ({@link se.brisatra.quizkampen.helpers.QkSettingsHelper#getAuthCookie} reads the "|auth" entry
 * from there). The address of the server that set the auth cookie is kept beside it.
 */
public class SharedPreferencesCookieStore implements CookieStore {
    public static final String PREFS_NAME = "cookieStore";
    private static final String AUTH_COOKIE_NAME = "auth";
    /**
     * This key has no separator, so the constructor's loading loop skips it.
     */
    private static final String KEY_AUTH_URL = "authServerUrl";
    private static final char SEPARATOR = '|';

    private final SharedPreferences mPrefs;
    private final SerializableHttpCookie mCodec = new SerializableHttpCookie(false);
    /**
     * Keeps insertion order: replacing a cookie keeps its first position, so getCookies lists
     * cookies in the order their keys were first added.
     */
    private final Map<String, HttpCookie> mCookies = new LinkedHashMap<>();

    public SharedPreferencesCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, 0);

        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // Skips the auth address entry and any non-text value. A value the non-strict codec
            // cannot decode comes back null and is left out.
            if (entry.getKey().indexOf(SEPARATOR) < 0 || !(entry.getValue() instanceof String)) {
                continue;
            }
            HttpCookie cookie = mCodec.decode((String) entry.getValue());
            if (cookie != null) {
                mCookies.put(entry.getKey(), cookie);
            }
        }
    }

    /**
     * A cookie with no domain gives the key "null|name" through string concatenation.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getDomain() + SEPARATOR + cookie.getName();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        // Filling the domain from the request host before the key is built lets get() match the
        // cookie to that host later.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }

        String key = key(cookie);
        SharedPreferences.Editor editor = mPrefs.edit();

        // A cookie that has expired (max-age 0) deletes the stored one of the same name.
        if (cookie.hasExpired()) {
            mCookies.remove(key);
            editor.remove(key);
        } else {
            mCookies.put(key, cookie);
            editor.putString(key, mCodec.encode(cookie));

            if (AUTH_COOKIE_NAME.equals(cookie.getName()) && uri != null && uri.getScheme() != null && uri.getAuthority() != null) {
                editor.putString(KEY_AUTH_URL, uri.getScheme() + "://" + uri.getAuthority() + "/");
            }
        }
        // apply() writes to storage in the background, but the map already holds the change, so
        // reads here see it at once.
        editor.apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        // A null uri throws here, before any lookup.
        String host = uri.getHost();

        for (HttpCookie cookie : getCookies()) {
            if (matches(cookie.getDomain(), host)) {
                result.add(cookie);
            }
        }
        return result;
    }

    private static boolean matches(String domain, String host) {
        if (domain == null || host == null) {
            return false;
        }
        // Only domains are compared, never path, port or the secure flag; domainMatches also lets
        // a domain starting with a dot match hosts below it.
        if (domain.equalsIgnoreCase(host) || HttpCookie.domainMatches(domain, host)) {
            return true;
        }
        // CookieManager gives a host without a dot the domain "host.local"
        return host.indexOf('.') < 0 && domain.equalsIgnoreCase(host + ".local");
    }

    /**
     * @return the cookies that have not expired
     */
    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        return new ArrayList<>(mCookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            try {
                // The scheme is always "http" and a missing path becomes "/". Cookies that share a
                // domain and path yield one URI, and a cookie whose parts form no valid URI is
                // skipped.
                URI uri = new URI("http", cookie.getDomain(), cookie.getPath() == null ? "/" : cookie.getPath(), null);
                if (!uris.contains(uri)) {
                    uris.add(uri);
                }
            } catch (URISyntaxException ignored) {
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The uri is not used: the key comes from the cookie alone, and the stored entry is
        // removed even when the map had none.
        String key = key(cookie);
        boolean removed = mCookies.remove(key) != null;
        mPrefs.edit().remove(key).apply();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        // Only the map decides the result, while clear() below empties the whole preferences file,
        // the auth address included.
        boolean hadCookies = !mCookies.isEmpty();
        mCookies.clear();
        mPrefs.edit().clear().apply();
        return hadCookies;
    }

    /**
     * @return the address ("scheme://host:port/") of the server that set the auth cookie, or null
     * when no auth cookie is stored
     */
    public synchronized String getUrlFromAuthCookie() {
        for (HttpCookie cookie : getCookies()) {
            if (AUTH_COOKIE_NAME.equals(cookie.getName())) {
                // The address is returned only while a live auth cookie is held. It can still be
                // null if the auth cookie was never added with a scheme and authority.
                return mPrefs.getString(KEY_AUTH_URL, null);
            }
        }
        return null;
    }

    private void removeExpired() {
        // The editor is created only for the first expired cookie, so a pass with nothing expired
        // writes nothing.
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, HttpCookie>> it = mCookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HttpCookie> entry = it.next();
            if (entry.getValue().hasExpired()) {
                it.remove();
                if (editor == null) {
                    editor = mPrefs.edit();
                }
                editor.remove(entry.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }
}
