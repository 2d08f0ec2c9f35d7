package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.lite.LoginDataProvider;

/**
 * The cookies that the login data provider at {@link QkSettingsHelper#getCookieUri(Context)}
 * serves (rows of name and {@link SerializableHttpCookie} text), read once by
 * {@link #initialize()}.
 */
public class SingleUriContentResolverCookieStore {
    private static final String TAG = "ContentResolverCookies";

    private final Context mContext;
    private final Uri mUri;
    private final List<HttpCookie> mCookies = new ArrayList<>();

    public SingleUriContentResolverCookieStore(Context context) {
        mContext = context;
        mUri = QkSettingsHelper.getCookieUri(context);
    }

    /**
     * Reads the cookies from the provider. No provider, or one that has no logged-in player,
     * leaves the store empty.
     */
    public void initialize() {
        mCookies.clear();
        SerializableHttpCookie codec = new SerializableHttpCookie(false);
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(mUri, null, null, null, null);
            if (cursor == null) {
                return;
            }

            int cookieColumn = cursor.getColumnIndex(LoginDataProvider.KEY_COOKIE);
            while (cookieColumn >= 0 && cursor.moveToNext()) {
                HttpCookie cookie = codec.decode(cursor.getString(cookieColumn));
                if (cookie != null) {
                    mCookies.add(cookie);
                }
            }
        } catch (RuntimeException e) {
            // the providing app failed to answer: nothing to copy
            Log.w(TAG, "Could not read cookies from " + mUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<HttpCookie> getCookies() {
        return new ArrayList<>(mCookies);
    }
}
