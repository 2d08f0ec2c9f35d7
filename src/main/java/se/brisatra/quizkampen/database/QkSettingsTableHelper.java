/*
 * Maps one settings object to and from a single SQLite table. Each column name is a constant,
 * getCreateTableString gives each column its SQL type, getContentValuesUpdate writes every getter
 * into ContentValues under those names, and getRowObject reads the same columns back by name and
 * passes them in order to the settings constructor. The add* methods bring a table created before
 * some columns existed up to the current layout. Most of them first probe for the column and alter
 * only when it is missing; the others alter unconditionally. Adding a setting means changing the
 * constant, the create string, the write, the read and a migration together.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Supplies the table name and the row-mapping hooks for the generic table helper, plus the schema
 * migrations for this table.
 */
public class QkSettingsTableHelper extends AbstractTableHelper<QkSettingsHelper> {

	private static final String TABLE_SETTINGS = "qk_settings";

	/**
	 * These strings are the stored column names and do not always match the constant names (for
	 * example KEY_PREMIUM_POPUP_FREQUENCY is stored as "ppf"). Existing databases keep whatever
	 * name was used when the column was created or added, so changing a string here breaks reads
	 * and writes against those tables.
	 */
	private static final String KEY_PROMO_ID = "promo_id";
	private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";
	private static final String KEY_WIQ_ENABLED = "wiq_enabled";
	private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
	private static final String KEY_CQM_ENABLED = "cqm_enabled";
	private static final String KEY_RECOMMENDED_OPPONENTS_ENABLED = "recommended_opponents_enabled";
	private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";
	private static final String KEY_FB_IS_ANALYTICS_ENABLED = "fba_enabled";
	private static final String KEY_AD_PROVIDER = "ad_provider";
	private static final String KEY_FULL_REFRESH_FREQUENCY = "full_refresh_frequency";
	private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";
	private static final String KEY_CURRENT_USER_ID = "current_user_id";
	private static final String KEY_SPLASH_FREQUENCY = "splash_freq";
	private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
	private static final String KEY_AD_FREQUENCY = "ad_frequency";
	private static final String KEY_LIFELINE_AD_FREQUENCY = "lifeline_ad_frequency";
	private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
	private static final String KEY_FEO_SECONDS = "feo_seconds";
	/**
	 * These four column names are the uppercase constant names themselves, and SQL uses them
	 * exactly as written.
	 */
	private static final String KEY_CORNER_IMAGE_URL = "KEY_CORNER_IMAGE_URL";
	private static final String KEY_CORNER_URL = "KEY_CORNER_URL";
	private static final String KEY_CORNER_ACTION = "KEY_CORNER_ACTION";
	private static final String KEY_OVERRIDE = "KEY_OVERRIDE";
	private static final String KEY_COIN_BUNDLES = "coin_bundles";
	private static final String KEY_LIFELINES = "lifelines";
	private static final String KEY_COIN_GENERATION_TIME = "free_coin_generation_time";
	private static final String KEY_COIN_GENERATION_AMOUNT = "n_free_coins_per_generation";
	private static final String KEY_STARTING_COINS = "n_starting_coins";
	private static final String KEY_IS_USING_LIFELINE_MODE = "is_using_lifeline_mode";
	private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";

	/**
	 * The table name is passed to the superclass, and the migrations below build their SQL from
	 * getTableName().
	 */
	public QkSettingsTableHelper() {
		super(TABLE_SETTINGS);
	}

	@Override
	protected ContentValues getContentValuesInsert(QkSettingsHelper qk) {
		// Insert and update write the same set of columns, including "id", so a new row takes its
		// primary key from the object rather than having SQLite choose one.
		return getContentValuesUpdate(qk);
	}

