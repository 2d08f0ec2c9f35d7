/*
 * Stores and loads User records in the SQLite table qk_users, turning each row into a User and
 * each User back into column values. getCreateTableString gives the full schema for a new
 * database, while the add*Column methods each run ALTER TABLE to bring an older table up to that
 * schema. Methods that take an SQLiteOpenHelper get a connection from DatabaseHandler.getDatabase
 * and hand the returned key back to DatabaseHandler.closeDatabase when done. setApnTokenUploaded
 * instead works on a database the caller has already opened. Some columns, such as latest_date and
 * the coin fields, can also be read or written alone by user id.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * Table helper for users; the constructor passes the table name to the superclass, and every
 * statement here gets it back through getTableName.
 */
public class QkUserTableHelper extends AbstractTableHelper<User> {
    /**
     * Only tt2 is read into and written from a User in this class; tt is created and added by
     * migration but this class never reads or writes it.
     */
    public static final String KEY_TT = "tt";
    public static final String KEY_TT2 = "tt2";
    public static final String KEY_AVATAR_CODE = "avatar_code";
    public static final String KEY_FACEBOOK_ID = "facebook_id";
    public static final String KEY_VK_ID = "vk_id";
    /**
     * Left out of getContentValuesUpdate, so saving a whole User never changes this column; only
     * setLatestDate writes it.
     */
    public static final String KEY_LATEST_DATE = "latest_date";
    public static final String KEY_APN_TOKEN_UPLOADED = "apn_token_uploaded";
    public static final String KEY_GENDER = "gender";
    public static final String TABLE_USERS = "qk_users";
    public static final String KEY_USER_NAME = "name";
    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_USER_APN_TOKEN = "apn_token";
    public static final String KEY_USER_QUESTION_CONTRIBUTOR = "qc";
    public static final String KEY_USER_BOARD_GAME_PLAYER = "bgp";
    public static final String KEY_USER_SHOW_GIFT = "show_gift";
    public static final String KEY_USER_FEO = "feo";
    public static final String KEY_USER_FULMIUM = "fulmium";
    public static final String KEY_USER_COINS = "coins";
    private static final String KEY_USER_TAGLINE = "tagline";
    public static final String KEY_USER_COINS_TO_GENERATE = "coins_to_generate";
    public static final String KEY_USER_COINS_NEXT_GENERATION = "coins_next_generation";
    public static final String KEY_USER_COINS_UNSYNCED = "coins_unsynced";


    public QkUserTableHelper() {
        super(TABLE_USERS);
    }

