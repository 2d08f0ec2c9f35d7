/*
 * Stores friend relations in qk_friends, where each row pairs a user id in the id column with a
 * friend's id in friend_id, and reads a user's friends by joining with qk_users. The two columns
 * together identify a row: saveRow searches for the pair to decide between update and insert, and
 * updateRow and removeRow match on both columns. Each method that takes its database from
 * DatabaseHandler.getDatabase passes the returned key to DatabaseHandler.closeDatabase when it is
 * done.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.User;

public class QkFriendsTableHelper extends AbstractTableHelper<FriendRelation> {

    private final String KEY_FRIEND_ID = "friend_id";

    private static final String TABLE_FRIENDS = "qk_friends";

    public QkFriendsTableHelper() {
        super(TABLE_FRIENDS);
    }

    @Override
    protected ContentValues getContentValuesInsert(FriendRelation friendsRelation) {
        ContentValues contentValues = getContentValuesUpdate(friendsRelation);
        // The insert values are the update values plus the id column, so an insert always writes
        // the full pair.
        contentValues.put("id", friendsRelation.getId());
        return contentValues;
    }

    @Override
    protected ContentValues getContentValuesUpdate(FriendRelation friendsRelation) {
        ContentValues values = new ContentValues();
        values.put(KEY_FRIEND_ID, friendsRelation.getFriend_id());
        return values;
    }

    @Override
    protected String getCreateTableString() {
        // Neither column is unique, so saveRow's lookup of the pair is what keeps one row per
        // friendship.
        String script = "CREATE TABLE " + TABLE_FRIENDS + "(id INTEGER," + KEY_FRIEND_ID + " INTEGER)";
        return script;
    }

    @Override
    protected FriendRelation getRowObject(Cursor c) {
        long id = c.getLong(c.getColumnIndex("id"));
        long user_id = c.getLong(c.getColumnIndex(KEY_FRIEND_ID));

        FriendRelation relation = new FriendRelation(id, user_id);
        return relation;
    }

    @Override
    public void removeRow(FriendRelation relation, SQLiteOpenHelper helper_UPDATE) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper_UPDATE);
        SQLiteDatabase db = pair.second;

        // Both columns must match, so removing one friend leaves the user's other friends in
        // place.
        String whereClause = "id = ? AND " + KEY_FRIEND_ID + "=?";
        String[] whereArgs = {String.valueOf(relation.getId()), String.valueOf(relation.getFriend_id())};
        db.delete(getTableName(), whereClause, whereArgs);

        DatabaseHandler.closeDatabase(pair.first);
    }

    public ArrayList<User> getFriends(long user_id, SQLiteOpenHelper helper_UPDATE) {
        // Returned as null, not an empty list, when the user has no friend with a matching
        // qk_users row.
        ArrayList<User> friends = null;

        String[] whereArgs = {String.valueOf(user_id)};
        // The INNER JOIN keeps only friend ids present in qk_users and also reads show_gift; rows
        // come back ordered by name.
        String rawQuery = "SELECT f." + KEY_FRIEND_ID + ", u.name, u.avatar_code, u.show_gift FROM qk_users u INNER JOIN " + TABLE_FRIENDS + " f ON u.id=f." + KEY_FRIEND_ID + " WHERE f.id=? ORDER BY name";

        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("READ", helper_UPDATE);
        SQLiteDatabase db = tuple.second;
        Cursor c = db.rawQuery(rawQuery, whereArgs);
        if (c.moveToFirst()) {
            friends = new ArrayList<User>();
            do {
                long id = c.getLong(c.getColumnIndex(KEY_FRIEND_ID));
                String name = c.getString(c.getColumnIndex("name"));
                String avatarCode = c.getString(c.getColumnIndex("avatar_code"));
                // show_gift is stored as an integer: any value above 0, such as 1, becomes true,
                // and 0 becomes false.
                boolean showGift = c.getInt(c.getColumnIndex("show_gift")) > 0;

                User u = new User(id, name, avatarCode, null);
                // The gift flag is not a constructor argument, so it is set after construction.
                u.setShowGift(showGift);
                friends.add(u);
            } while (c.moveToNext());
        }

        c.close();

        DatabaseHandler.closeDatabase(tuple.first);
        db.close();

        return friends;
    }

    @Override
    protected boolean saveRow(FriendRelation obj, SQLiteDatabase db, ContentValues cv) {
        boolean didInsert = true;
        String[] whereArgs = {String.valueOf(obj.getId()), String.valueOf(obj.getFriend_id())};
        // Looks up the exact pair; for example, a relation of user 10 with friend 42 queries with
        // the args {"10","42"}.
        Cursor c = db.query(TABLE_FRIENDS, null, "id=? AND " + KEY_FRIEND_ID + "=?", whereArgs, null, null, null, null);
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
    public int updateRow(FriendRelation obj, SQLiteDatabase db, ContentValues cv) {
        // Starts from the friend_id value and combines it with the caller's cv through
        // mergeContentValues before the update.
        ContentValues values = getContentValuesUpdate(obj);
        mergeContentValues(values, cv);

        String whereClause = "id=? AND " + KEY_FRIEND_ID + "=?";
        String[] whereArgs = {String.valueOf(obj.getId()), String.valueOf(obj.getFriend_id())};
        return db.update(getTableName(), values, whereClause, whereArgs);
    }

}
