/*
 * Keeps the app's local settings and the server-sent configuration. Static methods read and write
 * flags, counters, timestamps and per-user push registration data in several SharedPreferences
 * files: general settings, game-mode flags, the game-refresh queue, enterprise options and the
 * cookie store. Other static methods decide product checks from the package name and
 * PackageManager. The game-refresh methods form a small queue: ids are appended and a
 * should-refresh flag is set, then a reload either succeeds or counts failures until a full
 * refresh is forced and the queue is cleared. Registration ids are stored per user with a previous
 * id, an uploaded flag and the app version code, and these decide when to register again or upload
 * again. Instances hold server values and parse their JSON strings only when first needed, caching
 * the results per key.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpCookie;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.QkModel;
import se.brisatra.quizkampen.models.User;

/**
 * Instances are model objects carrying server configuration; the static methods use no instance
 * state and work only through Context-backed storage.
 */
public class QkSettingsHelper extends QkModel {

  /**
   * Name of the main preferences file, which holds the background, font size, sound and
   * notification toggles, current user, language and the per-user registration keys.
   */
  public static final String PREF_SETTINGS_NAME = "PREF_SETTINGS_NAME";
  public static final String PREF_BG_CONVERTED = "PREF_BG_CONVERTED";

  /**
   * Id returned by getId for every instance.
   */
  public static final long SETTINGS_ID = 1;

  /**
   * Base keys for per-user registration data; keyForUser appends the numeric user id with no
   * separator, so user 42 gets the key reg_id42.
   */
  private static final String KEY_REG_ID = "reg_id";
  private static final String KEY_OLD_REG_ID = "old_reg_id";
  private static final String KEY_IS_UPLOADED = "is_uploaded";
  private static final String KEY_VERSION_CODE = "version_code";
  private static final String KEY_LOCALE_STRING = "langcode";
  private static final String KEY_LIFELINE_RULES = "lifeline_rules";
  public static final String PREF_KEY_NOTIFICATION = "NOTIFICATION";
  public static final String PREF_KEY_NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
  public static final String PREF_KEY_NOTIFICATION_VIBRATE = "NOTIFICATION_VIBRATE";
  public static final String PREF_KEY_SOUND = "SOUND";
  public static final String PREF_KEY_FONT_SIZE = "FONT_SIZE";
  public static final String PREF_KEY_BG = "BG";
  /**
   * Base key for game-mode start counters; gameModeKey appends an underscore and the mode number.
   */
  public static final String PREF_KEY_GAME_MODE = "PREF_KEY_GAME_MODE";
  public static final String PREF_KEY_LIFELINES_ENABLED = "PREF_KEY_LIFELINES_ENABLED";
  public static final String PREF_KEY_CQM_ENABLED = "PREF_KEY_CQM_ENABLED";
  public static final String PREF_KEY_CQM_SEEN = "PREF_KEY_CQM_SEEN";
  /**
   * PREF_KEY_MONTHLY_QUIZ plus a quiz id marks the finished screen as seen;
   * PREF_KEY_MONTHLY_QUIZ_STATS is used bare by one pair of methods and with a quiz id appended by
   * another.
   */
  public static final String PREF_KEY_MONTHLY_QUIZ = "PREF_KEY_MONTHLY_QUIZ";
  public static final String PREF_KEY_MONTHLY_QUIZ_STATS = "PREF_KEY_MONTHLY_QUIZ_STATS";
  public static final String PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES = "PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES";
  /**
   * Stored in the game-refresh preferences file, next to the queued id list and the failed-attempt
   * counter.
   */
  public static final String PREF_KEY_SHOULDREFRESH = "PREF_KEY_SHOULDREFRESH_NEW";
  public static final String PREF_KEY_GAME_REFRESH_LIST = "PREF_KEY_GAME_REFRESH_LIST";
  public static final String PREF_KEY_WIQ_SEEN = "PREF_KEY_WIQ_SEEN";
  private static final String PREF_KEY_RECOMMENDED_SEEN = "PREF_KEY_RECOMMENDED_SEEN";
  public static final String PREF_KEY_FAILED_ATTEMPTS = "FAILED_ATTEMPST";
  public static final String PREF_KEY_IS_GUEST_USER = "PREF_KEY_IS_GUEST_USER";
  public static final String PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED = "PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED";

  public static final String PREF_KEY_CHALLENGED_USER = "PREF_KEY_CHALLENGED_USER";

  public static final String PREF_USING_CRITTERCISM = "PREF_USING_CRITTERCISM";

  /**
   * Enterprise-only flag kept in its own preferences file; outside the enterprise product the
   * getter throws and the setter does nothing.
   */
  private static final String ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET = "COLOR_SCHEME_MANUALLY_SET";

  private static final String PREFERENCE_FILE_NAME_ENTERPRISE = "ENTERPRISE_PREFERENCES";

  /**
   * Name of the preferences file for game-mode counters, seen flags, timestamps, guest status and
   * the recently challenged user.
   */
  public static final String PREF_GAME_MODE = "PREF_GAME_MODE";

  public static final String PREF_HAS_SEEN_YEAR_FINISHED_POPUP = "PREF_HAS_SEEN_YEAR_FINISHED_POPUP";

  private static final String KEY_CURRENT_USER = "current_user";
  /**
   * Parsed forms of the override, coinBundles and lifelines strings; each stays null until first
   * needed and is then reused by later lookups.
   */
  private JSONObject overrideJson;
  private JSONObject coinBundlesJson;
  private JSONObject lifelinesJson;

  /**
   * Timestamps and backoff values stored as longs in the game-mode file; each getter returns 0
   * when nothing is stored.
   */
  private static final String KEY_VOTE_BACKOFF = "VOTE_BACKOFF";
  private static final String KEY_HIDE_VOTE_UNTIL_TIME = "HIDE_VOTE_UNTIL_TIME";
  private static final String KEY_HIDE_RECOMMENDED_TIME = "HIDE_RECOMMENDED_TIME";
  private static final String KEY_ALL_QUIZZES_LAST_UPDATED = "ALL_QUIZZES_LAST_UPDATED";
  /**
   * Per-key caches of detail objects built from the coin bundle and lifeline JSON, so repeated
   * lookups for the same key return the same instance.
   */
  private HashMap<String, QkCoinsData> qkCoinsInventory = new HashMap<String, QkCoinsData>();
  private HashMap<Integer, QkLifelineViewData> qkLifelineInventory = new HashMap<Integer, QkLifelineViewData>();

  /**
   * Adds a game id to the stored JSON array of games to refresh, unless a linear scan finds it
   * already there. A missing or unparseable stored list starts a fresh array, which then replaces
   * the stored string. commit writes synchronously, so a following getGameRefreshList sees the new
   * id. Example: with [5,9] stored, appending 9 changes nothing and appending 12 stores [5,9,12].
   */
  public static void appendGameRefreshID(Context context, long gameID) {
    SharedPreferences prefs = getGameRefreshPrefs(context);

    JSONArray list = getGameRefreshList(context);
    if (list == null) {
      list = new JSONArray();
    }

    boolean isDuplicate = false;
    // optLong yields 0 for entries that are not numbers, so such entries only match a game id of
    // 0.
    for (int i = 0; i < list.length(); i++) {
      if (list.optLong(i) == gameID) {
        isDuplicate = true;
        break;
      }
    }

    if (!isDuplicate) {
      list.put(gameID);

      String jsonString = list.toString();
      Editor editor = prefs.edit();
      editor.putString(PREF_KEY_GAME_REFRESH_LIST, jsonString);
      editor.commit();
    }
  }

