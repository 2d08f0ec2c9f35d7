/*
 * Stores and queries block relations in the qk_blocked_users table, where each row pairs a user id
 * in the id column with the id of a user they block in blocked_user_id. The table has no key, so
 * the two columns together identify a row: saveRow looks up that pair to choose between update and
 * insert, and updateRow and removeRow match on the same pair. getBlockedUsers joins the table with
 * qk_users to return names and avatar codes. Each method that opens a database through
 * DatabaseHandler.getDatabase hands the key in the returned pair's first element back to
 * DatabaseHandler.closeDatabase when done.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.models.User;

public class QkBlockedTableHelper extends AbstractTableHelper<BlockedRelation> {

    /**
     * Column name shared by the create script, the row mapping, every where clause and the raw
     * join query, so renaming it means changing all of them together.
     */
    private final String KEY_BLOCKED_USER_ID = "blocked_user_id";

    private static final String TABLE_BLOCKED_USERS = "qk_blocked_users";

    public QkBlockedTableHelper() {
        super(TABLE_BLOCKED_USERS);
    }

    @Override
    protected ContentValues getContentValuesInsert(BlockedRelation blockedRelation) {
        // The insert values are the update values plus the id column, so an insert always writes
        // both columns of the pair.
        ContentValues contentValues = getContentValuesUpdate(blockedRelation);
        contentValues.put("id", blockedRelation.getId());
        return contentValues;
    }

    @Override
    protected ContentValues getContentValuesUpdate(BlockedRelation blockedRelation) {
        ContentValues values = new ContentValues();
        values.put(KEY_BLOCKED_USER_ID, blockedRelation.getBlocked_User_Id());
        return values;
    }

    @Override
    protected String getCreateTableString() {
        // Neither column is declared unique, so duplicate pairs are kept out only by saveRow
        // checking for an existing pair first.
        String script = "CREATE TABLE IF NOT EXISTS " + TABLE_BLOCKED_USERS + "(id INTEGER," + KEY_BLOCKED_USER_ID + " INTEGER)";
        return script;
    }

    @Override
    protected BlockedRelation getRowObject(Cursor c) {
        long id = c.getLong(c.getColumnIndex("id"));
        long user_id = c.getLong(c.getColumnIndex(KEY_BLOCKED_USER_ID));

        BlockedRelation relation = new BlockedRelation(id, user_id);
        return relation;
    }

    @Override
    public void removeRow(BlockedRelation relation, SQLiteOpenHelper helper_UPDATE) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper_UPDATE);
        SQLiteDatabase db = pair.second;

        // Both columns must match, so only this one relation is deleted and any other users
        // blocked by the same id stay.
        String whereClause = "id=? AND " + KEY_BLOCKED_USER_ID + "=?";
        String[] whereArgs = {String.valueOf(relation.getId()), String.valueOf(relation.getBlocked_User_Id())};
        db.delete(getTableName(), whereClause, whereArgs);

        DatabaseHandler.closeDatabase(pair.first);
    }

    public ArrayList<User> getBlockedUsers(long user_id, SQLiteOpenHelper helper_UPDATE) {
        // Stays null, not an empty list, when the query finds no rows, so callers must check for
        // null.
        ArrayList<User> users = null;

        String[] whereArgs = {String.valueOf(user_id)};
        // The INNER JOIN drops any blocked id that has no row in qk_users, and the results are
        // sorted by the blocked user's name.
        String rawQuery = "SELECT f." + KEY_BLOCKED_USER_ID + ", u.name, u.avatar_code FROM qk_users u INNER JOIN " + TABLE_BLOCKED_USERS + " f ON u.id=f.blocked_user_id WHERE f.id=? ORDER BY name";

        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("READ", helper_UPDATE);
        SQLiteDatabase db = tuple.second;
        Cursor c = db.rawQuery(rawQuery, whereArgs);
        if (c.moveToFirst()) {
            users = new ArrayList<User>();
            do {
                long id = c.getLong(c.getColumnIndex(KEY_BLOCKED_USER_ID));
                String name = c.getString(c.getColumnIndex("name"));
                String avatarCode = c.getString(c.getColumnIndex("avatar_code"));

                User u = new User(id, name, avatarCode, null);
                users.add(u);
            } while (c.moveToNext());
        }

        c.close();

        DatabaseHandler.closeDatabase(tuple.first);

        return users;
    }

    @Override
    protected boolean saveRow(BlockedRelation obj, SQLiteDatabase db, ContentValues cv) {
        boolean didInsert = true;
        String[] whereArgs = {String.valueOf(obj.getId()), String.valueOf(obj.getBlocked_User_Id())};
        // Looks up the exact pair; for example, an obj with id 10 and blocked user 42 queries with
        // the args {"10","42"}.
        Cursor c = db.query(TABLE_BLOCKED_USERS, null, "id=? AND " + KEY_BLOCKED_USER_ID + "=?", whereArgs, null, null, null, null);
        if (c.moveToFirst()) {
            // An existing pair is updated and reported as not inserted (false); otherwise addRow
            // inserts it and true is returned.
            updateRow(obj, db, cv);
            didInsert = false;
        } else {
            addRow(obj, db, cv);
        }

        c.close();

        return didInsert;
    }

    @Override
    public int updateRow(BlockedRelation obj, SQLiteDatabase db, ContentValues cv) {
        // Starts from the blocked_user_id value and combines it with the caller's cv through
        // mergeContentValues before writing.
        ContentValues values = getContentValuesUpdate(obj);
        mergeContentValues(values, cv);

        String whereClause = "id=? AND " + KEY_BLOCKED_USER_ID + "=?";
        String[] whereArgs = {String.valueOf(obj.getId()), String.valueOf(obj.getBlocked_User_Id())};
        // Returns the number of rows changed, and matching on both columns means only rows with
        // this exact pair are touched.
        return db.update(getTableName(), values, whereClause, whereArgs);
    }
}