	@Override
	protected ContentValues getContentValuesUpdate(QkSettingsHelper qk) {
		ContentValues values = new ContentValues();

		// The primary key is part of the update values too, so an update also rewrites the id
		// column with the object's id.
		values.put("id", qk.getId());

		values.put(KEY_AD_PROVIDER, qk.getAdProvider());
		values.put(KEY_FEO_SECONDS, qk.getFeoSeconds());
		values.put(KEY_GIVE_UP_POINT_LOSS, qk.getGiveUpPointLoss());
		values.put(KEY_MAX_N_FREE_GAMES, qk.getMaxFreeGames());
		values.put(KEY_PREMIUM_POPUP_FREQUENCY, qk.getPremiumPopupFrequency());
		values.put(KEY_LIFELINE_AD_FREQUENCY, qk.getLifelineAdFrequency());
		values.put(KEY_SPLASH_FREQUENCY, qk.getSplashFrequency());
		values.put(KEY_CURRENT_USER_ID, qk.getCurrentUserID());
		values.put(KEY_REFRESH_FREQUENCY, qk.getRefreshFrequency());
		// The getter getAutoFullRefreshFreq feeds the full_refresh_frequency column, which
		// getRowObject reads back as fullRefreshFrequency.
		values.put(KEY_FULL_REFRESH_FREQUENCY, qk.getAutoFullRefreshFreq());
		values.put(KEY_CORNER_IMAGE_URL, qk.getCornerImageURL());
		values.put(KEY_CORNER_URL, qk.getCornerURL());
		values.put(KEY_CORNER_ACTION, qk.getAction());
		values.put(KEY_OVERRIDE, qk.getOverride());
		values.put(KEY_COIN_BUNDLES, qk.getCoinBundles());
		values.put(KEY_LIFELINES, qk.getLifelines());
		values.put(KEY_COIN_GENERATION_AMOUNT, qk.getFreeCoinGenerationAmount());
		values.put(KEY_COIN_GENERATION_TIME, qk.getFreeCoinGenerationTime());
		// Booleans are stored as integers, and getRowObject turns them back into booleans with
		// getInt > 0.
		values.put(KEY_IS_USING_LIFELINE_MODE, qk.isUsingLifeLineMode());
		values.put(KEY_STARTING_COINS, qk.getStartingCoins());
		values.put(KEY_IMAGE_QUESTION_RETRIES, qk.getImageQuestionRetries());
		values.put(KEY_FB_IS_ANALYTICS_ENABLED, qk.isFbAnalyticsEnabled());
		values.put(KEY_CQM_ENABLED, qk.isCqmEnabled());
		values.put(KEY_REVIEW_POPUP_ENABLED, qk.isReviewPopupEnabled());
		values.put(KEY_WIQ_ENABLED, qk.isWiqEnabled());
		values.put(KEY_PROMO_CODE_ENABLED, qk.isPromoCodeEnabled());
		values.put(KEY_RECOMMENDED_OPPONENTS_ENABLED, qk.isRecommendedOpponentsEnabled());
		values.put(KEY_AD_FREQUENCY, qk.getAdFrequency());
		values.put(KEY_PROMO_ID, qk.getPromoID());
		return values;
	}

	@Override
	protected String getCreateTableString(){
		// Every column that a migration adds is already in this statement, so a freshly created
		// table needs no migration. The unconditional migrations must therefore run only on tables
		// created before those columns existed. BOOLEAN is only a declared type name to SQLite and
		// gives the column numeric affinity.
		return "CREATE TABLE "
				+ TABLE_SETTINGS + "("
				+ "id" + " INTEGER PRIMARY KEY,"
				+ KEY_SPLASH_FREQUENCY + " REAL,"
				+ KEY_AD_PROVIDER + " TEXT,"
				+ KEY_PREMIUM_POPUP_FREQUENCY + " REAL,"
				+ KEY_LIFELINE_AD_FREQUENCY + " REAL,"
				+ KEY_MAX_N_FREE_GAMES + " INTEGER,"
				+ KEY_GIVE_UP_POINT_LOSS + " INTEGER,"
				+ KEY_FEO_SECONDS + " INTEGER,"
				+ KEY_CURRENT_USER_ID + " INTEGER,"
				+ KEY_REFRESH_FREQUENCY + " INTEGER,"
				+ KEY_FULL_REFRESH_FREQUENCY + " INTEGER, "
				+ KEY_CORNER_IMAGE_URL + " TEXT,"
				+ KEY_CORNER_URL + " TEXT, "
				+ KEY_CORNER_ACTION + " TEXT, "
				+ KEY_OVERRIDE + " TEXT, "
				+ KEY_COIN_BUNDLES + " TEXT, "
				+ KEY_LIFELINES + " TEXT,"
				+ KEY_COIN_GENERATION_TIME + " INTEGER, "
				+ KEY_COIN_GENERATION_AMOUNT + " INTEGER,"
				+ KEY_STARTING_COINS + " INTEGER,"
				+ KEY_IMAGE_QUESTION_RETRIES + " INTEGER,"
				+ KEY_FB_IS_ANALYTICS_ENABLED + " BOOLEAN,"
				+ KEY_CQM_ENABLED + " BOOLEAN,"
				+ KEY_REVIEW_POPUP_ENABLED + " BOOLEAN,"
				+ KEY_IS_USING_LIFELINE_MODE + " BOOLEAN,"
				+ KEY_WIQ_ENABLED + " BOOLEAN,"
				+ KEY_PROMO_CODE_ENABLED + " BOOLEAN,"
				+ KEY_RECOMMENDED_OPPONENTS_ENABLED + " BOOLEAN,"
				+ KEY_AD_FREQUENCY + " REAL,"
				+ KEY_PROMO_ID + " INTEGER"
				+ ")";
	}