  /**
   * True only when this app is not itself the premium package and a package with the premium name
   * is installed. The running package name is lower-cased before the comparison; the premium name
   * is used as returned.
   */
  public static boolean checkVersion(Context context) {
    boolean premiumInstalled = false;

    String premiumname = QkLanguageHelper.getPremiumAppName(context);
    String packagename = context.getPackageName().toLowerCase();

    if (!packagename.equals(premiumname)) {
      PackageManager pm = context.getPackageManager();
      try {
        // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
        // premiumInstalled false.
        PackageInfo info = pm.getPackageInfo(premiumname, 0);
        premiumInstalled = info != null;
      } catch (NameNotFoundException e) {
      }
    }

    return premiumInstalled;
  }

  /**
   * Deletes every entry in the app's data directory except lib and databases, recursing into
   * subdirectories; the data directory is found as the parent of the cache directory. Returns the
   * AND of the top-level deletion results, so one failure gives false while the remaining entries
   * are still attempted. If the data directory does not exist, it returns false and deletes
   * nothing.
   */
  public static boolean clearAppDataExceptDatabase(@NonNull final Context context) {
    final File cache = context.getCacheDir();
    final File appDir = new File(cache.getParent());
    if (appDir.exists()) {
      boolean success = true;
      final String[] files = appDir.list();
      for (String file : files) {
        if (!file.equals("lib") && !file.equals("databases")) {
          final File toBeDeleted = new File(appDir, file);
          success &= deleteFile(toBeDeleted);
        }
      }

      return success;
    }

    return false;
  }

  public static void clearFailedAttempts(Context context) {
    setFailedAttempts(0, context);
  }

