package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.helpers.FeoCryptHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;

/**
 * This class is responsible for database actions regarding the QkQuestion table.
 * Specifically it should be the only class referring to the internal database structure of the QkQuestion table.
 */
public class QkQuestionTableHelper extends AbstractTableHelper<QkQuestion> {
    private final DatabaseHandler mDbHandler;
    private final Context mContext;

    // Names of Tables and Columns
    private static final String TABLE_QUESTIONS = "qk_questions";

    /**
     * These are the stored column names. Renaming one stops rows written earlier from being read
     * unless a migration copies the column.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_INDEX = "q_index";
    private static final String KEY_CATEGORY = "cat_name";
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_QUESTION_TIMESTAMP = "timestamp";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_COPYRIGHT = "copyright";
    private static final String KEY_ALT1 = "alt1";
    private static final String KEY_ALT2 = "alt2";
    private static final String KEY_ALT3 = "alt3";
    private static final String KEY_ALT4 = "alt4";
    private static final String KEY_STATS = "stats";//Json-formatted
    private static final String KEY_ANSWER_TIME = "answer_time";//Encrypted
    private static final String KEY_EXPLANATION = "explanation";
    private static final String KEY_META_DATA = "meta_data";
    /**
     * These three names are field names inside the meta_data JSON, not table columns.
     */
    private static final String KEY_PROFILE = "image_profilepic";
    private static final String KEY_LOGO = "image_logotype";
    private static final String KEY_CENTER = "image_center";
    private static final String KEY_VOTE = "vote";//Json-formatted

    public QkQuestionTableHelper(@NonNull DatabaseHandler dbHandler, @NonNull Context context) {
        super(TABLE_QUESTIONS);
        this.mDbHandler = dbHandler;
        this.mContext = context;
    }

    @Override
    protected String getCreateTableString() {
        return generateCreateTableString(TABLE_QUESTIONS);
    }

    /**
     * Generates a create table string. This exists as a separate method in order to be able to use a custom table name to recreate
     * tables without losing data, while keeping the code up to date when it comes to table columns.
     *
     * @param tableName The name given to the table.
     * @return The Create Table string
     */
    private String generateCreateTableString(String tableName) {
        //Entire table string is hanging together because it's fairly long.
        return String.format("CREATE TABLE %s (" +//
                        "%s INTEGER, " +//ID
                        "%s TEXT," +//Question
                        "%s TEXT, " +//Alternative 1
                        "%s TEXT," +//Alternative 2
                        "%s TEXT, " +//Alternative 3
                        "%s  TEXT, " +//Alternative 4
                        "%s INTEGER," +//Question index
                        "%s TEXT, " +//Category name
                        "%s INTEGER," +//Category id
                        "%s INTEGER, " +//Game ID
                        "%s TEXT," +//Question timestamp
                        "%s INTEGER DEFAULT %d, " +//Type definition
                        "%s TEXT, " +//Image Url
                        "%s TEXT," +//Image copyright
                        "%s TEXT, " +//Meta data
                        "%s TEXT," +//Statistics
                        "%s TEXT," +//Answer time
                        "%s BLOB," +//Explanation
                        "%s TEXT, " +//Vote
                        "PRIMARY KEY ( %s, %s, %s ) )",//Table definition
                tableName, KEY_ID,//Table name and ID
                KEY_QUESTION,//Question
                KEY_ALT1,//Alternative 1
                KEY_ALT2,//Alternative 2
                KEY_ALT3,//Alternative 3
                KEY_ALT4,//Alternative 4
                KEY_INDEX,
                KEY_CATEGORY,//Category name
                KEY_CATEGORY_ID,//Category server id
                KEY_GAME_ID,//Game id
                KEY_QUESTION_TIMESTAMP,//Timestamp
                KEY_TYPE,//Type Code
                0,//Default type
                KEY_URL,//Image Url
                KEY_COPYRIGHT,//Image copyright text
                KEY_META_DATA,
                KEY_STATS,//Statistics json table
                KEY_ANSWER_TIME,//Answer time
                KEY_EXPLANATION,//Explanation
                KEY_VOTE,
                KEY_ID, KEY_GAME_ID, KEY_TYPE );//Primary keys
    }