    /**
     * SQLite rejects ADD COLUMN for a column that already exists, so this method and the other
     * unchecked add methods must run only on tables that lack the column.
     */
    public void addTvTokenColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_TT + " TEXT DEFAULT NULL");
    }

    public void addNewTvTokenColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_TT2 + " TEXT DEFAULT NULL");
    }

    public void addFacebookColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_GENDER + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_FACEBOOK_ID + " TEXT DEFAULT NULL");
    }

    public void addBoardGamePlayerColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_BOARD_GAME_PLAYER + " INTEGER DEFAULT 0");
    }

    public void addShowGiftColumn(SQLiteDatabase db) {


        // LIMIT 0 returns no rows, but the cursor still lists every column name, so getColumnIndex
        // gives -1 exactly when show_gift is missing and the ALTER can run.
        Cursor c = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        int columnIndex = c.getColumnIndex(KEY_USER_SHOW_GIFT);
        if (columnIndex != -1) {
            c.close();
        } else {
            // The probe cursor is closed before the ALTER runs, and also in the branch that does
            // nothing.
            c.close();
            db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_SHOW_GIFT + " INTEGER DEFAULT 0");

        }
    }

    public void addVkColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_VK_ID + " TEXT DEFAULT NULL");
    }

    public void addMessageColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_LATEST_DATE + " TEXT DEFAULT NULL");
    }

    public void addFulmiumColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_FULMIUM + " INTEGER DEFAULT 0");
    }

    /**
     * Adds all four coin columns in one step; each defaults to 0, matching the create statement,
     * so existing rows read as zero coins.
     */
    public void addCoinsColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_COINS + " INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_COINS_TO_GENERATE + " INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_COINS_NEXT_GENERATION + " INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_COINS_UNSYNCED + " INTEGER DEFAULT 0");
    }


    public void addTagLineColumn(@NonNull SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_USER_TAGLINE + " TEXT DEFAULT NULL");
    }

    @Override
    protected String getCreateTableString() {
        // Includes every column the add methods create, so a new database needs none of those
        // migrations. id is INTEGER PRIMARY KEY; the coin columns default to 0, and the other
        // columns default to NULL.
        return "CREATE TABLE qk_users(" +
                "id INTEGER PRIMARY KEY," +
                KEY_USER_NAME + " TEXT," +
                KEY_USER_EMAIL + " TEXT," +
                KEY_AVATAR_CODE + " TEXT," +
                KEY_USER_APN_TOKEN + " TEXT," +
                KEY_APN_TOKEN_UPLOADED + " INTEGER," +
                KEY_USER_QUESTION_CONTRIBUTOR + " INTEGER," +
                KEY_USER_BOARD_GAME_PLAYER + " INTEGER," +
                KEY_USER_SHOW_GIFT + " INTEGER," +
                KEY_USER_FEO + " INTEGER," +
                KEY_FACEBOOK_ID + " TEXT," +
                KEY_VK_ID + " TEXT," +
                KEY_GENDER + " TEXT," +
                KEY_LATEST_DATE + " TEXT," +
                KEY_USER_FULMIUM + " INTEGER," +
                KEY_TT + " TEXT," +
                KEY_TT2 + " TEXT," +
                KEY_USER_COINS + " INTEGER DEFAULT 0," +
                KEY_USER_COINS_TO_GENERATE + " INTEGER DEFAULT 0," +
                KEY_USER_COINS_NEXT_GENERATION + " INTEGER DEFAULT 0," +
                KEY_USER_TAGLINE + " TEXT," +
                KEY_USER_COINS_UNSYNCED + " INTEGER DEFAULT 0" +
                ")";
    }

    @Override
    protected User getRowObject(Cursor cursor) {
        // Every named column must be present, because getColumnIndex gives -1 for a missing one;
        // the table must therefore be fully migrated before rows are read.
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex(KEY_USER_NAME));
        String email = cursor.getString(cursor.getColumnIndex(KEY_USER_EMAIL));
        String apnToken = cursor.getString(cursor.getColumnIndex(KEY_USER_APN_TOKEN));
        String avatar = cursor.getString(cursor.getColumnIndex(KEY_AVATAR_CODE));
        // Flags are stored as integers, and any value above 0 counts as true, so both 0 and
        // negative values read as false.
        boolean apnTokenUploaded = cursor.getInt(cursor.getColumnIndex(KEY_APN_TOKEN_UPLOADED)) > 0;
        boolean oef = cursor.getInt(cursor.getColumnIndex(KEY_USER_FEO)) > 0;
        boolean fulmium = cursor.getInt(cursor.getColumnIndex(KEY_USER_FULMIUM)) > 0;
        boolean questionContributor = cursor.getInt(cursor.getColumnIndex(KEY_USER_QUESTION_CONTRIBUTOR)) > 0;
        boolean boardGamePlayer = cursor.getInt(cursor.getColumnIndex(KEY_USER_BOARD_GAME_PLAYER)) > 0;
        boolean showGift = cursor.getInt(cursor.getColumnIndex(KEY_USER_SHOW_GIFT)) > 0;
        String fb = cursor.getString(cursor.getColumnIndex(KEY_FACEBOOK_ID));
        String vk = cursor.getString(cursor.getColumnIndex(KEY_VK_ID));
        String gender = cursor.getString(cursor.getColumnIndex(KEY_GENDER));
        // The TV token comes only from the tt2 column.
        String tvToken = cursor.getString(cursor.getColumnIndex(KEY_TT2));
        long coins = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS));
        long toGenerate = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_TO_GENERATE));
        long nextGeneration = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_NEXT_GENERATION));
        long coinsUnsynced = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_UNSYNCED));
        String tagLine = cursor.getString(cursor.getColumnIndex(KEY_USER_TAGLINE));


        User user = UserFactory.createUser(id, name, avatar, tagLine);
        user.setEmail(email);
        user.setApnTokenUploaded(apnTokenUploaded);
        user.setApnTokenDeprecated(apnToken);
        user.setOef(oef);
        user.setQuestionContributor(questionContributor);
        user.setBoardGamePlayer(boardGamePlayer);
        user.setShowGift(showGift);
        user.setFacebookId(fb);
        user.setVkId(vk);
        user.setGender(gender);
        user.setFulmium(fulmium);
        user.setTvToken(tvToken);
        // Coin balance, coins still to generate and the next generation time are set together,
        // while the unsynced count is set on its own.
        user.setCoins(coins, toGenerate, nextGeneration);

        user.setUnsyncedCoins(coinsUnsynced);

        // Marks the object as loaded from the local table, so getContentValuesUpdate will write
        // its unsynced coin count back when it is saved.
        user.fromServer = false;
        return user;
    }

    /**
     * Updates only latest_date for the given id; if no row has that id, nothing changes and no row
     * is inserted.
     */
    public void setLatestDate(long id, String date, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = result.second;
        ContentValues cv = new ContentValues();
        cv.put(KEY_LATEST_DATE, date);
        db.update(getTableName(), cv, "id = ?", new String[]{String.valueOf(id)});
        DatabaseHandler.closeDatabase(result.first);
    }

    /**
     * Uses the caller's open database and does not close it; the boolean is stored as 1 or 0.
     */
    public void setApnTokenUploaded(User user, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_APN_TOKEN_UPLOADED, user.isApnTokenUploaded());
        db.update(getTableName(), cv, "id = ?", new String[]{String.valueOf(user.getId())});
    }

    /**
     * Returns null both when no row matches and when the stored date is NULL.
     */
    public String getLatestDate(long id, SQLiteOpenHelper dbHelper) {
        String[] qArr = {String.valueOf(id)};
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase db = result.second;
        String date = null;
        String q = "(id=?)";

        Cursor cursor = db.query(getTableName(), null, q, qArr, null, null, null, "1");
        if (cursor.moveToFirst()) {
            date = cursor.getString(cursor.getColumnIndex(KEY_LATEST_DATE));
        }
        cursor.close();
        DatabaseHandler.closeDatabase(result.first);
        return date;
    }

    /**
     * Returns null when the user has no row; the unsynced count is not filled here and must be
     * read through getUserCoinsUnsynced.
     */
    public QkCoins getUserCoins(long id, SQLiteOpenHelper dbHelper) {
        String[] qArr = {String.valueOf(id)};
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase db = result.second;
        QkCoins qkCoins = null;
        String q = "(id=?)";

        Cursor cursor = db.query(getTableName(), null, q, qArr, null, null, null, "1");
        if (cursor.moveToFirst()) {
            qkCoins = new QkCoins();
            qkCoins.nCoins = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS));
            qkCoins.nCoinsToGenerate = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_TO_GENERATE));
            qkCoins.nextCoinGenerationTime = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_NEXT_GENERATION));
        }
        cursor.close();
        DatabaseHandler.closeDatabase(result.first);
        return qkCoins;
    }

    /**
     * A missing row also gives 0, so the result cannot tell a missing user from one with no
     * unsynced coins.
     */
    public long getUserCoinsUnsynced(long id, SQLiteOpenHelper dbHelper) {
        String[] qArr = {String.valueOf(id)};
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase db = result.second;
        String q = "(id=?)";
        long unsyncedCoins = 0;

        Cursor cursor = db.query(getTableName(), null, q, qArr, null, null, null, "1");
        if (cursor.moveToFirst()) {
            unsyncedCoins = cursor.getLong(cursor.getColumnIndex(KEY_USER_COINS_UNSYNCED));
        }

        cursor.close();
        DatabaseHandler.closeDatabase(result.first);
        return unsyncedCoins;
    }

    /**
     * Always stores 0 for show_gift, whatever the current value is, so this call only clears the
     * flag.
     */
    public void setShowGift(long id, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = result.second;
        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_SHOW_GIFT, 0);
        db.update(getTableName(), cv, "id = ?", new String[]{String.valueOf(id)});
        DatabaseHandler.closeDatabase(result.first);
    }

    /**
     * coins must not be null, since its fields are read directly; coins_unsynced is not changed.
     */
    public void setUserCoins(long id, QkCoins coins, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = result.second;
        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_COINS, coins.nCoins);
        cv.put(KEY_USER_COINS_TO_GENERATE, coins.nCoinsToGenerate);
        cv.put(KEY_USER_COINS_NEXT_GENERATION, coins.nextCoinGenerationTime);
        db.update(getTableName(), cv, "id = ?", new String[]{String.valueOf(id)});
        DatabaseHandler.closeDatabase(result.first);
    }

    public void setUserCoinsUnsynced(long id, long coinsUnsynced, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> result = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase db = result.second;

        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_COINS_UNSYNCED, coinsUnsynced);
        db.update(getTableName(), cv, "id = ?", new String[]{String.valueOf(id)});
        DatabaseHandler.closeDatabase(result.first);
    }

    @Override
    protected ContentValues getContentValuesInsert(User user) {
        // Inserts carry the User's own id instead of letting SQLite assign one; all other values
        // come from the update set.
        ContentValues cv = getContentValuesUpdate(user);
        cv.put("id", user.getId());
        return cv;
    }

    @Override
    protected ContentValues getContentValuesUpdate(User user) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_USER_NAME, user.getName());
        cv.put(KEY_USER_EMAIL, user.getEmail());
        if (KEY_USER_APN_TOKEN != null) {
            cv.put(KEY_USER_APN_TOKEN, user.getApnTokenDeprecated());
        }
        cv.put(KEY_AVATAR_CODE, user.getAvatarCode());
        // true is written whenever the flag is set, and false only when a token exists. If the
        // flag is unset and the token is null, the column is left out: an update keeps the stored
        // value, and an insert leaves it NULL, which getRowObject reads as false.
        if (user.isApnTokenUploaded()) {
            cv.put(KEY_APN_TOKEN_UPLOADED, true);
        } else if (!user.isApnTokenUploaded() && user.getApnTokenDeprecated() != null) {
            cv.put(KEY_APN_TOKEN_UPLOADED, false);
        }
        cv.put(KEY_USER_QUESTION_CONTRIBUTOR, user.isQuestionContributor());
        cv.put(KEY_USER_BOARD_GAME_PLAYER, user.isBoardGamePlayer());
        // A null value from isFeo leaves the feo column out, so an update keeps whatever is
        // stored.
        if (user.isFeo() != null) {
            cv.put(KEY_USER_FEO, user.isFeo());
        }
        cv.put(KEY_FACEBOOK_ID, user.getFacebookId());
        cv.put(KEY_VK_ID, user.getVkId());
        cv.put(KEY_GENDER, user.getGender());
        cv.put(KEY_USER_FULMIUM, user.isFulmium());
        cv.put(KEY_USER_SHOW_GIFT, user.showGift());
        cv.put(KEY_TT2, user.getTvToken());
        cv.put(KEY_USER_TAGLINE, user.getTagLine());
        // With no coins object, the coin columns are left out: an update keeps the stored values,
        // and an insert gets the column defaults of 0.
        QkCoins userCoins = user.getCoins();
        if (userCoins != null) {
            cv.put(KEY_USER_COINS, userCoins.nCoins);
            cv.put(KEY_USER_COINS_TO_GENERATE, userCoins.nCoinsToGenerate);
            cv.put(KEY_USER_COINS_NEXT_GENERATION, userCoins.nextCoinGenerationTime);
        }
        // Users built from server data skip this column, so saving them does not overwrite the
        // locally kept unsynced count; users read by getRowObject write it back.
        if (!user.fromServer) {
            cv.put(KEY_USER_COINS_UNSYNCED, user.getUnsyncedCoins());
        }
        return cv;
    }

}
