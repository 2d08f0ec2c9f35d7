/*
 * Keeps in-app purchase records in qk_iap, each holding the SKU, item type, the purchase's
 * original JSON, its signature and a user id. Ordinary purchases are stored with the default user
 * id 0. Gifts are stored against a target user and are found by that id together with the SKU
 * "gift_premium". Reads rebuild Purchase objects from the item type, JSON and signature, and drop
 * any row whose JSON the Purchase constructor rejects. createTable, dropTable and the migration
 * act on a database the caller already holds; the other methods obtain their own, mostly through
 * DatabaseHandler.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;

import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;

public class QkIapTableHelper {

    public static final String TABLE_IAP = "qk_iap";

    public static final String KEY_SKU = "iap_sku";
    public static final String KEY_ITEM_TYPE = "iap_itemType";
    public static final String KEY_JSON_DATA = "iap_jsonData";
    public static final String KEY_SIGNATURE = "iap_signature";
    public static final String KEY_USER_ID = "user_id";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(getCreateTableString());
    }

    protected String getCreateTableString() {
        // Every column has a default, so an insert that leaves out user_id, as insertPurchase
        // does, stores 0.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_IAP + "(" + KEY_SKU + " TEXT DEFAULT NULL," + KEY_ITEM_TYPE + " TEXT DEFAULT NULL," + KEY_JSON_DATA + " TEXT DEFAULT NULL," + KEY_SIGNATURE + " TEXT DEFAULT NULL," + KEY_USER_ID + " INTEGER DEFAULT 0" + ")";
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE %s", TABLE_IAP));
    }

    public void insertPurchase(Purchase purchase, SQLiteOpenHelper helper_WRITE) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("WRITE", helper_WRITE);
        SQLiteDatabase db = tuple.second;

        // user_id is not set, so the row gets the column default 0 and is not tied to any gift
        // target.
        ContentValues cv = new ContentValues();
        cv.put(KEY_SKU, purchase.getSku());
        cv.put(KEY_ITEM_TYPE, purchase.getItemType());
        cv.put(KEY_JSON_DATA, purchase.getOriginalJson());
        cv.put(KEY_SIGNATURE, purchase.getSignature());

        db.insert(TABLE_IAP, null, cv);

        DatabaseHandler.closeDatabase(tuple.first);
    }

    public void insertGift(long targetId, Purchase purchase, SQLiteOpenHelper helper_WRITE) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("WRITE", helper_WRITE);
        SQLiteDatabase db = tuple.second;

        ContentValues cv = new ContentValues();
        cv.put(KEY_SKU, purchase.getSku());
        cv.put(KEY_ITEM_TYPE, purchase.getItemType());
        cv.put(KEY_JSON_DATA, purchase.getOriginalJson());
        cv.put(KEY_SIGNATURE, purchase.getSignature());
        // The target user id marks this row as a gift that hasGift, getGift and clearGift can
        // find.
        cv.put(KEY_USER_ID, targetId);

        db.insert(TABLE_IAP, null, cv);

        DatabaseHandler.closeDatabase(tuple.first);
    }

    public boolean hasAnyPurchase(SQLiteOpenHelper helper_READ) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("READ", helper_READ);
        SQLiteDatabase db = tuple.second;

        // Any row at all, whether a purchase or a gift, makes the result true.
        Cursor c = db.query(TABLE_IAP, null, null, null, null, null, null, null);

        boolean result = c.moveToFirst();
        c.close();

        DatabaseHandler.closeDatabase(tuple.first);

        return result;
    }

    public boolean hasGift(long userId, SQLiteOpenHelper helper_READ) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("READ", helper_READ);
        SQLiteDatabase db = tuple.second;

        String selection = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
        // Only rows with this user id and the SKU "gift_premium" count as a gift.
        String[] args = new String[]{String.valueOf(userId), "gift_premium"};
        Cursor c = db.query(TABLE_IAP, null, selection, args, null, null, null, null);

        boolean result = c.moveToFirst();
        c.close();

        DatabaseHandler.closeDatabase(tuple.first);

        return result;
    }

    public Purchase getGift(long userId, SQLiteOpenHelper helper_READ) {
        Purchase purchase = null;
        SQLiteDatabase db = helper_READ.getReadableDatabase();

        String selection = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
        String[] args = new String[]{String.valueOf(userId), "gift_premium"};
        Cursor c = db.query(TABLE_IAP, null, selection, args, null, null, null, null);

        // Only the first matching row is used; null is returned when no row matches or when its
        // JSON cannot be parsed into a Purchase.
        if (c.moveToFirst()) {
            String itemType = c.getString(c.getColumnIndex(KEY_ITEM_TYPE));
            String originaljson = c.getString(c.getColumnIndex(KEY_JSON_DATA));
            String signature = c.getString(c.getColumnIndex(KEY_SIGNATURE));
            try {
                purchase = new Purchase(itemType, originaljson, signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();

        db.close();

        return purchase;
    }

    public void clearGift(long targetId, SQLiteOpenHelper helper_WRITE) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("WRITE", helper_WRITE);
        SQLiteDatabase db = tuple.second;

        String whereClause = KEY_USER_ID + "=? AND " + KEY_SKU + " =?";
        // Deletes every gift row for the target, not just one.
        String[] whereArgs = {String.valueOf(targetId), "gift_premium"};

        db.delete(TABLE_IAP, whereClause, whereArgs);

        DatabaseHandler.closeDatabase(tuple.first);
    }

    public void clearPurchase(Purchase purchase, SQLiteOpenHelper helper_WRITE) {
        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("WRITE", helper_WRITE);
        SQLiteDatabase db = tuple.second;

        // All four columns must match, so only rows identical to this purchase are removed;
        // user_id is not part of the match.
        String whereClause = KEY_SKU + " =? AND " + KEY_ITEM_TYPE + "=? AND " + KEY_JSON_DATA + "=? AND " + KEY_SIGNATURE + " =?";
        String[] whereArgs = {purchase.getSku(), purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature()};

        db.delete(TABLE_IAP, whereClause, whereArgs);

        DatabaseHandler.closeDatabase(tuple.first);
    }

    public ArrayList<Purchase> getPurchases(SQLiteOpenHelper helper_READ, String sku) {
        // Convenience overload that filters by an exact SKU.
        return getPurchases(helper_READ, KEY_SKU + " =?", new String[]{sku});
    }

    public ArrayList<Purchase> getPurchases(SQLiteOpenHelper helper_READ, String whereClause, String[] whereArgs) {
        // Stays null, not an empty list, when no row matches.
        ArrayList<Purchase> purchases = null;

        Pair<String, SQLiteDatabase> tuple = DatabaseHandler.getDatabase("READ", helper_READ);
        SQLiteDatabase db = tuple.second;

        Cursor c = db.query(TABLE_IAP, null, whereClause, whereArgs, null, null, null, null);
        if (c.moveToFirst()) {
            purchases = new ArrayList<Purchase>();
            do {
                String itemType = c.getString(c.getColumnIndex(KEY_ITEM_TYPE));
                String originaljson = c.getString(c.getColumnIndex(KEY_JSON_DATA));
                String signature = c.getString(c.getColumnIndex(KEY_SIGNATURE));
                try {
                    // A row whose JSON makes the Purchase constructor throw JSONException is
                    // skipped, so the list can be shorter than the number of matched rows.
                    Purchase purchase = new Purchase(itemType, originaljson, signature);
                    purchases.add(purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        c.close();

        DatabaseHandler.closeDatabase(tuple.first);

        return purchases;
    }

    public void updateTableFromGiftPremium(SQLiteDatabase db) {
        // The script renames qk_iap to iap_backup and creates a fresh qk_iap. It then copies each
        // old row with its SKU set to 'gift_premium' and its old id column moved into user_id, and
        // finally drops the backup. In the format arguments, %1$s is the table, %2$s the backup,
        // %3$s to %7$s the new columns and %8$s the old id column.
        String query = "ALTER TABLE %1$s RENAME TO %2$s;" + getCreateTableString() + ";INSERT INTO %1$s(%3$s,%4$s,%5$s,%6$s,%7$s) SELECT 'gift_premium',%4$s,%5$s,%6$s,%8$s FROM %2$s;DROP TABLE %2$s;";
        String tableName = TABLE_IAP;
        String backupTableName = "iap_backup";

        String sql = String.format(query, tableName, backupTableName, KEY_SKU, KEY_ITEM_TYPE, KEY_JSON_DATA, KEY_SIGNATURE, KEY_USER_ID, "id");

        try {
            // execSQL runs one statement at a time, so the script is split on semicolons;
            // String.split drops the trailing empty piece after the last semicolon, and no
            // statement may contain a semicolon of its own.
            String[] queries = sql.split(";");
            for (String q : queries) {
                db.execSQL(q);
            }
        } catch (Exception e) {
            // If any statement throws, the fallback drops qk_iap and creates it again, so the old
            // rows are not kept.
            dropTable(db);
            createTable(db);
        }
    }

    public ArrayList<Purchase> getAllCoinPurchases(SQLiteOpenHelper helper_READ) {
        // Builds one OR clause with a placeholder per coin SKU: for three SKUs the selection is
        // "iap_sku =? OR iap_sku =? OR iap_sku =?", with the SKUs as args in list order.
        int size = QkIapHelper.COINS_BUNDLE_SKUS.size();
        StringBuilder builder = new StringBuilder();
        String[] args = new String[size];
        for (int i = 0; i < size; i++) {
            String sku = QkIapHelper.COINS_BUNDLE_SKUS.get(i);
            builder.append(KEY_SKU);
            // The last term gets no trailing OR.
            if (i < size - 1) {
                builder.append(" =? OR ");
            } else {
                builder.append(" =?");
            }
            args[i] = sku;
        }

        return getPurchases(helper_READ, builder.toString(), args);
    }
}
