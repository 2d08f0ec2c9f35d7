/*
 * Gives a SQLite table shared create, read, save and delete operations keyed on an "id" column,
 * while subclasses supply the CREATE statement, the ContentValues for insert and update, and the
 * mapping from a cursor row to an object. Methods that take a SQLiteOpenHelper get a connection
 * from DatabaseHandler.getDatabase in READ or WRITE mode and pass the pair's first element to
 * closeDatabase when done. Methods that take a SQLiteDatabase use the caller's open connection and
 * close nothing. Batch methods open one connection and reuse it for every row.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

/**
 * T must provide getStringId, which every id-based lookup, update and delete binds as the single
 * argument of the id placeholder.
 */
public abstract class AbstractTableHelper<T extends QkDatabaseCompatible> {

    /**
     * Every id query filters on this column, so the subclass's create statement and content values
     * need a column with this name.
     */
    protected final String KEY_ID = "id";

    private String tableName;

    protected AbstractTableHelper(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Produces "id=?"; the placeholder is filled from the selection args, so ids are bound rather
     * than spliced into the SQL text.
     */
    private String getIdQuery() {
        return KEY_ID + "=?";
    }

    /**
     * Inserts every row through one write connection, with the same extra values merged into each
     * row. Unlike saveAllRows it does not check for existing ids first.
     */
    protected void addAllRows(ArrayList<T> rows, SQLiteOpenHelper dbHelper, ContentValues values) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase database = myPair.second;

        for (T row : rows) {
            addRow(row, database, values);
        }

        DatabaseHandler.closeDatabase(myPair.first);
    }

    protected void addRow(T row, SQLiteDatabase database) {
        addRow(row, database, null);
    }

    /**
     * Extra values are merged after the subclass's insert values, so on a shared key the extra
     * value wins because putAll overwrites. Uses the caller's database and leaves it open.
     */
    protected void addRow(T row, SQLiteDatabase database, ContentValues values) {
        ContentValues cv = getContentValuesInsert(row);
        mergeContentValues(cv, values);
        database.insert(getTableName(), null, cv);
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(getCreateTableString());
    }

    public void dropTable(SQLiteDatabase database) {
        database.execSQL(String.format("DROP TABLE %s", getTableName()));
    }

    /**
     * Null where clause, args and order select every row; the result is null, not an empty list,
     * when the table is empty.
     */
    protected ArrayList<T> getAllRows(SQLiteOpenHelper dbHelper) {
        return getRowsWithQuery(dbHelper, null, null, null);
    }

    protected abstract ContentValues getContentValuesInsert(T row);

    protected abstract ContentValues getContentValuesUpdate(T row);

    protected abstract String getCreateTableString();

    protected T getFirstRowWithQuery(SQLiteOpenHelper dbHelper, String query, String[] values) {
        return getFirstRowWithQuery(dbHelper, query, values, null, null);
    }

    /**
     * Only the first cursor row is mapped even when several match, so orderBy decides which one is
     * returned; null when nothing matches. The cursor is closed before the connection is released.
     */
    protected T getFirstRowWithQuery(SQLiteOpenHelper dbHelper, String whereClause, String[] whereArgs, String orderBy, String limit) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase database = myPair.second;

        Cursor cursor = database.query(this.tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
        T row = null;

        if (cursor.moveToFirst()) {
            row = getRowObject(cursor);
        }

        cursor.close();
        DatabaseHandler.closeDatabase(myPair.first);

        return row;
    }

    /**
     * The numeric id is turned into text, e.g. 42 becomes "42", and bound to "id=?".
     */
    public T getRow(long id, SQLiteOpenHelper dbHelper) {
        return getRow(String.valueOf(id), dbHelper);
    }

    public T getRow(String id, SQLiteOpenHelper dbHelper) {
        return getFirstRowWithQuery(dbHelper, getIdQuery(), new String[]{id});
    }

    protected abstract T getRowObject(Cursor cursor);

    protected ArrayList<T> getRowsWithQuery(SQLiteOpenHelper dbHelper, String query, String[] values, String sortOrder) {
        return getRowsWithQuery(dbHelper, query, values, sortOrder, null);
    }

