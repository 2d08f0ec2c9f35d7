/*
 * Serves login data through a content provider backed by a SQLite file with a cookies table and a
 * users table. onCreate derives the authority from the package basename, registers three URI
 * patterns and opens the database, and every other method relies on that state. Cookie queries
 * never read the table; they build a one-row cursor from the auth cookie held in settings.
 * Inserts, updates and deletes on cookie URIs do change the table. The current user is a single
 * users row whose name is the CURRENT_USER marker.
 */
package se.brisatra.quizkampen.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

@SuppressWarnings("EmptyMethod")
public class LoginDataProvider extends ContentProvider {
	
	private static final String TAG = "CookiesProvider";
    public static final String DATABASE_NAME = "cookies.db";
	private static final int DATABASE_VERSION = 2;
    private static final String COOKIES_TABLE = "cookies";
    private static final String USER_TABLE = "users";
	public static final String KEY_COOKIE = "cookie";
	public static final String KEY_NAME = "name";
	public static final String KEY_ID = "id";
	public static final String KEY_LOCALE = "locale";
    public static final String CURRENT_USER_STRING = "CURRENT_USER";
	private static final int COOKIES = 1;
	private static final int COOKIE_NAME = 2;
	private static final int CURRENT_USER = 3;
	/**
	 * These statics stay null until onCreate runs, so match, getType and insert need a created
	 * provider.
	 */
	private static UriMatcher uriMatcher;
	private static String packageName;
    private static Uri CONTENT_URI;
    private static Uri CURR_USER;
	
	private SQLiteDatabase cookiesDB;

    private HttpCookie getAuthCookieFromPrefs() {
        return QkSettingsHelper.getAuthCookie(getContext());
    }

    private static class CookiesDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Because name is the primary key, a second plain insert of the same cookie name fails.
		 */
		private static final String DATABASE_CREATE = "create table " + COOKIES_TABLE + " (name TEXT primary key, cookie TEXT);";
		private static final String DATABASE_CREATE2 = "create table " + USER_TABLE + " (name primary key, id INTEGER, locale TEXT);";

        public CookiesDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