	@Override
	protected QkSettingsHelper getRowObject(Cursor cursor){
		// Each column is looked up by name, so the column order in the create string does not
		// matter. The cursor must be positioned on a row that contains every one of these columns.
		float splashFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_SPLASH_FREQUENCY));
		String adProvider = cursor.getString(cursor.getColumnIndex(KEY_AD_PROVIDER));
		float premiumPopupFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_PREMIUM_POPUP_FREQUENCY));
		float lifelineAdFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_LIFELINE_AD_FREQUENCY));
		int maxFreeGames = cursor.getInt(cursor.getColumnIndex(KEY_MAX_N_FREE_GAMES));
		int giveUpPointLoss = cursor.getInt(cursor.getColumnIndex(KEY_GIVE_UP_POINT_LOSS));
		int feoSeconds = cursor.getInt(cursor.getColumnIndex(KEY_FEO_SECONDS));
		long currentUserID = cursor.getLong(cursor.getColumnIndex(KEY_CURRENT_USER_ID));
		int refreshFrequency = cursor.getInt(cursor.getColumnIndex(KEY_REFRESH_FREQUENCY));
		int fullRefreshFrequency = cursor.getInt(cursor.getColumnIndex(KEY_FULL_REFRESH_FREQUENCY));
		String cornerImageURL = cursor.getString(cursor.getColumnIndex(KEY_CORNER_IMAGE_URL));
		String cornerURL = cursor.getString(cursor.getColumnIndex(KEY_CORNER_URL));
		String action = cursor.getString(cursor.getColumnIndex(KEY_CORNER_ACTION));
		String override = cursor.getString(cursor.getColumnIndex(KEY_OVERRIDE));
		String coinBundles = cursor.getString(cursor.getColumnIndex(KEY_COIN_BUNDLES));
		String lifelines = cursor.getString(cursor.getColumnIndex(KEY_LIFELINES));
		// Coin generation time, coin generation amount and starting coins are read as long, and
		// SQLite INTEGER columns can hold 64-bit values.
		long freeCoinGenerationTime = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_TIME));
		long freeCoinGenerationAmount = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_AMOUNT));
		long startingCoins = cursor.getLong(cursor.getColumnIndex(KEY_STARTING_COINS));
		// The boolean flags are true for any positive stored integer. Rows that existed before a
		// BOOLEAN column was added hold NULL there, because those migrations add no default.
		boolean isUsingLifelineMode = cursor.getInt(cursor.getColumnIndex(KEY_IS_USING_LIFELINE_MODE)) > 0;
		int imageQuestionRetries = cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES));
		boolean fbAnalyticsEnabled = cursor.getInt(cursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED)) > 0;
		boolean cqmEnabled = cursor.getInt(cursor.getColumnIndex(KEY_CQM_ENABLED)) > 0;
		boolean shouldShowReviewPopup = cursor.getInt(cursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED)) > 0;
		boolean wiqEnabled = cursor.getInt(cursor.getColumnIndex(KEY_WIQ_ENABLED)) > 0;
		boolean promoCodeEnabled = cursor.getInt(cursor.getColumnIndex(KEY_PROMO_CODE_ENABLED)) > 0;
		boolean recommendedOpponentsEnabled = cursor.getInt(cursor.getColumnIndex(KEY_RECOMMENDED_OPPONENTS_ENABLED)) > 0;
		float adFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_AD_FREQUENCY));
		long promoID = cursor.getLong(cursor.getColumnIndex(KEY_PROMO_ID));

		// Arguments are positional, and the order here differs from the read order above. Several
		// neighbours share a type: premiumPopupFrequency and splashFrequency are both float, and
		// the three coin values are long. Swapping two of them still compiles but stores settings
		// in the wrong fields.
		return new QkSettingsHelper(feoSeconds, maxFreeGames, giveUpPointLoss, premiumPopupFrequency,
									splashFrequency, adProvider, currentUserID, refreshFrequency, fullRefreshFrequency,
									cornerImageURL, cornerURL, action, override, coinBundles, lifelines, freeCoinGenerationTime, freeCoinGenerationAmount,
									lifelineAdFrequency, isUsingLifelineMode, startingCoins, imageQuestionRetries,
									fbAnalyticsEnabled, cqmEnabled, shouldShowReviewPopup, wiqEnabled, promoCodeEnabled, recommendedOpponentsEnabled,
									adFrequency, promoID);
	}

	public void addIsCqmEnabled(SQLiteDatabase database){
		// A LIMIT 0 query returns no rows but still describes the table's columns. getColumnIndex
		// therefore returns -1 exactly when the column is missing, and a second call to this
		// method does nothing.
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_CQM_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// The cursor is closed in both branches before any ALTER runs. Existing rows get NULL
			// in the new column.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CQM_ENABLED + " BOOLEAN");
		}
	}

	public void addIsFbAnalyticsEnabled(SQLiteDatabase database){
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// Same probe-then-add pattern as addIsCqmEnabled, for the analytics flag.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_FB_IS_ANALYTICS_ENABLED + " BOOLEAN");
		}
	}

	public void addUrlColumns(SQLiteDatabase database) {
		// Unlike the probing migrations, these statements run without checking for existing
		// columns. The caller must invoke this only on a table that lacks all three columns. If
		// one statement throws, the statements after it do not run.
		String sql1 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CORNER_IMAGE_URL + " TEXT";
		String sql2 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CORNER_URL + " TEXT";
		String sql3 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CORNER_ACTION + " TEXT";

		database.execSQL(sql1);
		database.execSQL(sql2);
		database.execSQL(sql3);
	}

	public void addAdFrequency(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		// REAL matches the type the create string gives ad_frequency, so the column ends up the
		// same whether it was created or migrated.
		if (cursor.getColumnIndex(KEY_AD_FREQUENCY) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_AD_FREQUENCY + " REAL");
		}
	}

	public void addLifelineCoins(SQLiteDatabase database) {
		// SQLite adds one column per ALTER TABLE statement, so six separate statements are
		// executed in order. None is guarded, so this must run only on a table that has none of
		// these columns, and a failure partway leaves the earlier columns added.
		String sql1 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_COIN_BUNDLES + " TEXT";
		String sql2 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_LIFELINES + " TEXT";
		String sql3 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_COIN_GENERATION_AMOUNT + " INTEGER";
		String sql4 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_COIN_GENERATION_TIME + " INTEGER";
		String sql5 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_LIFELINE_AD_FREQUENCY + " REAL";
		String sql6 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IS_USING_LIFELINE_MODE + " BOOLEAN";

		database.execSQL(sql1);
		database.execSQL(sql2);
		database.execSQL(sql3);
		database.execSQL(sql4);
		database.execSQL(sql5);
		database.execSQL(sql6);
	}

	public void addFreqColumn(SQLiteDatabase database) {
		// This runs unconditionally, so it must be called only while full_refresh_frequency is
		// absent.
		String sql1 = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_FULL_REFRESH_FREQUENCY + " INTEGER";

		database.execSQL(sql1);
	}

	public void addOverrideColumn(SQLiteDatabase database) {
		// This runs unconditionally, so it must be called only while the override column is
		// absent.
		String sql = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OVERRIDE + " TEXT";

		database.execSQL(sql);
	}

	public void addStartingCoins(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_STARTING_COINS) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// DEFAULT 0 makes existing rows read 0 starting coins instead of NULL, unlike the
			// boolean migrations, which add no default.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_STARTING_COINS + " INTEGER DEFAULT 0");
		}
	}

	public void addImageQuestionRetries(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// Existing rows also get 0 retries here through the default.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IMAGE_QUESTION_RETRIES + " INTEGER DEFAULT 0");
		}
	}

	public void addPromoID(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_PROMO_ID) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// No default is given, so rows that predate this column hold NULL for promo_id.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_PROMO_ID + " INTEGER");
		}
	}

	public void addIsReviewPopupEnabled(SQLiteDatabase database){
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// The review popup flag column is added with no default, so existing rows hold NULL
			// and getRowObject treats the flag as not enabled.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_REVIEW_POPUP_ENABLED + " BOOLEAN");
		}
	}

	public void addIsWiqEnabled(SQLiteDatabase database){
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_WIQ_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// Same probe as the other flags; the wiq column is added as BOOLEAN only when the
			// probe reports -1.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_WIQ_ENABLED + " BOOLEAN");
		}
	}

	public void addIsPromoCodeEnabled(SQLiteDatabase database){
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_PROMO_CODE_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// Adds the promo code flag only when missing; existing rows stay NULL.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_PROMO_CODE_ENABLED + " BOOLEAN");
		}
	}

	public void addIsRecommendedOpponentsEnabled(SQLiteDatabase database){
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);

		if (cursor.getColumnIndex(KEY_RECOMMENDED_OPPONENTS_ENABLED) != -1) {
			// Column exists
			cursor.close();
		} else {
			// Does not exist: create it
			cursor.close();
			// Adds the recommended opponents flag with the same BOOLEAN type the create string
			// uses.
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_RECOMMENDED_OPPONENTS_ENABLED + " BOOLEAN");
		}
	}
}