    /**
     * Rows are mapped in cursor order. The list is created only after moveToFirst succeeds, so a
     * query with no matches yields null and callers must check for null before iterating.
     */
    protected ArrayList<T> getRowsWithQuery(SQLiteOpenHelper dbHelper, String whereClause, String[] whereArgs, String orderBy, String limit) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase database = myPair.second;

        Cursor cursor = database.query(this.tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
        ArrayList<T> rows = null;

        if (cursor.moveToFirst()) {
            rows = new ArrayList<>();

            do {
                rows.add(getRowObject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseHandler.closeDatabase(myPair.first);

        return rows;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Changes cv1 in place; a null cv2 leaves it unchanged.
     */
    protected void mergeContentValues(ContentValues cv1, ContentValues cv2) {
        if (cv2 != null) {
            cv1.putAll(cv2);
        }
    }

    public void removeAllRows(SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase database = myPair.second;

        database.delete(getTableName(), null, null);

        DatabaseHandler.closeDatabase(myPair.first);
    }

    /**
     * Deletes by the row's string id alone; the object's other fields play no part.
     */
    public void removeRow(T row, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase database = myPair.second;

        database.delete(getTableName(), String.format("%s = ?", KEY_ID), new String[]{row.getStringId()});

        DatabaseHandler.closeDatabase(myPair.first);
    }

    public boolean rowExists(long id, SQLiteOpenHelper dbHelper) {
        return rowExists(String.valueOf(id), dbHelper);
    }

    /**
     * True when at least one row has this id; every column is fetched, though only the first-row
     * check is used.
     */
    public boolean rowExists(String id, SQLiteOpenHelper dbHelper) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("READ", dbHelper);
        SQLiteDatabase database = myPair.second;
        boolean exists;

        Cursor cursor = database.query(this.tableName, null, getIdQuery(), new String[] { id }, null, null, null, null);
        exists = cursor.moveToFirst();

        cursor.close();
        DatabaseHandler.closeDatabase(myPair.first);

        return exists;
    }

    public void saveAllRows(ArrayList<T> rows, SQLiteOpenHelper dbHelper) {
        saveAllRows(rows, dbHelper, null);
    }

    protected void saveAllRows(ArrayList<T> rows, SQLiteOpenHelper dbHelper, ContentValues values) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase database = myPair.second;

        for (T row : rows) {
            saveRow(row, database, values);
        }

        DatabaseHandler.closeDatabase(myPair.first);
    }

    /**
     * Looks the id up and updates when it is found, otherwise inserts. Returns true only for an
     * insert and false for an update; e.g. saving an object whose id is already stored gives
     * false.
     */
    protected boolean saveRow(T row, SQLiteDatabase database, ContentValues values) {
        boolean success = true;
        Cursor cursor = database.query(this.tableName, null, getIdQuery(), new String[] { row.getStringId() }, null, null, null, null);

        if (cursor.moveToFirst()) {
            updateRow(row, database, values);
            success = false;
        } else {
            addRow(row, database, values);
        }

        cursor.close();

        return success;
    }

    public boolean saveRow(T row, SQLiteOpenHelper dbHelper) {
        return saveRow(row, dbHelper, null);
    }

    protected boolean saveRow(T row, SQLiteOpenHelper dbHelper, ContentValues values) {
        Pair<String, SQLiteDatabase> myPair = DatabaseHandler.getDatabase("WRITE", dbHelper);
        SQLiteDatabase database = myPair.second;

        boolean success = saveRow(row, database, values);

        DatabaseHandler.closeDatabase(myPair.first);

        return success;
    }

    /**
     * Callers must open and close the database themselves. Returns the number of rows whose id
     * matched, which is 0 when the id is absent.
     */
    public int updateRow(T row, SQLiteDatabase database, ContentValues values) {
        ContentValues cv = getContentValuesUpdate(row);
        mergeContentValues(cv, values);
        return database.update(getTableName(), cv, getIdQuery(), new String[] { row.getStringId() });
    }

}
