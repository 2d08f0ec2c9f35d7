/*
 * Reads an attribution id from the first row of a fixed content provider.
 */
package se.brisatra.quizkampen.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class FbAttributionHelper {
   public static final Uri ATTRIBUTION_ID_CONTENT_URI =
      Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
   public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

   /**
    * Returns null when the provider gives no cursor, has no rows, or throws an exception. The
    * finally block closes the cursor even when the catch returns early.
    */
   public static String getAttributionId(ContentResolver contentResolver) {
      String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
      Cursor c = null;
      String attributionId = null;
      try {
         c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
         if (null != c && c.moveToFirst()) {
            attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
         }
      } catch (Exception e) {
         return null;
      } finally {
         if (null != c) {
            c.close();
         }
      }

      return attributionId;
   }
}
