/*
 * Persists user-defined quiz categories in qk_custom_categories, with each name and colour
 * encrypted by FeoCryptHelper under a key built from the category's id. getContentValuesUpdate and
 * getRowObject are the two sides of that encoding, so a row can be read back only with the same id
 * it was written with. getCategoryWithId reads one row and falls back to the predefined categories
 * when none is stored. saveCategories compares a whole incoming list against the stored rows and
 * writes the differences inside one transaction.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.helpers.FeoCryptHelper;
import se.brisatra.quizkampen.models.QkCategory;

class QkCustomCategoryTableHelper extends AbstractTableHelper<QkCategory> {

    private static final String CUSTOM_CATEGORIES_TABLE_NAME = "qk_custom_categories";

    private static final String TABLE_KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME";
    private static final String TABLE_KEY_CATEGORY_COLOR = "KEY_CATEGORY_COLOR";

    protected QkCustomCategoryTableHelper() {
        super(CUSTOM_CATEGORIES_TABLE_NAME);
    }

    /**
     * Per-row key derived from the category id: id 7 gives "var7la", so encryption and decryption
     * must both use the row's own id.
     */
    private String getKey(long category_id) {
        return "var" + category_id + "la";
    }

    @Contract(pure = true)
    public QkCategory getCategoryWithId(@NonNull Context context, @NonNull SQLiteOpenHelper helperUpdate, long qkCategory_id) {
        // Null when no row has this id, which triggers the predefined fallback below.
        QkCategory result = getFirstRowWithQuery(helperUpdate, "id=?", new String[]{String.valueOf(qkCategory_id)});

        if (result == null) {
            result = QkCategory.fromPredefinedWithId(context, qkCategory_id);
        }

        return result;
    }

    @Override
    protected ContentValues getContentValuesInsert(@NonNull QkCategory obj) {
        ContentValues contentValues = getContentValuesUpdate(obj);
        // The id is written as text to fit the TEXT primary key column.
        contentValues.put("id", String.valueOf(obj.getId()));
        return contentValues;
    }

    @Override
    protected ContentValues getContentValuesUpdate(@NonNull QkCategory obj) {
        ContentValues values = new ContentValues();

        String key = getKey(obj.getId());
        values.put(TABLE_KEY_CATEGORY_NAME, FeoCryptHelper.encrypt(obj.getName(null), key));
        values.put(TABLE_KEY_CATEGORY_COLOR, FeoCryptHelper.encrypt(obj.getColorAsString(), key));
        return values;
    }

    @Override
    protected String getCreateTableString() {
        // ON CONFLICT IGNORE makes a plain insert of an existing id keep the old row;
        // saveCategories passes CONFLICT_REPLACE, and in SQLite a statement-level conflict
        // algorithm overrides the table's, so its inserts replace the row instead.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ( " +
                "id TEXT PRIMARY KEY ASC ON CONFLICT IGNORE, " +
                TABLE_KEY_CATEGORY_NAME + " TEXT, " +
                TABLE_KEY_CATEGORY_COLOR + " TEXT " +
                ") ";
    }

    @Override
    protected QkCategory getRowObject(@NonNull Cursor c) {
        // The id is stored as text but read as a long; SQLite converts numeric text such as "12"
        // to 12.
        long id = c.getLong(c.getColumnIndex("id"));

        String key = getKey(id);
        String name = c.getString(c.getColumnIndex(TABLE_KEY_CATEGORY_NAME));
        String color = c.getString(c.getColumnIndex(TABLE_KEY_CATEGORY_COLOR));

        // Decrypting with the key from the stored id reverses what getContentValuesUpdate wrote.
        name = FeoCryptHelper.decrypt(name, key);
        color = FeoCryptHelper.decrypt(color, key);

        QkCategory category = new QkCategory(id, name, color);

        return category;
    }

    public void saveCategories(SQLiteOpenHelper helperWrite, List<QkCategory> qkCategories) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("WRITE", helperWrite);
        SQLiteDatabase db = tuple.second;

        try {
            // Reading, comparing and writing all happen in one transaction, so either every change
            // is committed or, if anything throws before setTransactionSuccessful, none is.
            db.beginTransaction();
            // Loads and decrypts every stored row so that incoming categories can be compared by
            // id in memory.
            Cursor c = db.query(getTableName(), null, null, null, null, null, null, null);
            ArrayList<QkCategory> allSaved = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    QkCategory category = getRowObject(c);
                    allSaved.add(category);
                } while (c.moveToNext());
            }

            c.close();

            List<QkCategory> categoriesToAdd = new ArrayList<>();
            List<QkCategory> categoriesToUpdate = new ArrayList<>();
            ContentValues values;
            // For each incoming category: if no saved row has its id, shouldAdd stays true and it
            // is inserted. If a saved row has its id and valueEquals returns true, shouldAdd also
            // stays true, so it is inserted again and replaces that row. If valueEquals returns
            // false, it is kept out of the inserts and goes to the update list only when equals
            // also returns false.
            for (QkCategory qkCategory : qkCategories) {
                boolean shouldAdd = true;
                for (QkCategory saved : allSaved) {
                    if (saved.getId() == qkCategory.getId()) {
                        if (!saved.valueEquals(qkCategory)) {
                            shouldAdd = false;
                            if (!saved.equals(qkCategory)) {
                                categoriesToUpdate.add(qkCategory);
                            }
                        }
                    }
                }

                if (shouldAdd) {
                    categoriesToAdd.add(qkCategory);
                }
            }

            for (QkCategory category : categoriesToUpdate) {
                values = getContentValuesUpdate(category);
                // Updates match on the id as text from getStringId, the same form that is written
                // on insert.
                db.updateWithOnConflict(getTableName(), values, "id = ?", new String[]{category.getStringId()}, SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (QkCategory category : categoriesToAdd) {
                values = getContentValuesInsert(category);
                db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } finally {
            // Runs even when an exception is thrown, ending the transaction and releasing the
            // database obtained above.
            db.endTransaction();
            DatabaseHandler.closeDatabase(tuple.first);
        }
    }
}
