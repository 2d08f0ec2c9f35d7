/*
 * Stores chat messages between pairs of user ids in a SQLite table and turns its rows back into
 * QkMessage objects. Insert values build on the update values and add the id, the read flag and a
 * cleared delete flag, while getRowObject maps each cursor row back for the inherited query
 * helpers. Conversation queries match both directions of to_id and from_id. Deleting and reading
 * only set flags on rows that stay in the table. The removal, save and mark-read methods open the
 * database through DatabaseHandler with "WRITE" and close it again with the returned key.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import se.brisatra.quizkampen.act.game.QkMessage;

public class QkMessageTableHelper extends AbstractTableHelper<QkMessage> {
	private String dateFormat;

	private final String KEY_TO_ID = "to_id";
	private final String KEY_FROM_ID = "from_id";
	private final String KEY_TEXT = "text";
	private final String KEY_DATE_TIME = "datetime";
	/**
	 * Used as the SQL LIMIT for a conversation, so at most the 30 newest messages are loaded.
	 */
	private final String MESSAGE_LIMIT = "30";
	private final String KEY_IS_READ = "is_message_read";
	private final String KEY_IS_DELETED = "is_deleted";

	private static final String TABLE_MESSAGES = "qk_messages";

	public QkMessageTableHelper() {
		super(TABLE_MESSAGES);
	}

	/**
	 * Column order here is id, text, to_id, from_id, datetime, read, deleted; the copy in
	 * copyMessagesFromOldTable inserts by position and depends on it.
	 */
	private String generateCreateTableString(String name) {
		String CREATE_MESSAGE_TABLE = "CREATE TABLE %s ("
		+ "%s TEXT PRIMARY KEY, %s TEXT, %s INTEGER, " + "%s INTEGER, %s TEXT, %s BOOLEAN, %s BOOLEAN"
		+ ");";

		String createTable = String.format(CREATE_MESSAGE_TABLE, name, 
				"id",
				KEY_TEXT, KEY_TO_ID, KEY_FROM_ID, KEY_DATE_TIME, KEY_IS_READ, KEY_IS_DELETED);

		return createTable;
	}

	/**
	 * Rebuilds the table under the current schema: it creates a temporary table, copies the five
	 * old columns into it with every message marked read and not deleted, drops the old table and
	 * renames the copy to the old name.
	 */
	public void copyMessagesFromOldTable(SQLiteDatabase db) {
		final String TABLE_TEMP = "MESSAGE_TEMP_TABLE";

		String oldTable = getTableName();
		db.execSQL(generateCreateTableString(TABLE_TEMP));

		// The INSERT has no column list, so the SELECT order must match the generated column
		// order, with the literals 1 and 0 filling the read and deleted columns.
		String copyTable = "INSERT INTO %s SELECT %s, %s, %s, %s, %s, 1, 0 FROM %s";
		db.execSQL(String.format(copyTable, TABLE_TEMP, "id", KEY_TEXT,
				KEY_TO_ID, KEY_FROM_ID, KEY_DATE_TIME, oldTable));

		// The drop must follow the copy, otherwise the old rows are lost.
		String removeOldTable = String.format("DROP TABLE %s", oldTable);
		db.execSQL(removeOldTable);

		String renameTable = String.format("ALTER TABLE %s RENAME TO %s", TABLE_TEMP, oldTable);
		db.execSQL(renameTable);
	}

	@Override
	protected ContentValues getContentValuesInsert(QkMessage r) {
		// Reusing the update values keeps the shared columns identical for inserts and updates.
		ContentValues values = getContentValuesUpdate(r);
		values.put("id", r.getStringId());
		values.put(KEY_IS_READ, r.isRead());
		values.put(KEY_IS_DELETED, "0");
		return values;
	}

	@Override
	protected ContentValues getContentValuesUpdate(QkMessage r) {
		ContentValues values = new ContentValues();
		values.put(KEY_TO_ID, r.getToId());
		values.put(KEY_FROM_ID, r.getFromId());
		values.put(KEY_DATE_TIME, r.getSentDate());
		values.put(KEY_TEXT, r.getMessage());
		return values;
	}

	@Override
	protected String getCreateTableString() {
		return generateCreateTableString(TABLE_MESSAGES);
	}

	public QkMessage getLatestMessage(long userId, SQLiteOpenHelper databaseHelper) {
		
		String userIdString = String.valueOf(userId);
		
		String orderBy = KEY_DATE_TIME + " DESC";
		// Matches rows where the user is sender or receiver, deleted rows included, and the
		// descending date order with limit 1 picks the newest.
		String selection = "(" + KEY_TO_ID + "=? OR " + KEY_FROM_ID + "=?)";
		String limit = "1";
		String[] selectionArgs = new String[] {userIdString, userIdString};	
		
		return getFirstRowWithQuery(databaseHelper, selection, selectionArgs, orderBy, limit);
	}	

	public ArrayList<QkMessage> getMessages(long userId, long opponentId, SQLiteOpenHelper databaseHelper) {
		String userIdString = String.valueOf(userId);
		String opponentIdString = String.valueOf(opponentId);
		
		// The arguments user, opponent, opponent, user fill the two direction groups in order.
		String selection = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) OR (" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?)) AND " + KEY_IS_DELETED + "=0";
		String orderBy = KEY_DATE_TIME +" DESC";
		String limit = MESSAGE_LIMIT;
		String[] selectionArgs = new String[] {userIdString, opponentIdString, opponentIdString, userIdString};	
		
		ArrayList<QkMessage> result = getRowsWithQuery(databaseHelper, selection, selectionArgs, orderBy, limit);
		
		// Rows arrive newest first; reversing makes them oldest first. With 40 messages, messages
		// 11 to 40 come back in sending order.
		if(result != null) {//reverse list
			Collections.reverse(result);
		}
		
		return result;
	}

	@Override
	protected QkMessage getRowObject(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("id"));
		long toId = cursor.getLong(cursor.getColumnIndex(KEY_TO_ID));
		long fromId = cursor.getLong(cursor.getColumnIndex(KEY_FROM_ID));
		String dateTime = cursor.getString(cursor.getColumnIndex(KEY_DATE_TIME));
		String text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
		// The read column is stored as a number, and any value above zero counts as read.
		boolean read = cursor.getLong(cursor.getColumnIndex(KEY_IS_READ)) > 0;

		QkMessage message = new QkMessage(id, text, toId, fromId, dateTime);
		message.setRead(read);
		return message;
	}

	public boolean haveUnReadMessages(long userId, long opponentId, SQLiteOpenHelper databaseHelper) {
		boolean result = false;
		
		// Only messages sent by the opponent to the user count, and limit 1 is enough to test
		// whether any exist.
		String selection = "(" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) AND "+KEY_IS_READ + "=0 AND "+KEY_IS_DELETED+"=0";

		String id = String.valueOf(userId);
		String opponentIdString = String.valueOf(opponentId);
		
		String[] selectionArgs = {id, opponentIdString};
		
		String limit = "1";
		
		ArrayList<QkMessage> messages = getRowsWithQuery(databaseHelper, selection, selectionArgs, null, limit);
		
		if(messages != null) {
			result = messages.size() > 0;
		}
		
		return result;
	}

	public void removeMessages(long userId, long senderId, SQLiteOpenHelper databaseHelper) {
		SQLiteDatabase db;
		
		String tableName = getTableName();
	
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", databaseHelper);
		db = pair.second;
		
		String userIdString = String.valueOf(userId);
		String senderIdString = String.valueOf(senderId);
		
		ContentValues values = new ContentValues();
		values.put(KEY_IS_DELETED, "1");
		
		// Flags both directions of the conversation as deleted, so getMessages hides them while
		// the rows remain.
		String updateId = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?) OR (" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?))";
	
		db.update(tableName, values, updateId, new String[] {userIdString, senderIdString, senderIdString, userIdString});
		
		DatabaseHandler.closeDatabase(pair.first);
	}

	public boolean saveMessage(QkMessage message, SQLiteOpenHelper databaseHelper) {	
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", databaseHelper);
		SQLiteDatabase db = pair.second;

		String tableName = getTableName();

		String selection = "id=?";
		
		String[] selectionArgs = {message.getStringId()};	
		
		// When a second id is present, a stored row matching either id counts as the same message.
		if(message.getRubyId() != null) {
			selection += " OR id=?";
			selectionArgs = new String[]{message.getStringId(), message.getRubyId() + ""};
		}
		
		Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null, null);

		boolean newMessage = true;
		// An existing row is left unchanged; the message counts as new only if that stored row is
		// unread.
		if(cursor.moveToFirst()) {
			newMessage = cursor.getLong(cursor
					.getColumnIndex(KEY_IS_READ)) > 0 == false;
		} else {
			// No match, so the message is inserted as a new row.
			addRow(message, db, null);
		}
		
		cursor.close();
		DatabaseHandler.closeDatabase(pair.first);

		// True only for a message that is new and unread itself; a stored row with read 1 gives
		// false.
		return newMessage && message.isRead() == false;
	}
	
	public void sethaveReadMessages(long userId, long senderId, SQLiteOpenHelper databaseHelper) {
		SQLiteDatabase db;
		
		String tableName = getTableName();
	
		Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", databaseHelper);
		db = pair.second;
		
		String userIdString = String.valueOf(userId);
		String senderIdString = String.valueOf(senderId);
		
		ContentValues values = new ContentValues();
		values.put(KEY_IS_READ, "1");
		
		// Marks messages in both directions as read, the user's own sent ones included.
		String updateId = "((" + KEY_TO_ID + "=? AND " + KEY_FROM_ID  + "=?) OR (" + KEY_TO_ID + "=? AND " + KEY_FROM_ID + "=?))";
	
		db.update(tableName, values, updateId, new String[] {userIdString, senderIdString, senderIdString, userIdString});
		
		DatabaseHandler.closeDatabase(pair.first);
	}
}