  /**
   * putString with null removes the key, so afterwards hasGamesToRefresh reports false and
   * getGameRefreshList returns null.
   */
  public static void clearGameRefreshID(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);

    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_GAME_REFRESH_LIST, null);
    editor.commit();
  }

  public static void clearShouldRefreshGames(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);
    Editor editor = prefs.edit();
    editor.putBoolean(PREF_KEY_SHOULDREFRESH, false);
    editor.commit();
  }

  /**
   * One-time migration of the stored background index to a new numbering, guarded by
   * PREF_BG_CONVERTED in the main settings file. Old values 1 to 9 go through the switch; 0 and
   * any unmatched value become 0. Example: an old 3 or 4 is stored as 2, an old 8 as 6 and an old
   * 9 as 8. The new index is saved before the converted flag is committed.
   */
  public static void convertBackgroundInt(Activity act) {
    SharedPreferences prefs = act.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    boolean converted = prefs.getBoolean(PREF_BG_CONVERTED, false);
    if (converted == false) {
      Editor edit = prefs.edit();

      // Reads through the static bgId cache; saveNewBg then resets that cache, so later reads pick
      // up the converted value.
      int oldbg = getBackgroundInt(act);
      int newbg = 0;
      switch (oldbg) {
        case 1:
          newbg = 5;
          break;
        case 2:
          newbg = 4;
          break;
        case 3:
          newbg = 2;
          break;
        case 4:
          newbg = 2;
          break;
        case 5:
          newbg = 0;
          break;
        case 6:
          newbg = 5;
          break;
        case 7:
          newbg = 1;
          break;
        case 8:
          newbg = 6;
          break;
        case 9:
          newbg = 8;
          break;
        default:
      }

      saveNewBg(act, newbg);
      edit.putBoolean(PREF_BG_CONVERTED, true);
      edit.commit();
    }
  }

  /**
   * Returns a fraction chosen by the two-letter code from getCoutryAbbreviation: 0 for sv, 0.5 for
   * no, 0.05 for de, and 1 for us, uk and es. Any other code falls through to 0. The non-zero
   * literals are floats widened to double, so de yields the double nearest the float 0.05 rather
   * than exactly 0.05.
   */
  public static double crittercismFreq(Context context) {
    String countryAbr = getCoutryAbbreviation(context);
    double freq = 0;
    if (countryAbr.equals("sv")) {
      freq = 0;
    } else if (countryAbr.equals("no")) {
      freq = 0.5f;
    } else if (countryAbr.equals("de")) {
      freq = 0.05f;
    } else if (countryAbr.equals("us")) {
      freq = 1;
    } else if (countryAbr.equals("uk")) {
      freq = 1;
    } else if (countryAbr.equals("es")) {
      freq = 1;
    }

    return freq;
  }

  /**
   * Children are deleted first because File.delete only removes empty directories. The returned
   * value is the result of deleting this path itself.
   */
  private static boolean deleteFile(@NonNull final File fileToDelete) {
    boolean success = true;

    if (fileToDelete.isDirectory()) {
      String[] children = fileToDelete.list();
      for (String aChildren : children) {
        success &= deleteFile(new File(fileToDelete, aChildren));
      }
    }

    return fileToDelete.delete();
  }

  /**
   * Example: mode 1 gives PREF_KEY_GAME_MODE_1, the key under which that mode's start count is
   * kept in the game-mode file.
   */
  public static String gameModeKey(int mode) {
    return PREF_KEY_GAME_MODE + "_"
        + mode;
  }

  public static long getAllQuizzesLastUpdatedTime(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    long time = prefs.getLong(KEY_ALL_QUIZZES_LAST_UPDATED, 0);
    return time;
  }

  /**
   * Starts from the app_name resource and replaces it with the PackageManager label when this
   * package's ApplicationInfo can be read; on NameNotFoundException the resource string is
   * returned.
   */
  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = null;

    String packageName = context.getPackageName();
    String applicationName = context.getString(R.string.app_name);

    try {
      final PackageManager packageManager = context.getPackageManager();
      applicationInfo = packageManager.getApplicationInfo(packageName, 0);
      applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
    } catch (NameNotFoundException e) {
    }

    return applicationName;
  }

  /**
   * Scans every entry of the cookieStore preferences file and decodes the value of each key
   * containing |auth through SerializableHttpCookie. The last match in the map's iteration order
   * wins; null when no key matches. Values are cast as strings, so entries are expected to hold
   * encoded cookie strings.
   */
  public static HttpCookie getAuthCookie(@NonNull Context context) {
    HttpCookie ret = null;
    SharedPreferences sharedpref = context.getSharedPreferences("cookieStore", 0);
    Map<String, ?> all = sharedpref.getAll();
    Iterator<?> it = all.entrySet().iterator();
    while (it.hasNext()) {
      @SuppressWarnings("unchecked")
      Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
      if (pairs.getKey().contains("|auth")) {
        SerializableHttpCookie sCookie = new SerializableHttpCookie(false);
        ret = sCookie.decode(pairs.getValue());
      }
    }

    return ret;
  }

  /**
   * Background index cached for the whole process; -1 means not yet loaded, and saveNewBg sets it
   * back to -1.
   */
  private static int bgId = -1;

  /**
   * Loads the index from preferences on first use, defaulting to 0, and returns the cached value
   * afterwards; a write that does not reset bgId is not seen until the process restarts.
   */
  public static int getBackgroundInt(@NonNull final Context ctx) {
    if (bgId == -1) {
      SharedPreferences prefs = ctx.getSharedPreferences(PREF_SETTINGS_NAME, 0);
      bgId = prefs.getInt(PREF_KEY_BG, 0);
    }
    return bgId;
  }

  public static Uri getCookieUri(Context context) {
    return getUri(context, "cookies");
  }

  /**
   * Takes the two characters at indexes 23 and 24 of the lower-cased package name as the country
   * code; names of 23 characters or fewer give sv.
   */
  private static String getCoutryAbbreviation(Context context) {
    String packageName = context.getPackageName().toLowerCase();

    if (packageName.length() > 23) {
      return packageName.substring(23, 25);
    } else {
      return "sv";
    }
  }

  /**
   * Local flag in the game-mode file, default false; it is separate from the instance field
   * isCqmEnabled, which comes from server settings.
   */
  public static boolean getCqmEnabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean enabled = prefs.getBoolean(PREF_KEY_CQM_ENABLED, false);

    return enabled;
  }

  /**
   * Returns 0 when no user has been stored; hasCurrentUser treats 0 as no user.
   */
  public static long getCurrentUserId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    long user = prefs.getLong(KEY_CURRENT_USER, 0);

    return user;
  }

  public static Uri getCurrentUserUri(Context context) {
    return getUri(context, "current_user");
  }

  /**
   * Returns -1 when no size has been saved; setFontSize only stores values from 0 to 2.
   */
  public static int getFontSize(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    int fontSize = prefs.getInt(PREF_KEY_FONT_SIZE, -1);

    return fontSize;
  }

  /**
   * Count written by incGameModesStarted for this mode, 0 if it was never started.
   */
  public static int getGameModesStarted(Context context, int mode) {
    String gameModeKey = gameModeKey(mode);

    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    int modesStarted = prefs.getInt(gameModeKey, 0);

    return modesStarted;
  }

  /**
   * Parses the stored JSON string; returns null when nothing is stored or the string does not
   * parse, so callers must handle null.
   */
  public static JSONArray getGameRefreshList(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);
    JSONArray array = null;

    String jsonString = prefs.getString(PREF_KEY_GAME_REFRESH_LIST, null);
    if (jsonString != null) {
      try {
        array = new JSONArray(jsonString);
      } catch (JSONException e) {
      }
    }

    return array;
  }

  /**
   * The refresh queue, should-refresh flag and failure counter live in their own preferences file,
   * whose name equals the list key.
   */
  public static SharedPreferences getGameRefreshPrefs(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_GAME_REFRESH_LIST, 0);

    return prefs;
  }

  public static long getHideRecommendedTime(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    long time = prefs.getLong(KEY_HIDE_RECOMMENDED_TIME, 0);

    return time;
  }

  public static long getHideVoteUntilTime(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    long time = prefs.getLong(KEY_HIDE_VOTE_UNTIL_TIME, 0);

    return time;
  }

  public static boolean getLifelinesEnabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean enabled = prefs.getBoolean(PREF_KEY_LIFELINES_ENABLED, false);

    return enabled;
  }

  /**
   * Previous registration id, saved by setRegId when the id changed and removed by
   * setIsRegIdUploaded.
   */
  public static String getOldRegId(Context context, long userId) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    String regId = settings.getString(oldIdKey(userId), null);

    return regId;
  }

  /**
   * Strips every occurrence of .premium and .lite, so both variants resolve to the same base name.
   * Example: x.y.premium becomes x.y.
   */
  public static String getPackageBasename(Context context) {
    String packageName = context.getPackageName();

    String basename = packageName.replace(".premium", "");
    basename = basename.replace(".lite", "");

    return basename;
  }

  /**
   * Returns -1 when nothing is stored, the same value setRecentlyChallengedUser writes for a null
   * user.
   */
  public static long getRecentlyChallengedUser(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    long user = prefs.getLong(PREF_KEY_CHALLENGED_USER, -1);

    return user;
  }

  public static String getRegId(Context context, long userId) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    String regId = settings.getString(regIdKey(userId), null);

    return regId;
  }

  /**
   * Annotated non-null, so QkLanguage.deserialize must supply a language even when nothing is
   * stored; getSelectedLanguageNullIfNone is the variant that lets a caller see that no choice was
   * saved.
   */
  @NonNull
  public static QkLanguage getSelectedLanguage(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    String jsonString = prefs.getString(KEY_LOCALE_STRING, null);
    return QkLanguage.deserialize(context, jsonString);
  }

  @Nullable
  public static QkLanguage getSelectedLanguageNullIfNone(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    String jsonString = prefs.getString(KEY_LOCALE_STRING, null);
    return QkLanguage.deserializeNullIfNull(context, jsonString);
  }

  /**
   * Version code recorded by setRegId for this user; 0 when never recorded, which haveOldRegId
   * treats as needing a new registration.
   */
  public static int getStoredVersionCode(Context context, long userId) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    int versionCode = settings.getInt(versionCodeKey(userId), 0);

    return versionCode;
  }

  public static Uri getUri(Context context, String path) {
    String packageName = getPackageBasename(context);
    String baseUri = "content://" + packageName + "."
        + "provider";
    String uriPath = baseUri
        + '/'
        + path;
    Uri uri = Uri.parse(uriPath);

    return uri;
  }

  /**
   * Queries the current-user URI of the shared content provider and reads the id column of the
   * first row. Returns 0 when the cursor is null or empty, or when any exception is thrown;
   * exceptions are logged at debug level.
   */
  public static long getUserIdFromLiteApp(Context context) {
    long userId = 0;
    try {
      Uri currentUser = QkSettingsHelper.getCurrentUserUri(context);
      Cursor curUserCursor = context.getContentResolver().query(
          currentUser,
          null, null, null, null);
      if (curUserCursor != null) {
        if (curUserCursor.moveToFirst()) {
          userId = curUserCursor.getLong(curUserCursor.getColumnIndex("id"));
        }
        curUserCursor.close();
      }
    } catch (Exception e) {
      Log.d("QkSettingsHelper", String.valueOf(e.getMessage()));
    }

    return userId;
  }

  /**
   * Same query as getUserIdFromLiteApp, reading the locale column instead. Returns null when there
   * is no cursor or no row, or when any exception is thrown; exceptions are discarded without
   * logging.
   */
  public static String getUserLocaleFromLiteApp(Context context) {
    String userLocale = null;
    try {
      Uri currentUser = QkSettingsHelper.getCurrentUserUri(context);
      Cursor curUserCursor = context.getContentResolver().query(
          currentUser,
          null, null, null, null);
      if (curUserCursor != null) {
        if (curUserCursor.moveToFirst()) {
          userLocale = curUserCursor.getString(curUserCursor.getColumnIndex("locale"));
        }
        curUserCursor.close();
      }
    } catch (Exception e) {
    }

    return userLocale;
  }

  /**
   * Installed version code of this package, or 0 when its package info cannot be read; setRegId
   * skips storing a 0.
   */
  public static int getVersionCode(Context context) {
    int versionCode = 0;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = info.versionCode;
    } catch (NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionCode;
  }

  public static long getVoteBackoff(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    long backoff = prefs.getLong(KEY_VOTE_BACKOFF, 0);

    return backoff;
  }

  /**
   * Opens DatabaseHandler and reads the stored settings row on each call. Returns false when no
   * row exists; otherwise returns that row's isWiqEnabled, which also requires SDK 11 or later.
   */
  public static boolean getWiqEnabled(Context context) {
    DatabaseHandler db = new DatabaseHandler(context);
    QkSettingsHelper settings = db.getSettings();
    boolean enabled = settings != null && settings.isWiqEnabled();

    return enabled;
  }

  /**
   * Counts consecutive failed reloads in the refresh preferences. While the stored count is 2 or
   * less it is incremented; once it is above 2 the count is reset, a full refresh is requested and
   * the queue and flag are cleared. Trace from 0: three failures store 1, 2 and 3, and the fourth
   * failure sees 3 and triggers the full refresh.
   */
  public static void handleFailedGamesReload(Context context) {
    int attempts = getGameRefreshPrefs(context).getInt(PREF_KEY_FAILED_ATTEMPTS, 0);

    if (attempts > 2) {
      clearFailedAttempts(context);
      QkRefreshGametableHelper.setFullRefresh(context);
      clearGameRefreshID(context);
      clearShouldRefreshGames(context);
    } else {
      setFailedAttempts(attempts + 1, context);
    }
  }

  /**
   * Uploads the stored registration id only when shouldUpdateToGameServer finds one that is not
   * yet marked uploaded. The request runs asynchronously, and only its success callback sets the
   * uploaded flag, which also removes the previous id. A failed upload leaves the flag false, so
   * the next call sends the id again.
   */
  public static void handleRegId(final Context context, final long userId) {
    if (shouldUpdateToGameServer(context, userId)) {
      final String regId = getRegId(context, userId);

      QkApiWrapper.getInstance(context).updateRegistrationId(regId).enqueue(new QkErrorAgnosticCallback(context) {

        @Override
        protected void onApiSuccess(JSONObject root) {
          QkSettingsHelper.setIsRegIdUploaded(context, userId, true);
        }
      });
    }
  }

  /**
   * Requests a full refresh and resets all refresh state: queued ids, the should-refresh flag and
   * the failure counter.
   */
  public static void handleSuccessfullGamesReload(Context context) {
    QkRefreshGametableHelper.setFullRefresh(context);
    clearGameRefreshID(context);
    clearShouldRefreshGames(context);
    clearFailedAttempts(context);
  }

  /**
   * Throws IllegalAccessError in any product other than enterprise, so callers must check the
   * product first; returns false when the flag was never set.
   */
  public static boolean hasColorSchemeBeenManuallySet(@NonNull final Context context) {
    if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
      throw new IllegalAccessError("Something is weird because QkSettingsHelper#hasColorSchemeBeenManuallySet is being called in a non-enterprise build");
    }
    final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE, 0);
    final boolean hasColorSchemeBeenManuallySet = preferences.getBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, false);

    return hasColorSchemeBeenManuallySet;
  }

  /**
   * Compares the current time with a fixed calendar instant built in the default time zone; true
   * only when the current time is strictly later.
   */
  public static boolean hasCqmExpired() {

    Calendar currentDate = new GregorianCalendar();
    Calendar cqmExpiery = new GregorianCalendar(2016, 2, 1);

    boolean hasExpired = currentDate.getTimeInMillis() - cqmExpiery.getTimeInMillis() > 0;
    return hasExpired;
  }

  public static boolean hasCurrentUser(Context context) {
    long user = getCurrentUserId(context);

    return user != 0;
  }

  /**
   * Checks only that a list string is stored; the string is not parsed.
   */
  public static boolean hasGamesToRefresh(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);

    String jsonString = prefs.getString(PREF_KEY_GAME_REFRESH_LIST, null);

    return jsonString != null;
  }

  /**
   * True when any condition holds: a premium package name, the user's isFulmium or isFeo,
   * ProductHelper.isFulmium, or product code 2. The user is only consulted when the package is not
   * premium.
   */
  public static boolean hasPremiumFeatures(Context context, User user) {
    return isPremiumApp(context) || user.isFulmium() || user.isFeo() || ProductHelper.isFulmium(context) || ProductHelper.getProduct(context) == 2;
  }

  public static boolean hasSeenCqm(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean enabled = prefs.getBoolean(PREF_KEY_CQM_SEEN, false);

    return enabled;
  }

  /**
   * Example: id 7 reads PREF_KEY_MONTHLY_QUIZ_STATS7, the key setHasSeenMonthlyQuiz writes;
   * hasSeenMonthlyQuizStats reads the same base key with no id.
   */
  public static boolean hasSeenMonthlyQuiz(Context ctx, long id) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean hasSeen = prefs.getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + id, false);
    return hasSeen;
  }

  /**
   * Example: id 7 reads PREF_KEY_MONTHLY_QUIZ7, written by setHasSeenMonthlyQuizFinished.
   */
  public static boolean hasSeenMonthlyQuizFinished(Context ctx, long id) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean hasSeen = prefs.getBoolean(PREF_KEY_MONTHLY_QUIZ + id, false);
    return hasSeen;
  }

  public static boolean hasSeenMonthlyQuizStats(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean hasSeen = prefs.getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, false);
    return hasSeen;
  }

  public static boolean hasSeenOldQuizzesUnplayed(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean hasSeen = prefs.getBoolean(PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED, false);
    return hasSeen;
  }

  public static boolean hasSeenRecommendedOpponents(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean enabled = prefs.getBoolean(PREF_KEY_RECOMMENDED_SEEN, false);

    return enabled;
  }

  public static boolean hasSeenWiq(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean enabled = prefs.getBoolean(PREF_KEY_WIQ_SEEN, false);

    return enabled;
  }

  /**
   * The year is appended to the key, so each year has its own flag, written by
   * sethasSeenYearFinishedPopupForYear.
   */
  public static boolean hasSeenYearFinishedPopupForYear(Context ctx, int year) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean hasSeen = prefs.getBoolean(PREF_HAS_SEEN_YEAR_FINISHED_POPUP + year, false);
    return hasSeen;
  }

  /**
   * Compares version codes, not ids. True when no code is stored for the user, or when the
   * installed code differs. Example: stored 0 gives true, stored 41 with 42 installed gives true,
   * and 42 with 42 gives false.
   */
  public static boolean haveOldRegId(Context context, long userId) {
    int newCode = getVersionCode(context);
    int oldCode = getStoredVersionCode(context, userId);

    return oldCode == 0|| newCode != oldCode;
  }

  /**
   * Reads the counter for mode i, adds one and writes it back with apply.
   */
  public static void incGameModesStarted(Context context, int i) {
    String gameModeKey = gameModeKey(i);

    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    int modesStarted = prefs.getInt(gameModeKey, 0) + 1;

    Editor edit = prefs.edit();
    edit.putInt(gameModeKey, modesStarted);
    edit.apply();
  }

  /**
   * Subject name of the certificate the Android SDK uses to sign debug builds.
   */
  private static final X500Principal DEBUG_DN = new X500Principal(
      "CN=Android Debug,O=Android,C=US");

  /**
   * Checks each certificate the package is signed with and stops at the first whose subject equals
   * DEBUG_DN. Returns false when the package info or a certificate cannot be read.
   */
  public static boolean isDebuggable(Context ctx) {
    boolean debuggable = false;

    try {
      PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
          ctx.getPackageName(),
          PackageManager.GET_SIGNATURES);
      Signature signatures[] = pinfo.signatures;

      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      for (int i = 0; i < signatures.length; i++) {
        ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
        X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
        debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
        if (debuggable)
          break;
      }
    } catch (NameNotFoundException | CertificateException e) {
      // debuggable variable will remain false
    }

    return debuggable;
  }

  public static boolean isGuestUser(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean isGuest = prefs.getBoolean(PREF_KEY_IS_GUEST_USER, false);

    return isGuest;
  }

  /**
   * Decided by product alone, independently of the server field isUsingLifeLineMode.
   */
  public static boolean isOnlyUsingLifelineMode(Context context) {
    return ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;
  }

  /**
   * getPackageInfo throws NameNotFoundException for packages that are not installed, and that
   * exception is the signal used; the GET_ACTIVITIES flag only affects the ignored result.
   */
  public static boolean isPackageInstalled(@NonNull final Context context, @NonNull final String packageName) {
    final PackageManager pm = context.getPackageManager();
    boolean installed = false;

    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      installed = true;
    } catch (NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  /**
   * Compares the tail of the lower-cased package name with the reversed literal. The name must be
   * strictly longer than that literal, so a package name exactly equal to it gives false.
   */
  public static boolean isPremiumApp(Context context) {
    String code = context.getPackageName().toLowerCase();
    String reverse = new StringBuffer("muimerp").reverse().toString();

    boolean isPremium = false;
    int pLen = reverse.length();
    int cLen = code.length();
    if (cLen > pLen) {
      String packStr = code.substring(cLen - pLen, cLen);
      isPremium = packStr.equals(reverse);
    }

    return isPremium;
  }

  /**
   * Per-user flag, false when unset; it is written by setRegId, setIsRegIdUploaded, setVersionCode
   * and moveRegIdFromSqlite.
   */
  public static boolean isRegIdUploaded(Context context, long userId) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    boolean isUploaded = settings.getBoolean(uploadedKey(userId), false);

    return isUploaded;
  }

  /**
   * Notifications, notification sound and sound default to on, vibration defaults to off; the
   * toggle methods read with the same defaults, so the first toggle flips the value the getters
   * report.
   */
  public static boolean isUsingNotification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION, true);

    return on;
  }

  public static boolean isUsingNotificationSound(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);

    return on;
  }

  public static boolean isUsingNotificationVibrate(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);

    return on;
  }

  public static boolean isUsingSound(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_SOUND, true);

    return on;
  }

  /**
   * Concatenates without a separator; base reg_id with user 42 gives reg_id42.
   */
  public static String keyForUser(long userId, String baseKey) {
    String key = baseKey + userId;

    return key;
  }

  /**
   * Copies the token from the user's database row into per-user preferences and marks it uploaded.
   * Only after that commit succeeds is the token cleared from the row and the user saved, so a
   * failed write leaves it in the database. A null token does nothing.
   */
  public static void moveRegIdFromSqlite(Context context, User user, DatabaseHandler db) {
    String regId = user.getApnTokenDeprecated();
    if (regId != null) {
      SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
      Editor edit = prefs.edit();
      edit.putString(regIdKey(user.getId()), regId);
      edit.putBoolean(uploadedKey(user.getId()), true);
      boolean success = edit.commit();

      if (success) {
        user.setApnTokenDeprecated(null);
        db.saveUser(user);
      }
    }
  }

  public static String oldIdKey(long userId) {
    return keyForUser(userId, KEY_OLD_REG_ID);
  }

  public static String regIdKey(long userId) {
    return keyForUser(userId, KEY_REG_ID);
  }

  /**
   * Writes the index with apply and resets the bgId cache. apply updates the in-memory preferences
   * at once, so the next getBackgroundInt reloads the new value.
   */
  public static void saveNewBg(Activity act, int n) {
    SharedPreferences prefs = act.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_BG, n);
    editor.apply();

    bgId = -1;
  }

  /**
   * Stores the current wall-clock time in milliseconds.
   */
  public static void setAllQuizzesLastUpdatedTime(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    Editor editor = prefs.edit();
    editor.putLong(KEY_ALL_QUIZZES_LAST_UPDATED, Calendar.getInstance().getTimeInMillis());
    editor.apply();
  }

  /**
   * Builds a drawable name from the stored index and resolves it by name; for example, 5 gives
   * bg_5. getIdentifier returns 0 when no drawable has that name. This reads preferences directly
   * instead of the bgId cache.
   */
  public static void setBackgroundDrawable(Activity act) {
    SharedPreferences prefs = act.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    String bg = "bg_"
        + prefs.getInt(PREF_KEY_BG, 0);
    int resId = act.getResources().getIdentifier(
        bg,
        "drawable",
        act.getPackageName());
    act.getWindow().setBackgroundDrawableResource(resId);
  }

  /**
   * Does nothing outside the enterprise product, matching the product check in
   * hasColorSchemeBeenManuallySet.
   */
  public static void setColorSchemeManuallyHasBeenSet(@NonNull final Context context,
      final boolean hasBeenSet) {
    if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
      final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE, 0);
      preferences.edit().putBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, hasBeenSet).apply();
    }
  }

  /**
   * Writes only when the value changes.
   */
  public static void setCqmEnabled(Context context, boolean enabled) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean prevEnabled = getCqmEnabled(context);

    if (prevEnabled != enabled) {
      prefs.edit().putBoolean(PREF_KEY_CQM_ENABLED, enabled).apply();
    }
  }

  /**
   * Stores user.getId(); a user with id 0 makes hasCurrentUser report no user.
   */
  public static void setCurrentUserId(Context context, User user) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    long userId = user.getId();
    Editor edit = prefs.edit();
    edit.putLong(KEY_CURRENT_USER, userId);
    edit.apply();
  }

  /**
   * Committed synchronously, so the next handleFailedGamesReload reads the latest count.
   */
  public static void setFailedAttempts(int attempts, Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);
    Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_FAILED_ATTEMPTS, attempts);
    editor.commit();
  }

  /**
   * Clamps to the range 0 to 2 before saving; 5 becomes 2 and -1 becomes 0.
   */
  public static void setFontSize(Context context, int fontSize) {
    fontSize = Math.min(Math.max(fontSize, 0), 2);
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    Editor edit = prefs.edit();
    edit.putInt(PREF_KEY_FONT_SIZE, fontSize);
    edit.apply();
  }

  public static void setHasSeenCqm(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_CQM_SEEN, true).apply();
  }

  /**
   * Writes PREF_KEY_MONTHLY_QUIZ_STATS followed by the id, the key that hasSeenMonthlyQuiz reads.
   */
  public static void setHasSeenMonthlyQuiz(Context ctx, long id) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + id, true).apply();
  }

  public static void setHasSeenMonthlyQuizFinished(Context ctx, long id) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ + id, true).apply();
  }

  public static void setHasSeenMonthlyQuizStats(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, true).apply();
  }

  public static void setHasSeenOldQuizzesUnplayed(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED, true).apply();

  }

  public static void setHasSeenRecommendedOpponents(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_RECOMMENDED_SEEN, true).apply();
  }

  public static void setHasSeenWiq(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_WIQ_SEEN, true).apply();
  }

  public static void setHideRecommendedTime(Context context, long time) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    prefs.edit().putLong(KEY_HIDE_RECOMMENDED_TIME, time).apply();
  }

  public static void setHideVoteUntilTime(Context context, long time) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    prefs.edit().putLong(KEY_HIDE_VOTE_UNTIL_TIME, time).apply();
  }

  public static void setIsGuestUser(Context context, boolean isGuest) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_KEY_IS_GUEST_USER, isGuest).apply();
  }

  /**
   * Sets the uploaded flag and removes the stored previous id in the same commit.
   */
  public static void setIsRegIdUploaded(Context context, long userId, boolean isUploaded) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    Editor editor = settings.edit();
    editor.putBoolean(uploadedKey(userId), isUploaded);
    editor.remove(oldIdKey(userId));

    editor.commit();
  }

  /**
   * Writes only when the value changes. Turning lifelines on from off also resets the mode-0 start
   * counter to 0 in the same edit, so shouldShowNewGameModeNotfication needs four new mode-0
   * starts after enabling.
   */
  public static void setLifelinesEnabled(Context context, boolean enabled) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);

    boolean prevEnabled = getLifelinesEnabled(context);

    if (prevEnabled != enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(PREF_KEY_LIFELINES_ENABLED, enabled);
      if (prevEnabled == false && enabled == true) {
        edit.putInt(QkSettingsHelper.gameModeKey(0), 0);
      }
      edit.apply();
    }
  }

  /**
   * Toggles only when the requested state differs from the stored one, which isUsingNotification
   * reads with a default of on.
   */
  public static void setNotification(@NonNull Context context, boolean enabled) {
    if (!enabled && isUsingNotification(context) || enabled && !isUsingNotification(context)) {
      QkSettingsHelper.toggleNotification(context);
    }
  }

  /**
   * A null user is stored as -1, the getter's default.
   */
  public static void setRecentlyChallengedUser(Context context, User user) {
    long userId = user == null ? -1 : user.getId();
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    prefs.edit().putLong(PREF_KEY_CHALLENGED_USER, userId).apply();
  }

  /**
   * Stores a new registration id for the user in one commit; a null id writes nothing. If a
   * different id was stored, it moves to the previous-id key and the uploaded flag becomes false;
   * if the same id is stored again, the flag becomes true. The installed version code is recorded
   * when positive. Example: stored A, new B gives old=A, id=B, uploaded=false; stored A, new A
   * gives uploaded=true with no old id written.
   */
  public static void setRegId(Context context, long userId, String regId) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    Editor editor = settings.edit();

    String oldIdKey = oldIdKey(userId);
    String regIdKey = regIdKey(userId);

    String oldRegId = settings.getString(regIdKey, null);
    if (regId != null) {
      boolean isSameRegId = regId.equals(oldRegId);
      if (oldRegId != null && !isSameRegId) {
        editor.putString(oldIdKey, oldRegId);
      }
      editor.putString(regIdKey, regId);

      String isUploadedKey = uploadedKey(userId);

      if (isSameRegId) {
        editor.putBoolean(isUploadedKey, true);
      } else {
        editor.putBoolean(isUploadedKey, false);
      }

      String versionCodeKey = versionCodeKey(userId);
      int versionCode = getVersionCode(context);
      if (versionCode > 0) {
        editor.putInt(versionCodeKey, versionCode);
      }
    }
    editor.commit();
  }

  /**
   * Ignores null. Saves the serialized language synchronously, then applies its language and
   * country codes as the locale through QkLanguageHelper.
   */
  public static void setSelectedLanguage(Activity context, QkLanguage language) {
    if (language != null) {
      SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);
      Editor edit = prefs.edit();
      edit.putString(KEY_LOCALE_STRING, QkLanguage.serialize(language));
      edit.commit();

      QkLanguageHelper.setLocale(context, language.getLangCode(), language.getCountryCode());
    }
  }

  /**
   * Committed synchronously; both handleSuccessfullGamesReload and the reset branch of
   * handleFailedGamesReload clear it.
   */
  public static void setShouldRefreshGames(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);
    Editor editor = prefs.edit();
    editor.putBoolean(PREF_KEY_SHOULDREFRESH, true);
    editor.commit();
  }

  /**
   * Stored in the main settings file, unlike the other monthly-quiz flags, which use the game-mode
   * file; shouldShowMonthlyQuizRules reads it with a default of true.
   */
  public static void setShouldShowMonthlyQuizRules(Context ctx, boolean should) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    Editor edit = prefs.edit();
    edit.putBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, should);
    edit.apply();
  }

  /**
   * Writes only the per-user uploaded flag; unlike setRegId, it stores no version code.
   */
  public static void setVersionCode(Context context, long userId, boolean isUploaded) {
    SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    Editor editor = settings.edit();
    editor.putBoolean(uploadedKey(userId), isUploaded);

    editor.commit();
  }

  public static void setVoteBackoff(Context context, long backoff) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_GAME_MODE, 0);
    prefs.edit().putLong(KEY_VOTE_BACKOFF, backoff).apply();
  }

  public static void sethasSeenYearFinishedPopupForYear(Context ctx, int year) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_GAME_MODE, 0);

    prefs.edit().putBoolean(PREF_HAS_SEEN_YEAR_FINISHED_POPUP + year, true).apply();
  }

  /**
   * Returns true for any context.
   */
  public static boolean shouldCalculateUnreadMessageCheck(Context context) {
    return true;
  }

  /**
   * True when the user has no stored id, or when haveOldRegId reports a missing or changed version
   * code, so an app update leads to registering again.
   */
  public static boolean shouldCallRegister(Context context, long userId) {
    return getRegId(context, userId) == null || haveOldRegId(context, userId);
  }

  public static boolean shouldRefreshGames(Context context) {
    SharedPreferences prefs = getGameRefreshPrefs(context);

    boolean shouldRefresh = prefs.getBoolean(PREF_KEY_SHOULDREFRESH, false);

    return shouldRefresh;
  }

  /**
   * Ads are shown unless the package is premium, the user isFeo, or the product code is 2; unlike
   * hasPremiumFeatures, isFulmium is not checked.
   */
  public static boolean shouldShowAds(Context context, User user) {
    return !(isPremiumApp(context) || user.isFeo() || ProductHelper.getProduct(context) == 2);
  }

  public static boolean shouldShowMonthlyQuizRules(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean showRules = prefs.getBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, true);
    return showRules;
  }

  /**
   * All four must hold: the local CQM flag is on, it has not been seen, the fixed end time has not
   * passed, and the product code is not 2.
   */
  public static boolean shouldShowNewCqmNotification(Context mContext) {
    return getCqmEnabled(mContext) && !hasSeenCqm(mContext) && !QkSettingsHelper.hasCqmExpired() && ProductHelper.getProduct(mContext) != 2;
  }

  /**
   * True when lifelines are enabled, mode 0 has more than 3 starts and mode 1 has none. Example:
   * counts 4 and 0 give true; 3 and 0 give false, as do 5 and 1.
   */
  public static boolean shouldShowNewGameModeNotfication(Context context) {

    return QkSettingsHelper.getLifelinesEnabled(context) && QkSettingsHelper.getGameModesStarted(
        context,
        0)
        > 3
        && QkSettingsHelper.getGameModesStarted(context, 1) == 0;
  }

  /**
   * Combines the server setting read from the database with the local seen flag.
   */
  public static boolean shouldShowNewWiqNotification(Context mContext) {
    return QkSettingsHelper.getWiqEnabled(mContext) && !QkSettingsHelper.hasSeenWiq(mContext);
  }

  /**
   * True when an id is stored but not yet marked uploaded; handleRegId uses this to decide whether
   * to send it.
   */
  public static boolean shouldUpdateToGameServer(Context context, long userId) {
    return !isRegIdUploaded(context, userId) && getRegId(context, userId) != null;
  }

  /**
   * Starts the premium package through its launch intent; any exception from the lookup or the
   * start, including a package with no launch intent, is caught and ignored.
   */
  public static void startApp(Context context) {
    String premiumname = QkLanguageHelper.getPremiumAppName(context);

    PackageManager manager = context.getPackageManager();
    try {
      Intent i = manager.getLaunchIntentForPackage(premiumname);
      context.startActivity(i);
    } catch (Exception e) {

    }
  }

  /**
   * Inverts the stored notification flag, reading the default of on when the flag is unset.
   */
  public static void toggleNotification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION, true);
    Editor edit = prefs.edit();
    edit.putBoolean(PREF_KEY_NOTIFICATION, !on);
    edit.apply();
  }

  public static void toggleNotificationSound(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);
    Editor edit = prefs.edit();
    edit.putBoolean(PREF_KEY_NOTIFICATION_SOUND, !on);
    edit.apply();
  }

  public static void toggleNotificationVibrate(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_SETTINGS_NAME, 0);

    boolean on = prefs.getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);
    Editor edit = prefs.edit();
    edit.putBoolean(PREF_KEY_NOTIFICATION_VIBRATE, !on);
    edit.apply();
  }

  /**
   * Uses commit, so the new value is written before returning, unlike the notification toggles,
   * which use apply.
   */
  public static void toggleSound(Activity act) {
    SharedPreferences prefs = act.getSharedPreferences(PREF_SETTINGS_NAME, 0);
    boolean isOn = prefs.getBoolean(PREF_KEY_SOUND, true);
    Editor editor = prefs.edit();
    editor.putBoolean(PREF_KEY_SOUND, !isOn);
    editor.commit();
  }

  /**
   * Key for the uploaded flag; for example, user 42 gives is_uploaded42.
   */
  public static String uploadedKey(long userId) {
    return keyForUser(userId, KEY_IS_UPLOADED);
  }

  public static String versionCodeKey(long userId) {
    return keyForUser(userId, KEY_VERSION_CODE);
  }

  /**
   * Server configuration values, set by the constructor and read through getters; only the corner
   * fields, current user id and refresh frequency have setters.
   */
  private String action;
  private String adProvider;
  private int autoFullRefreshFreq;
  private String coinBundles;
  private String cornerImageURL;
  private String cornerURL;
  private long currentUserID;
  private double feoSeconds;
  private int giveUpPointLoss;

  private double premiumPopupFrequency;
  private int refreshFrequency;
  private String override;
  private double splashFrequency;

  private long startingCoins;
  private long freeCoinGenerationTime;
  private long freeCoinGenerationAmount;

  private int imageQuestionRetries;

  private double lifelineAdFrequency;
  private String lifelines;
  private boolean isUsingLifeLineMode;
  // Maximum number of games that a free user can play
  private int maxFreeGames;

  private boolean isFbAnalyticsEnabled;
  private boolean isCqmEnabled;
  private boolean isReviewPopupEnabled;
  private final boolean isWiqEnabled;
  private final boolean isPromoCodeEnabled;
  private final boolean isRecommendedOpponentsEnabled;

  private float adFrequency;
  private long promoID;

  /**
   * cornerImageURL, cornerURL and action are kept only when cornerURL is non-empty, action is
   * tv_full or tvn, or promoID is positive; otherwise they stay null. Example: an empty cornerURL,
   * another action and promoID 0 leave all three null, while promoID 3 keeps them whatever
   * cornerURL holds.
   */
  public QkSettingsHelper(double feoSeconds, int maxFreeGames, int giveUpPointLoss,
      double premiumPopupFrequency, double splashFrequency, String adProvider,
      long currentUserID, int refreshFrequency, int autoFullRefreshFreq,
      String cornerImageURL, String cornerURL, String action, String override, String coinBundles,
      String lifelines, long freeCoinGenerationTime, long freeCoinGenerationAmount,
      double lifelineAdFrequency, boolean isUsingLifeLineMode, long startingCoins,
      int imageQuestionRetries, boolean isFbAnalyticsEnabled, boolean isCqmEnabled,
      boolean isReviewPopupEnabled, boolean isWiqEnabled, boolean isPromoCodeEnabled,
      boolean isRecommendedOpponentsEnabled, float adFrequency, long promoID) {
    super();
    this.feoSeconds = feoSeconds;
    this.maxFreeGames = maxFreeGames;
    this.giveUpPointLoss = giveUpPointLoss;
    this.premiumPopupFrequency = premiumPopupFrequency;
    this.splashFrequency = splashFrequency;
    this.adProvider = adProvider;
    this.currentUserID = currentUserID;
    this.refreshFrequency = refreshFrequency;
    this.autoFullRefreshFreq = autoFullRefreshFreq;
    this.override = override;
    this.coinBundles = coinBundles;
    this.lifelines = lifelines;
    this.freeCoinGenerationAmount = freeCoinGenerationAmount;
    this.freeCoinGenerationTime = freeCoinGenerationTime;
    this.lifelineAdFrequency = lifelineAdFrequency;
    this.isUsingLifeLineMode = isUsingLifeLineMode;
    this.startingCoins = startingCoins;
    this.imageQuestionRetries = imageQuestionRetries;

    this.isFbAnalyticsEnabled = isFbAnalyticsEnabled;
    this.isCqmEnabled = isCqmEnabled;
    this.isReviewPopupEnabled = isReviewPopupEnabled;
    this.isWiqEnabled = isWiqEnabled;
    this.isPromoCodeEnabled = isPromoCodeEnabled;
    this.isRecommendedOpponentsEnabled = isRecommendedOpponentsEnabled;

    this.adFrequency = adFrequency;
    this.promoID = promoID;

    boolean hasCorner = (cornerURL != null) && !cornerURL.equals("");
    boolean isTV = "tv_full".equals(action) || "tvn".equals(action);

    if (hasCorner || isTV || promoID > 0) {
      this.cornerImageURL = cornerImageURL;
      this.cornerURL = cornerURL;
      this.action = action;
    }

  }

  public String getAction() {
    return action;
  }

  public float getAdFrequency() {
    return adFrequency;
  }

  public String getAdProvider() {
    return adProvider;
  }

  public int getAutoFullRefreshFreq() {
    return autoFullRefreshFreq;
  }

  /**
   * Returns the cached object for a sku, or builds one from the coin bundle JSON, which is parsed
   * on first use and kept in coinBundlesJson. Returns null and caches nothing when coinBundles is
   * null.
   */
  public QkCoinsData getCoinBundleDetails(String sku) {
    if (qkCoinsInventory.containsKey(sku)) {
      return qkCoinsInventory.get(sku);
    } else {
      if (coinBundles == null) {
        Log.d("yo", "Coins bundle json is null!");
        return null;
      } else {
        if (coinBundlesJson == null) {
          try {
            coinBundlesJson = new JSONObject(coinBundles);
          } catch (JSONException e) {
          }
          Log.d("yo", "Using coins bundle json from server=" + coinBundles);
        }
        // A sku absent from the JSON still gets an object, built from optJSONObject's null, and it
        // is cached like any other.
        QkCoinsData qkCoinsData = new QkCoinsData(sku);
        qkCoinsData.setData(coinBundlesJson.optJSONObject(sku));
        qkCoinsInventory.put(sku, qkCoinsData);
        return qkCoinsData;
      }
    }
  }

  public String getCoinBundles() {
    return coinBundles;
  }

  public String getCornerImageURL() {
    return cornerImageURL;
  }

  public String getCornerURL() {
    return cornerURL;
  }

  public long getCurrentUserID() {
    return currentUserID;
  }

  public double getFeoSeconds() {
    return feoSeconds;
  }

  public long getFreeCoinGenerationAmount() {
    return freeCoinGenerationAmount;
  }

  public long getFreeCoinGenerationTime() {
    return freeCoinGenerationTime;
  }

  public int getGiveUpPointLoss() {
    return giveUpPointLoss;
  }

  /**
   * Every instance reports SETTINGS_ID, which is 1.
   */
  @Override
  public long getId() {
    return SETTINGS_ID;
  }

  public int getImageQuestionRetries() {
    return imageQuestionRetries;
  }

  public double getLifelineAdFrequency() {
    return lifelineAdFrequency;
  }

  /**
   * Returns the cached object for a lifeline type, or builds one from the lifelines JSON, looked
   * up by the type as a string key; type 3 reads key "3". Returns null and caches nothing when
   * lifelines is null.
   */
  public QkLifelineViewData getLifelineDetails(int lifeLine) {
    if (qkLifelineInventory.containsKey(lifeLine)) {
      return qkLifelineInventory.get(lifeLine);
    } else {
      if (lifelines == null) {
        Log.d("yo", "lifelines json is null!");
        return null;
      } else {
        if (lifelinesJson == null) {
          try {
            lifelinesJson = new JSONObject(lifelines);
          } catch (JSONException e) {
          }
          Log.d("yo", "Using lifeline json from server=" + lifelines);
        }
        QkLifelineViewData qkLifeLineData = new QkLifelineViewData();
        qkLifeLineData.setType(lifeLine);
        qkLifeLineData.setData(lifelinesJson.optJSONObject("" + lifeLine));
        qkLifelineInventory.put(lifeLine, qkLifeLineData);
        return qkLifeLineData;
      }
    }
  }

  public String getLifelines() {
    return lifelines;
  }

  public int getMaxFreeGames() {
    return maxFreeGames;
  }

  /**
   * Parses override on every call instead of using overrideJson; returns an empty string when
   * override is null or is not valid JSON.
   */
  public String getMonthlyQuizMenuName() {
    String msg = "";
    try {
      if (override != null) {
        JSONObject overrideData = new JSONObject(override);
        msg = QkJson.getString(overrideData, "QUIZZES_MENU_NAME");
      }
    } catch (JSONException e) {
    }
    return msg;
  }

  public String getOverride() {
    return override;
  }

  public double getPremiumPopupFrequency() {
    return premiumPopupFrequency;
  }

  /**
   * Starts from the upgrade_price resource. When override parses, a non-empty UPGRADE_PRICE value
   * replaces the resource string. The parsed override is cached in overrideJson, so later calls
   * skip parsing.
   */
  public String getPrice(Context ctx) {
    String price = ctx.getString(R.string.upgrade_price);
    if (override == null) {
      Log.d("yo", "override json is null!");
    } else {
      if (overrideJson == null) {
        try {
          overrideJson = new JSONObject(override);
        } catch (JSONException e) {
        }
        Log.d("yo", "Using override json from server=" + override);
      }
      if (overrideJson != null) {
        String jsonPrice = QkJson.getString(overrideJson, "UPGRADE_PRICE");
        if (jsonPrice != null && !jsonPrice.isEmpty()) {
          price = jsonPrice;
          Log.d("yo", "Using override price!");
        }
      }
    }
    return price;
  }

  public long getPromoID() {
    return promoID;
  }

  public int getRefreshFrequency() {
    return refreshFrequency;
  }

  public double getSplashFrequency() {
    return splashFrequency;
  }

  public long getStartingCoins() {
    return startingCoins;
  }

  /**
   * True only when both JSON strings are present and non-empty; empty strings count as missing.
   */
  public boolean hasLifelineAndCoinsData() {
    if (lifelines != null && coinBundles != null && !lifelines.isEmpty() && !coinBundles.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isCqmEnabled() {
    return isCqmEnabled;
  }

  public boolean isFbAnalyticsEnabled() {
    return isFbAnalyticsEnabled;
  }

  public boolean isPromoCodeEnabled() {
    return isPromoCodeEnabled;
  }

  public boolean isRecommendedOpponentsEnabled() {
    return isRecommendedOpponentsEnabled;
  }

  public boolean isReviewPopupEnabled() {
    return isReviewPopupEnabled;
  }

  public boolean isUsingLifeLineMode() {
    return isUsingLifeLineMode;
  }

  /**
   * Combines the server flag with an API level check, so devices below SDK 11 report false.
   */
  public boolean isWiqEnabled() {
    return isWiqEnabled && Build.VERSION.SDK_INT >= 11;
  }

  /**
   * The setters write the fields directly, without the constructor's rule that drops corner fields
   * when there is no corner URL, TV action or promo id.
   */
  public void setCornerImageURL(String cornerImageURL) {
    this.cornerImageURL = cornerImageURL;
  }

  public void setCornerURL(String cornerURL) {
    this.cornerURL = cornerURL;
  }

  public void setCurrentUserID(long currentUserID) {
    this.currentUserID = currentUserID;
  }

  public void setRefreshFrequency(int refreshFrequency) {
    this.refreshFrequency = refreshFrequency;
  }
}