    /**
     * Generates a create table string for the old table. This exists as a separate method in order to keep all table creation
     * code in the same class.
     *
     * @param tableName The name given to the table.
     * @return The Create Table string
     */
    private String generateCreateTableStringOld(String tableName) {
        //Entire table string is hanging together because it's fairly long.
        return "CREATE TABLE " + tableName + "(" + KEY_ID + " INTEGER," + KEY_QUESTION + " TEXT," + KEY_ALT1 + " TEXT," + KEY_ALT2 + " TEXT," + KEY_ALT3 + " TEXT," + KEY_ALT4 + " TEXT," + KEY_INDEX + " INTEGER," + KEY_CATEGORY + " TEXT," + KEY_CATEGORY_ID + " INTEGER," + KEY_GAME_ID + " INTEGER," + KEY_QUESTION_TIMESTAMP + " TEXT," + "PRIMARY KEY (" + KEY_ID + ", " + KEY_GAME_ID + "))";
    }

    /**
     * Finds and returns the name of a category with this id, as stored on a question of that category.
     *
     * @param helper     SQLiteOpenHelper instance
     * @param categoryId ID of the specific category, id:s are long due to database standard.
     * @return The category name if found, null otherwise.
     */
    public String getLegacyCategoryNameForId(SQLiteOpenHelper helper, long categoryId) {
        // Each row is encrypted with a key derived from its own id, so the name is decrypted with
        // the id of the row it was read from.
        String categoryName = null;
        Cursor cursor = null;

        String[] arrayWhereArgs = {String.valueOf(categoryId)};

        Pair<String, SQLiteDatabase> database = DatabaseHandler.getDatabase("READ", helper);
        // Any question of the category will do, and only the first match is used. The result is
        // null when no question of that category is stored.
        cursor = database.second.query(TABLE_QUESTIONS, null, KEY_CATEGORY_ID + "=?", arrayWhereArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            String encCategoryName = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY));
            long questionId = cursor.getLong(cursor.getColumnIndex(KEY_ID));
            categoryName = FeoCryptHelper.decrypt(encCategoryName, getK(questionId));
        }

        cursor.close();

        DatabaseHandler.closeDatabase(database.first);

        return categoryName;
    }

    /**
     * Finds a specific question with ID and type
     *
     * @param helper     SQLiteOpenHelper instance
     * @param questionId ID of the question
     * @param type       type of question
     * @return specified question
     */
    public QkQuestion getQuestion(SQLiteOpenHelper helper, long questionId, int type) {
        // An id alone is not unique, since the primary key is (id, game id, type). A normal and an
        // image question may share an id.
        String where = KEY_ID + "=? AND " + KEY_TYPE + "=?";
        String[] args = {String.valueOf(questionId), String.valueOf(type)};

        return getFirstRowWithQuery(helper, where, args);//Only one result wanted, return the first match on query.
    }

    /**
     * Find all questions for a specific game ID, these are sorted by the question "index" defined on the server, not question timestamp.
     * Image questions replace the normal question at their index, which is kept as their backup question.
     *
     * @param helper An instance of SQLiteOpenHelper.
     * @param gameId the ID of the specified game
     * @return all questions for the specified game, or null if an image question has no normal question at its index
     */
    public ArrayList<QkQuestion> getQuestions(SQLiteOpenHelper helper, long gameId) {
        // Normal questions are type 0. Both lists are ordered by index.
        String where = KEY_GAME_ID + "=? AND " + KEY_TYPE + "=?";
        String[] args = {String.valueOf(gameId), String.valueOf(0)};
        String[] argsImage = {String.valueOf(gameId), String.valueOf(1)};
        ArrayList<QkQuestion> questions = getRowsWithQuery(helper, where, args, KEY_INDEX);

        //Find any possible image questions and merge them into the standard question table.
        ArrayList<QkQuestion> imageQuestions = getRowsWithQuery(helper, where, argsImage, KEY_INDEX);
        // Image questions (type 1) take over the slot of their index in the list of normal
        // questions, which assumes list position equals index. Example: normal questions at
        // indices 0, 1 and 2 and an image question at index 1 give [n0, image1, n2], with n1 kept
        // as the backup. An image index of 3 or more in that game makes the whole result null.
        if (imageQuestions != null) {
            for (QkQuestion question : imageQuestions) {
                // This cast holds because getRowObject builds a QkImageQuestion for every row of
                // type 1.
                QkImageQuestion imageQuestion = (QkImageQuestion) question;
                int index = imageQuestion.getIndex();
                if (index >= questions.size()) {
                    return null;
                }

                //Insert backup
                imageQuestion.setBackupQuestion(questions.get(index));

                //Replace
                questions.set(index, imageQuestion);
            }
        }

        return questions;
    }

    @Override
    protected QkQuestion getRowObject(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));

        String encQuestion = cursor.getString(cursor.getColumnIndex(KEY_QUESTION));
        String encCategory = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY));
        int categoryId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));
        String timeStamp = cursor.getString(cursor.getColumnIndex(KEY_QUESTION_TIMESTAMP));
        String encAlt1 = cursor.getString(cursor.getColumnIndex(KEY_ALT1));
        String encAlt2 = cursor.getString(cursor.getColumnIndex(KEY_ALT2));
        String encAlt3 = cursor.getString(cursor.getColumnIndex(KEY_ALT3));
        String encAlt4 = cursor.getString(cursor.getColumnIndex(KEY_ALT4));
        int index = cursor.getInt(cursor.getColumnIndex(KEY_INDEX));
        int type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
        String encUrl = cursor.getString(cursor.getColumnIndex(KEY_URL));
        String copyright = cursor.getString(cursor.getColumnIndex(KEY_COPYRIGHT));
        String metaData = cursor.getString(cursor.getColumnIndex(KEY_META_DATA));

        ArrayList<Alternative> alternatives = new ArrayList<Alternative>();

        String question;
        String category;
        String url;

        //Check if the decrypted alternatives are valid, otherwise mark them all as errors.
        String alt1, alt2, alt3, alt4;
        // All encrypted columns of one row share this key.
        String key = getK(id);
        question = FeoCryptHelper.decrypt(encQuestion, key);
        alt1 = FeoCryptHelper.decrypt(encAlt1, key);
        alt2 = FeoCryptHelper.decrypt(encAlt2, key);
        alt3 = FeoCryptHelper.decrypt(encAlt3, key);
        alt4 = FeoCryptHelper.decrypt(encAlt4, key);
        // If any one alternative decrypts to null or empty, all four become "error", so a partial
        // set is never shown.
        if (!isAlternativesValid(alt1, alt2, alt3, alt4)) {
            alt1 = "error";
            alt2 = "error";
            alt3 = "error";
            alt4 = "error";
        }

        category = FeoCryptHelper.decrypt(encCategory, key);


        // Normal questions store a null url, which stays null instead of being decrypted.
        if (encUrl != null) {
            url = FeoCryptHelper.decrypt(encUrl, key);
        } else {
            url = null;
        }


        // The second argument is the position, with alt1 to alt4 mapped to 0 to 3.
        // getContentValuesUpdate reads them back by the same positions.
        alternatives.add(new QuestionAlternative(alt1, 0));
        alternatives.add(new QuestionAlternative(alt2, 1));
        alternatives.add(new QuestionAlternative(alt3, 2));
        alternatives.add(new QuestionAlternative(alt4, 3));

        JSONObject jMetaData;
        boolean showProfile = false;
        boolean showLogo = false;
        boolean showCenter = false;

        // Missing or unparsable meta data leaves all three flags false. optBoolean also gives
        // false for an absent field.
        if (metaData != null) {
            try {
                jMetaData = new JSONObject(metaData);
                showProfile = jMetaData.optBoolean(KEY_PROFILE);
                showLogo = jMetaData.optBoolean(KEY_LOGO);
                showCenter = jMetaData.optBoolean(KEY_CENTER);
            } catch (JSONException ignore) {
            }
        }

        String statsJson = cursor.getString(cursor.getColumnIndex(KEY_STATS));
        Float answerTime = null;
        String encAnswerTime = cursor.getString(cursor.getColumnIndex(KEY_ANSWER_TIME));
        // A null column, as in rows copied by a migration, leaves the answer time null.
        if (encAnswerTime != null) {
            String decAnswerTime = FeoCryptHelper.decrypt(encAnswerTime, key);
            answerTime = Float.valueOf(decAnswerTime);
        }

        // A new handler is made for every row read, to look up the category by id.
        DatabaseHandler database = new DatabaseHandler(mContext);
        QkCategory correspondingCategory = database.getCategory(mContext, categoryId);
        byte[] rawData = cursor.getBlob(cursor.getColumnIndex(KEY_EXPLANATION));
        QkQuestion.AnswerExplanation explanation = QkQuestion.AnswerExplanation.createExplanationFromBlob(rawData);
        String voteJson = cursor.getString(cursor.getColumnIndex(KEY_VOTE));
        QkVote vote = null;
        if (voteJson != null) {
            Gson gson = new GsonBuilder().create();
            vote = gson.fromJson(voteJson, QkVote.class);
        }

        // Only type 1 builds an image question, and any other type becomes a normal question. The
        // backup question is null here and is set by getQuestions.
        if (type == 1) {
            return new QkImageQuestion(mContext, question, alternatives, category, categoryId, id, timeStamp, index, url, copyright, null, showProfile, showLogo, showCenter, statsJson, answerTime, correspondingCategory, explanation, vote);
        } else {
            return new QkQuestion(mContext, question, alternatives, category, categoryId, id, timeStamp, index, statsJson, answerTime, correspondingCategory, explanation, vote);
        }

    }

    /**
     * Removes all questions belonging to any of the given games.
     *
     * @param helper  Instance of SQLiteOpenHelper.
     * @param gameIds Comma-separated list of game IDs, nothing is deleted if empty.
     */
    public void deleteQuestionsWithGameIds(SQLiteOpenHelper helper, String gameIds) {
        // An empty string would produce "in ()", so no statement is run then. The ids are placed
        // into the SQL as given, so the string must hold only comma-separated numbers.
        if (gameIds.length() > 0) {
            Pair<String, SQLiteDatabase> database = DatabaseHandler.getDatabase("WRITE", helper);
            database.second.delete(TABLE_QUESTIONS, KEY_GAME_ID + " in (" + gameIds + ")", null);
            DatabaseHandler.closeDatabase(database.first);
        }
    }

    /**
     * Removes all questions in the table related to a specific game ID.
     *
     * @param gameId The ID of the game to be deleted
     * @param helper Instance of SQLiteOpenHelper.
     */
    public void removeAllQuestions(long gameId, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> database = DatabaseHandler.getDatabase("WRITE", helper);

        String where = KEY_GAME_ID + " = ?";
        String[] whereArgs = {String.valueOf(gameId)};
        database.second.delete(getTableName(), where, whereArgs);

        DatabaseHandler.closeDatabase(database.first);
    }

    /**
     * Saves the received questions to the database. If a question with the same game ID, question ID and type already exists,
     * it is updated when it differs from the new one.
     *
     * @param helper    SQLiteOpenHelper instance.
     * @param questions Array of questions to be saved.
     * @param gameId    The game id of the questions.
     */
    public void saveQuestions(SQLiteOpenHelper helper, ArrayList<QkQuestion> questions, long gameId) {
        Pair<String, SQLiteDatabase> database = DatabaseHandler.getDatabase("WRITE", helper);

        try {
            // The existing rows are read and the changes written in one transaction, so a call
            // saves all its questions or none.
            database.second.beginTransaction();

            String[] selectionArgs = {String.valueOf(gameId)};
            // All stored questions of this game are loaded once, so new questions are matched
            // without one query each.
            Cursor cursor = database.second.query(getTableName(), null, KEY_GAME_ID + "=?", selectionArgs, null, null, null, null);

            ArrayList<QkQuestion> oldQuestions = new ArrayList<QkQuestion>();
            if (cursor.moveToFirst()) {
                do {
                    QkQuestion question = getRowObject(cursor);
                    oldQuestions.add(question);
                } while (cursor.moveToNext());
            }
            cursor.close();

            //List of questions to update and insert.
            ArrayList<QkQuestion> updateQuestions = new ArrayList<>();
            ArrayList<QkQuestion> insertQuestions = new ArrayList<>();
            //Go through all downloaded questions
            for (QkQuestion newQuestion : questions) {
                boolean insertBool = true;
                //Check against questions we already own
                for (QkQuestion oldQuestion : oldQuestions) {
                    //Check if ID is the same
                    //Check if type is the same
                    if (oldQuestion.getId() == newQuestion.getId() && oldQuestion.getType() == newQuestion.getType()) {
                        insertBool = false;

                        //Check if questions are the same
                        if (!oldQuestion.equals(newQuestion)) {
                            updateQuestions.add(newQuestion);
                        }
                    }
                }

                //Insert equivalent bool, no old questions matched new question.
                if (insertBool) {
                    insertQuestions.add(newQuestion);
                }
            }

            //Game id added to all saved questions
            ContentValues gameIdCV = new ContentValues();
            // The insert and update value sets carry no game id, so it is merged into every row
            // here.
            gameIdCV.put(KEY_GAME_ID, gameId);

            //Replace group
            for (QkQuestion question : updateQuestions) {
                ContentValues values = getContentValuesUpdate(question);

                mergeContentValues(values, gameIdCV);

                String where = KEY_ID + " = ? AND " + KEY_GAME_ID + " = ? AND " + KEY_TYPE + " = ?";
                String[] whereArgs = {question.getStringId(), String.valueOf(gameId), String.valueOf(question.getType())};
                // The where clause names the full primary key, so at most one row is changed.
                database.second.updateWithOnConflict(getTableName(), values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
            }

            //Insert group
            for (QkQuestion question : insertQuestions) {
                ContentValues values = getContentValuesInsert(question);

                mergeContentValues(values, gameIdCV);

                // With CONFLICT_REPLACE, an insert that hits an existing key replaces that row
                // instead of failing.
                database.second.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Without this call, endTransaction rolls back every write above.
            database.second.setTransactionSuccessful();
        } finally {
            database.second.endTransaction();
            DatabaseHandler.closeDatabase(database.first);
        }

        //Save all categories in these questions
        List<QkCategory> categories = new ArrayList<QkCategory>();
        // Categories are deduplicated by equals and saved only after the question database is
        // closed.
        for (QkQuestion question : questions) {
            QkCategory category = question.getCategory();
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }
        mDbHandler.saveCategories(helper, categories);
    }

    /**
     * Recreates the Questions table with the current layout, copying over the columns of the old layout.
     *
     * @param database An instance of Sqlite Database.
     */
    public void addImageQuestionColumns(SQLiteDatabase database) {
        String tableName = getTableName();

        //Create new table with correct layout
        database.execSQL(generateCreateTableString("QUESTION_TEMP_TABLE"));

        // The old table must have the eleven-column layout of generateCreateTableStringOld. SELECT
        // * is matched to the listed columns by position, not by name. Columns not listed get
        // their defaults, so every copied row becomes type 0 with null url, meta data, stats,
        // answer time, explanation and vote.
        String copyToNewTableQuery = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT * FROM %s", "QUESTION_TEMP_TABLE", KEY_ID, KEY_QUESTION, KEY_ALT1, KEY_ALT2, KEY_ALT3, KEY_ALT4, KEY_INDEX, KEY_CATEGORY, KEY_CATEGORY_ID, KEY_GAME_ID, KEY_QUESTION_TIMESTAMP, tableName);
        //Insert all owned previous-version questions into this table.
        database.execSQL(copyToNewTableQuery);

        //Delete old table
        database.execSQL(String.format("DROP TABLE %s", tableName));

        //Rename this table with the original tables' name
        database.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "QUESTION_TEMP_TABLE", tableName));
    }

    /**
     * Adds the Vote column.
     *
     * @param database An instance of SQLiteDatabase.
     */
    public void addVoteColumn(@NonNull SQLiteDatabase database) {
        String tableName = getTableName();

        // Call this only while the column is absent, since ALTER TABLE ADD COLUMN fails on an
        // existing column.
        database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + KEY_VOTE + " STRING");
    }

    /**
     * Adds the explanation column.
     *
     * @param database An instance of SQLiteDatabase.
     */
    public void addExplanationColumn(@NonNull SQLiteDatabase database) {
        String tableName = getTableName();

        //Check if column already exists.
        Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        int columnIndex = cursor.getColumnIndex(KEY_EXPLANATION);
        if (columnIndex != -1) {
            cursor.close();
        } else {
            cursor.close();
            String query = "ALTER TABLE " + tableName + " ADD COLUMN " + KEY_EXPLANATION + " BLOB";
            database.execSQL(query);
        }
    }

    /**
     * Adds the answertime column, its values are encrypted.
     *
     * @param database An instance of SQLiteDatabase.
     */
    public void addAnswerTimeColumn(SQLiteDatabase database) {
        String tableName = getTableName();

        //Check if column already exists.
        Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        int columnIndex = cursor.getColumnIndex(KEY_ANSWER_TIME);
        if (columnIndex != -1) {
            cursor.close();
        } else {
            cursor.close();
            String query = "ALTER TABLE " + tableName + " ADD COLUMN " + KEY_ANSWER_TIME + " TEXT";
            database.execSQL(query);
        }
    }

    /**
     * Add a stats column to the table which holds the json-formatted statistics of the question
     *
     * @param database An instance of SQLiteDatabase.
     */
    public void addStatsColumn(SQLiteDatabase database) {
        String tableName = getTableName();

        //Check if column already exists.
        Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        int columnIndex = cursor.getColumnIndex(KEY_STATS);
        if (columnIndex != -1) {
            cursor.close();
        } else {
            cursor.close();
            String query = "ALTER TABLE " + tableName + " ADD COLUMN " + KEY_STATS + " TEXT";
            database.execSQL(query);
        }
    }

    /**
     * Migrates all old questions to a table with the old layout.
     *
     * @param database An instance of SQLiteDatabase.
     */
    public void copyQuestionsFromOldTable(SQLiteDatabase database) {
        String tableName = getTableName();

        //Create new table with the old layout
        database.execSQL(generateCreateTableStringOld("QUESTION_TEMP_TABLE"));

        // The temporary table has the old eleven columns and the insert names none, so the current
        // table must have exactly those eleven columns in the same order.
        String copyToNewTableQuery = "INSERT INTO " + "QUESTION_TEMP_TABLE" + " SELECT * FROM " + tableName;
        //Insert all owned previous-version questions into this table.
        database.execSQL(copyToNewTableQuery);

        //Delete old table
        database.execSQL(String.format("DROP TABLE %s", tableName));

        //Rename this table with the original tables' name
        database.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "QUESTION_TEMP_TABLE", tableName));
    }

    /**
     * Get the key for encrypting the columns of a question row, derived from the row id.
     *
     * @param id The row key id.
     * @return The encryption key.
     */
    private String getK(Long id) {
        // The key depends only on the question id. Every encrypted column of a row uses it, so
        // changing how it is built leaves all stored rows unreadable.
        return "var" + id + "la";
    }

    private boolean isAlternativesValid(String... alternatives) {
        boolean isValid = true;

        for (String alternative : alternatives) {
            // Any null or empty string makes the result false, and with no arguments it is true.
            isValid &= (alternative != null && !alternative.equals(""));
        }

        return isValid;
    }

    @Override
    protected ContentValues getContentValuesInsert(QkQuestion object) {
        // The id is added only on insert, because updates find their row through the where clause.
        ContentValues values = getContentValuesUpdate(object);

        //On a Insert statement, also these values are added.
        values.put(KEY_ID, object.getId());

        return values;
    }

    @Override
    protected ContentValues getContentValuesUpdate(QkQuestion object) {
        ContentValues values = new ContentValues();

        String encQuestion, encCategory, encAlt1, encAlt2, encAlt3, encAlt4;
        String key = getK(object.getId());
        encQuestion = FeoCryptHelper.encrypt(object.getQuestion(), key);
        // The four alternatives are read by position 0 to 3, so a question must hold at least
        // four.
        encAlt1 = FeoCryptHelper.encrypt(object.getAlternativ(0).getAlternative(), key);
        encAlt2 = FeoCryptHelper.encrypt(object.getAlternativ(1).getAlternative(), key);
        encAlt3 = FeoCryptHelper.encrypt(object.getAlternativ(2).getAlternative(), key);
        encAlt4 = FeoCryptHelper.encrypt(object.getAlternativ(3).getAlternative(), key);
        encCategory = FeoCryptHelper.encrypt(object.getCategory().getName(mContext), key);

        values.put(KEY_QUESTION, encQuestion);
        values.put(KEY_CATEGORY, encCategory);
        values.put(KEY_CATEGORY_ID, object.getCategoryId());
        values.put(KEY_QUESTION_TIMESTAMP, object.getTimestamp());
        values.put(KEY_ALT1, encAlt1);
        values.put(KEY_ALT2, encAlt2);
        values.put(KEY_ALT3, encAlt3);
        values.put(KEY_ALT4, encAlt4);
        values.put(KEY_INDEX, object.getIndex());

        // For type 1 the object must be a QkImageQuestion. The image flags go into meta_data as
        // JSON under the names getRowObject reads.
        if (object.getType() == 1) {
            QkImageQuestion imageQuestion = (QkImageQuestion) object;
            values.put(KEY_TYPE, imageQuestion.getType());
            values.put(KEY_URL, FeoCryptHelper.encrypt(imageQuestion.getUrl(), key));
            values.put(KEY_COPYRIGHT, imageQuestion.getCopyright());

            //Meta data
            JSONObject metaData = new JSONObject();
            try {
                metaData.put(KEY_PROFILE, imageQuestion.isProfileImage());
                metaData.put(KEY_LOGO, imageQuestion.isLogoImage());
                metaData.put(KEY_CENTER, imageQuestion.isCenterImage());
            } catch (JSONException ignore) {
            }

            values.put(KEY_META_DATA, metaData.toString());
        } else {
            values.put(KEY_TYPE, object.getType());
            // Normal questions write explicit nulls, so an updated row keeps no image data.
            values.put(KEY_URL, (String) null);
            values.put(KEY_COPYRIGHT, (String) null);
            values.put(KEY_META_DATA, (String) null);
        }

        //Statistics
        values.put(KEY_STATS, object.statsJson);

        //Answer time
        values.put(KEY_ANSWER_TIME, FeoCryptHelper.encrypt(String.valueOf(object.answerTime), key));

        //Explanation
        values.put(KEY_EXPLANATION, object.getExplanation().getJSONBytes());

        //Vote
        Gson gson = new GsonBuilder().create();
        // The vote is stored as Gson JSON and read back with fromJson into QkVote.
        values.put(KEY_VOTE, gson.toJson(object.getVote()));

        return values;
    }
}