		public void addLocaleColumn(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE users ADD COLUMN locale TEXT");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, @SuppressWarnings("unused") int newVersion) {
			// The steps run in sequence, so a version-1 database only gains the locale column and
			// keeps its rows.
			if (oldVersion < 1) {
				db.execSQL("DROP TABLE IF EXISTS "+COOKIES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS "+USER_TABLE);
				onCreate(db);
			}
			if (oldVersion < 2) {
				addLocaleColumn(db);
			}
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case COOKIES:
            count = cookiesDB.delete(COOKIES_TABLE, where, whereArgs);
			break;
		case COOKIE_NAME:
			// Segment 1 is the name after "cookies", e.g. cookies/someone gives "someone". It is
			// quoted with sqlEscapeString, and any caller where clause is ANDed in parentheses.
			String username = uri.getPathSegments().get(1);
			count = cookiesDB.delete(COOKIES_TABLE, KEY_NAME + "=" +
					DatabaseUtils.sqlEscapeString(username) +
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case CURRENT_USER:
			// Removes only the marker row; the caller's where clause is not used.
			count = cookiesDB.delete(USER_TABLE, KEY_NAME + "=\"" + CURRENT_USER_STRING + '"', whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Observers of the URI are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The cookie list is a directory type; a single cookie and the current user are item
		// types.
		switch (uriMatcher.match(uri)) {
		case COOKIES:
			return "vnd.android.cursor.dir/vnd." + packageName + ".provider";
		case COOKIE_NAME:
			return "vnd.android.cursor.item/vnd." + packageName + ".provider";
		case CURRENT_USER:
			return "vnd.android.cursor.item/vnd." + packageName + ".provider";
		default:
			throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any URI other than COOKIES or CURRENT_USER leaves rowID at 0 and ends in the
		// SQLException below, so inserting by cookie name is not possible.
		long rowID = 0;
		switch (uriMatcher.match(uri)) {
		case COOKIES: 
            // "quake" is passed as the nullColumnHack column, which SQLite only uses when values
            // is empty.
            rowID = cookiesDB.insert(COOKIES_TABLE, "quake", values);
			break;
		case CURRENT_USER:
			// The name is forced to the marker and replace is used, so the new row overwrites any
			// earlier current user instead of clashing on the primary key. This also changes the
			// caller's ContentValues.
			values.put(KEY_NAME, CURRENT_USER_STRING);
            rowID = cookiesDB.replace(USER_TABLE, "quake", values);
			break;
		}
		// if the insertion succeeded
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(uriMatcher.match(uri) == CURRENT_USER ? CURR_USER : CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		// Reached when insert or replace returns -1, or for an unsupported URI.
		throw new SQLException("Failed to insert row into" + uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
        packageName = QkSettingsHelper.getPackageBasename(context);
		CONTENT_URI = Uri.parse("content://" + packageName + ".provider/cookies");
        CURR_USER = Uri.parse("content://"+ packageName + ".provider/current_user");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(packageName + ".provider", COOKIES_TABLE, COOKIES);
        uriMatcher.addURI(packageName + ".provider", COOKIES_TABLE + "/*", COOKIE_NAME);
        uriMatcher.addURI(packageName + ".provider", "current_user", CURRENT_USER);

        CookiesDatabaseHelper dbHelper = new CookiesDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        cookiesDB = dbHelper.getWritableDatabase();
        // getWritableDatabase creates or upgrades the file on first open through the helper above.
        return cookiesDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String order) {
		String orderBy;
        DatabaseHandler dh = new DatabaseHandler(getContext());
        // Until DatabaseHandler has a settings row, every query returns null whatever the URI.
        if (dh.getSettings() == null) {
            return null;
        }
		// Routing uses substrings of the lowercased URI, not uriMatcher. The current_user check
		// comes first, and any URI containing "cookies" anywhere falls into the second branch.
		final String uriString = uri.toString().toLowerCase(Locale.ENGLISH);
		if (uriString.contains("current_user")) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(USER_TABLE);
            // The marker condition is ANDed with the caller's where clause, so only the current
            // user's row can be returned.
            qb.appendWhere(KEY_NAME + "=\"" + CURRENT_USER_STRING + '"');
            if (TextUtils.isEmpty(order)) {
				orderBy = KEY_NAME;
			} else {
				orderBy = order;
			}
            Cursor c = qb.query(cookiesDB, projection, where, whereArgs, null, null, orderBy);
            // register for changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		} else if (uriString.contains(COOKIES_TABLE)) {
			// The cursor has name and cookie columns with room for a single row.
			MatrixCursor cursor = new MatrixCursor(new String[] { KEY_NAME, KEY_COOKIE},1);
            // The cookie comes from settings; its name fills the name column and the encoded
            // string fills the cookie column.
            HttpCookie cookie = getAuthCookieFromPrefs();
            SerializableHttpCookie encodedCookie = new SerializableHttpCookie(false);
			cursor.addRow(new Object[] { cookie.getName(), encodedCookie.encode(cookie) });	
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}

		// IllegalAccessError is an Error, so callers catching only exceptions will not catch it.
		throw new IllegalAccessError(String.format(Locale.ENGLISH,
                "Unsupported uri for %s: %s",
				this.getClass().getName(),
				uri));
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		// Only cookie URIs are updatable; the current-user URI reaches the default and throws.
		switch (uriMatcher.match(uri)) {
		case COOKIES:
            count = cookiesDB.update(COOKIES_TABLE, values, where, whereArgs);
			break;
		case COOKIE_NAME:
			// Same name lookup as delete: the escaped path segment, ANDed with any caller where
			// clause.
			String username = uri.getPathSegments().get(1);
            count = cookiesDB.update(COOKIES_TABLE, values, KEY_NAME + "="
					+ DatabaseUtils.sqlEscapeString(username) +
					(!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown" + uri);
		}
		// Observers of the URI are notified after every update, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
