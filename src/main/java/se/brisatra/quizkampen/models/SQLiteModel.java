/*
 * Maps annotated model fields to SQLite columns by reflection, so subclasses can be created, read
 * and saved without hand-written SQL. Each constructor scans the concrete class's declared DBField
 * fields into a shared per-class column map. The Cursor constructor then fills those fields from a
 * query row, and save chooses insert or update from the object state. The static queries build
 * their column lists from the same annotations and rebuild objects through the subclass's public
 * Cursor constructor. The nested helper creates the tables listed in TABLES and adds missing
 * columns on upgrade, and one helper instance is shared by every model.
 */
package se.brisatra.quizkampen.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;

/**
 * Abstract class for models that need to store to SQLite.
 */
public abstract class SQLiteModel extends GsonModel {

    /**
     * Stays NEW until a row is known to exist. It is transient, so Java serialization and Gson's
     * default handling skip it.
     */
    protected transient ObjectState mObjectState;

    /**
     * For each model class, maps a column name to the Field that holds its value. The constructors
     * fill it, and getContentValues and the Cursor constructor read it, so an object of a class
     * must be constructed before that class can be saved.
     */
    private static Map<Class<?>, Map<String, Field>> sColumnFieldMap = new HashMap<>();

    /**
     * Registers this class's annotated fields under their column names and marks the object NEW,
     * so the first save inserts. Only fields declared by the concrete class are scanned, not
     * inherited ones. Repeating the scan on each construction puts the same Field under the same
     * key again.
     */
    protected SQLiteModel() {
        for (final Field field : this.getClass().getDeclaredFields()) {
            final boolean previousAccessible = field.isAccessible();
            field.setAccessible(true);
            final DBField dbField = field.getAnnotation(DBField.class);
            if (dbField == null) {
                field.setAccessible(previousAccessible);
                continue;
            }
            if (!sColumnFieldMap.containsKey(this.getClass())) {
                sColumnFieldMap.put(this.getClass(), new HashMap<String, Field>());
            }
            sColumnFieldMap.get(this.getClass()).put(
                    dbField.name().isEmpty() ? field.getName() : dbField.name(),
                    field
            );
        }

        mObjectState = ObjectState.NEW;
    }

    /**
     * Registers the fields as the no-arg constructor does, then copies the cursor's current row
     * into them. The cursor must already be positioned on a row, as getSingle and getCustom do
     * before calling it.
     */
    @SuppressWarnings("ConstantConditions")
    protected SQLiteModel(@NonNull final Cursor cursor) {
        for (final Field field : this.getClass().getDeclaredFields()) {
            final boolean previousAccessible = field.isAccessible();
            field.setAccessible(true);
            final DBField dbField = field.getAnnotation(DBField.class);
            if (dbField == null) {
                field.setAccessible(previousAccessible);
                continue;
            }
            if (!sColumnFieldMap.containsKey(this.getClass())) {
                sColumnFieldMap.put(this.getClass(), new HashMap<String, Field>());
            }
            sColumnFieldMap.get(this.getClass()).put(
                    dbField.name().isEmpty() ? field.getName() : dbField.name(),
                    field
            );
        }

        // The loop runs over the cursor's columns, not the fields. Columns with no matching field
        // are ignored, and fields whose column wasn't selected keep their default values.
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            final String columnName = cursor.getColumnName(i);

            if (sColumnFieldMap.get(this.getClass()).containsKey(columnName)) {
                final Field field = sColumnFieldMap.get(this.getClass()).get(columnName);
                final boolean oldAccessible = field.isAccessible();
                field.setAccessible(true);

                final Class<?> fieldType = field.getType();
                final Object valueToSet;
                // The field's declared type picks the Cursor getter. Primitive and boxed types
                // share each branch.
                if (fieldType.equals(String.class)) {
                    valueToSet = cursor.getString(i);
                }
                else if (fieldType.equals(Integer.TYPE) || fieldType.equals(Integer.class)) {
                    valueToSet = cursor.getInt(i);
                }
                else if (fieldType.equals(Float.TYPE) || fieldType.equals(Float.class)) {
                    valueToSet = cursor.getFloat(i);
                }
                else if (fieldType.equals(Double.TYPE) || fieldType.equals(Double.class)) {
                    valueToSet = cursor.getDouble(i);
                }
                else if (fieldType.equals(Long.TYPE) || fieldType.equals(Long.class)) {
                    valueToSet = cursor.getLong(i);
                }
                else if (fieldType.equals(Short.TYPE) || fieldType.equals(Short.class)) {
                    valueToSet = cursor.getShort(i);
                }
                else if (fieldType.equals(Boolean.TYPE) || fieldType.equals(Boolean.class)) {
                    // Booleans are stored as INTEGER, so any non-zero value reads as true; for
                    // example, 2 gives true and 0 gives false.
                    valueToSet = cursor.getInt(i) != 0;
                }
                else {
                    // Any other type is read as a Java-serialized blob. If the column can't be
                    // deserialized, for example when it is null, the field is skipped and keeps
                    // its default value.
                    try {
                        final ByteArrayInputStream bis = new ByteArrayInputStream(cursor.getBlob(i));
                        final ObjectInput in = new ObjectInputStream(bis);
                        valueToSet = in.readObject();
                    } catch (Exception e) {
                        continue;
                    }
                }

                try {
                    field.set(this, valueToSet);
                }
                catch (final IllegalAccessException | IllegalArgumentException e) {
                    // A value the field can't accept is turned into an unchecked exception, so
                    // construction fails rather than leaving a half-filled object.
                    throw new RuntimeException("Failed to set value for member", e);
                }

                field.setAccessible(oldAccessible);
            }
        }

        // Rows read from the database are EXISTING, so a later save updates them instead of
        // inserting.
        mObjectState = ObjectState.EXISTING;
    }

    public void save(@NonNull final Context context) {
        // A successful insert makes the object EXISTING, so the next save updates its row.
        switch (mObjectState) {
            case NEW:
                dbInsert(context);
                break;
            case EXISTING:
                dbUpdate(context);
                break;
        }
    }

    /**
     * Passing true forces the update path, for an object built with the no-arg constructor whose
     * row already exists. Passing false keeps the current state.
     */
    public void save(@NonNull final Context context, final boolean saveAsExisting) {
        if (saveAsExisting) {
            mObjectState = ObjectState.EXISTING;
        }

        save(context);
    }

    /**
     * Inserts all registered columns into the class's DBTable table, using the database and
     * version named by that annotation.
     */
    private void dbInsert(@NonNull final Context context) {
        final DBTable dbTable = this.getClass().getAnnotation(DBTable.class);
        final SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version());
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        try {
            // SQLiteDatabase.insert returns the new rowid, or -1 on failure. The boxed Long is
            // unboxed for the comparison.
            final Long primaryKey = db.insert(dbTable.dbTable(), null, getContentValues());
            // On failure the object stays NEW, so the next save tries to insert again.
            if (primaryKey == -1) {
                return;
            }
            mObjectState = ObjectState.EXISTING;
            final Field primaryField = getPrimaryKeyField();
            // Only an auto-increment key is written back. Any other key was already set on the
            // object and inserted with the row.
            if (primaryField == null || !primaryField.isAnnotationPresent(AutoIncrement.class)) {
                return;
            }
            final boolean oldAccessible = primaryField.isAccessible();
            primaryField.setAccessible(true);
            // The rowid is set as a Long, so the key field must accept a Long value.
            primaryField.set(this, primaryKey);
            primaryField.setAccessible(oldAccessible);
        }
        catch (final IllegalAccessException | IllegalArgumentException | IOException e) {
            db.close();
            throw new RuntimeException("Failed to insert to into database", e);
        }
    }

    /**
     * Updates the row whose primary key column equals this object's key, passed as a string
     * argument. For example, key 7 on column id gives "id = ?" with "7". A PrimaryKey field is
     * required. If no row matches, nothing changes and no error is raised.
     */
    private void dbUpdate(@NonNull final Context context) {
        final DBTable dbTable = this.getClass().getAnnotation(DBTable.class);
        final SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version());
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        try {
            final Field primaryField = this.getPrimaryKeyField();
            final boolean oldAccessible = primaryField.isAccessible();
            primaryField.setAccessible(true);
            final Object primaryKey = primaryField.get(this);
            final String primaryKeyName = getFieldName(primaryField);

            db.update(dbTable.dbTable(), getContentValues(), primaryKeyName + " = ?",
                    new String[]{String.valueOf(primaryKey)});
            primaryField.setAccessible(oldAccessible);
        }
        catch (final IllegalAccessException | IllegalArgumentException | IOException e) {
            throw new RuntimeException("Failed to update row in database", e);
        }
    }

    /**
     * Builds the column-to-value set from the registered fields, converting each value by its Java
     * type. Auto-increment primary keys are left out, so SQLite assigns them on insert and update
     * never rewrites them.
     */
    private ContentValues getContentValues() throws IllegalAccessException, IllegalArgumentException, IOException {
        final ContentValues contentValues = new ContentValues();
        for (Map.Entry<String,Field> entry :  sColumnFieldMap.get(this.getClass()).entrySet()) {
            final Field field = entry.getValue();
            final boolean previousAccessible = field.isAccessible();
            field.setAccessible(true);
            final DBField dbField = field.getAnnotation(DBField.class);
            if (dbField == null || field.isAnnotationPresent(AutoIncrement.class) && field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(previousAccessible);
                continue;
            }

            final String dbColumnName = entry.getKey();

            final Class<?> fieldType = field.getType();

            if (fieldType.equals(String.class)) {
                // Reads the field twice so that a null field stores NULL instead of the text
                // "null".
                contentValues.put(dbColumnName, field.get(this) != null ? field.get(this).toString() : null);
            }
            else if (fieldType.equals(Integer.TYPE) || fieldType.equals(Integer.class)) {
                contentValues.put(dbColumnName, (Integer) field.get(this));
            }
            else if (fieldType.equals(Float.TYPE) || fieldType.equals(Float.class)) {
                contentValues.put(dbColumnName, (Float) field.get(this));
            }
            else if (fieldType.equals(Double.TYPE) || fieldType.equals(Double.class)) {
                contentValues.put(dbColumnName, (Double) field.get(this));
            }
            else if (fieldType.equals(Long.TYPE) || fieldType.equals(Long.class)) {
                contentValues.put(dbColumnName, (Long) field.get(this));
            }
            else if (fieldType.equals(Short.TYPE) || fieldType.equals(Short.class)) {
                contentValues.put(dbColumnName, (Short) field.get(this));
            }
            else if (fieldType.equals(Boolean.TYPE) || fieldType.equals(Boolean.class)) {
                // ContentValues stores a Boolean as 1 or 0, which the Cursor constructor reads
                // back as a non-zero check.
                contentValues.put(dbColumnName, (Boolean) field.get(this));
            }
            else {
                // Other types are Java-serialized into a BLOB, matching the deserialization in the
                // Cursor constructor. A value that isn't Serializable raises an IOException, which
                // the caller wraps in a RuntimeException.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(field.get(this));
                contentValues.put(dbColumnName, bos.toByteArray());
            }
        }

        return contentValues;
    }

    /**
     * Get all rows in table. Use non-abstract sub-classes to invoke since abstract classes don't
     * have the DBTable annotation.
     *
     * @param context A context
     * @param clazz The class
     * @param <T> Class (non-abstract)
     * @return List of Objects.
     */
    @SuppressWarnings("unused")
    public static <T extends SQLiteModel> List<T> getAll(@NonNull final Context context,
                                                         @NonNull final Class<T> clazz) {

        // A null selection makes the query return every row.
        return getCustom(context, null, clazz);
    }

    /**
     * Opens the database named by the class's DBTable through the shared helper. The caller
     * manages what it runs on the returned database.
     */
    public static <T extends SQLiteModel> SQLiteDatabase getReadableDatabase(final Context context,
                                                                             final Class<T> clazz) {
        final DBTable dbTable = clazz.getAnnotation(DBTable.class);

        return SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version())
                .getReadableDatabase();
    }

    /**
     * Same lookup as getReadableDatabase, but opens the database for writing.
     */
    public static <T extends SQLiteModel> SQLiteDatabase getWritableDatabase(final Context context,
                                                               final Class<T> clazz) {
        final DBTable dbTable = clazz.getAnnotation(DBTable.class);

        return SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version())
                .getWritableDatabase();
    }

    /**
     * Looks up one row by primary key, converting the key to its string form for the selection
     * argument. Returns null when no row matches. If several rows match, only the first is used.
     */
    @Nullable
    public static <T extends SQLiteModel> T getSingle(@NonNull final Context context,
                                                      @NonNull final Object primaryKey,
                                                      @NonNull final Class<T> clazz) {
        T object = null;
        final DBTable dbTable = clazz.getAnnotation(DBTable.class);
        final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version());
        final SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        final String primaryKeyName = getFieldName(getPrimaryKeyField(clazz));
        final Cursor cursor = db.query(
                dbTable.dbTable(),
                getColumns(clazz),
                primaryKeyName + " = ?",
                new String[]{String.valueOf(primaryKey)},
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            try {
                // The subclass must declare a public constructor that takes a Cursor, or the call
                // fails with NoSuchMethodException.
                object = clazz.getConstructor(Cursor.class).newInstance(cursor);
            }
            catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                cursor.close();
                throw new RuntimeException("Failed to instantiate Object", e);
            }
        }

        // Close cursor and return result.
        cursor.close();
        return object;
    }

    /**
     * customWhere is passed as the raw selection with no arguments, so it must be a complete SQL
     * condition without ? placeholders. Null returns all rows, and no match returns an empty list,
     * never null.
     */
    public static <T extends SQLiteModel> List<T> getCustom(@NonNull final Context context,
                                                              @Nullable final String customWhere,
                                                              final Class<T> clazz) {
        final List<T> objects = new ArrayList<>();
        final DBTable dbTable = clazz.getAnnotation(DBTable.class);
        final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance(context, dbTable.dbName(), dbTable.version());
        final SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        final Cursor cursor = db.query(
                dbTable.dbTable(),
                getColumns(clazz),
                customWhere,
                null,
                null,
                null,
                null
        );

        // There's no rows in this table. Close cursor and return.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return objects;
        }

        // Loop through rows and insert value to list.
        do {
            try {
                // Each row goes through the subclass's Cursor constructor while the cursor is on
                // that row. Any failure closes the cursor before rethrowing.
                objects.add(clazz.getConstructor(Cursor.class).newInstance(cursor));
            } catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                cursor.close();
                throw new RuntimeException("Failed to instantiate Object", e);
            }
        } while (cursor.moveToNext());

        // Close cursor and return result.
        cursor.close();
        return objects;
    }

    /**
     * Instance shortcut that searches the object's runtime class.
     */
    private Field getPrimaryKeyField() {
        return getPrimaryKeyField(this.getClass());
    }

    /**
     * Returns the first declared field marked PrimaryKey, or null if there is none. Inherited
     * fields are not searched.
     */
    @Nullable
    private static Field getPrimaryKeyField(@NonNull final Class<? extends SQLiteModel> clazz) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }

        return null;
    }

    /**
     * Gives the column name for a field: DBField.name if set, otherwise the Java field name. For
     * example, an empty name on field mId gives mId. The field must carry DBField.
     */
    private static String getFieldName(
            @NonNull final Field field) {
        final String name = field.getAnnotation(DBField.class).name();
        return name.length() > 0 ? name : field.getName();
    }

    /**
     * Lists column names in declared-field order for query projections. They are the same names
     * the constructors register, so every queried column finds its field.
     */
    private static String[] getColumns(
            @NonNull final Class<?> clazz) {
        final List<String> columns = new ArrayList<>();

        for (final Field field : clazz.getDeclaredFields()) {
            final boolean previousAccessible = field.isAccessible();
            field.setAccessible(true);
            final DBField dbField = field.getAnnotation(DBField.class);
            if (dbField == null) {
                field.setAccessible(previousAccessible);
                continue;
            }

            columns.add(getFieldName(field));
            field.setAccessible(previousAccessible);
        }

        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Opens the single app database and keeps its tables in step with the annotated model classes.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {

        /**
         * Schema version given to SQLiteOpenHelper. Raising it makes Android call onUpgrade on an
         * existing database when it is next opened.
         */
        private static final int DB_VERSION = 5;

        private static final int COL_NAME_INDEX = 1;

        /**
         * The one helper shared by every model class and every call.
         */
        private static SQLiteHelper sInstance;

        /**
         * Model classes whose tables are created in onCreate and checked in onUpgrade. A new model
         * needs an entry here to get a table.
         */
        private static final Class<?>[] TABLES = new Class<?>[] {
                QkMonthlyQuiz.class,
                QkMonthlyQuizQuestion.class
        };

        /**
         * Creates the helper lazily from the application context, so it doesn't hold on to an
         * activity. Synchronized so that concurrent first calls build only one instance. The first
         * call's name chooses the database, and later calls get that helper whatever they pass.
         */
        static synchronized SQLiteHelper getInstance(final Context context, final String dbName, final int dbVersion) {
            if (sInstance == null) {
                sInstance = new SQLiteHelper(context.getApplicationContext(), dbName, dbVersion);
            }

            return sInstance;
        }

        private SQLiteHelper(@NonNull final Context context, @NonNull final String dbName, final int dbVersion) {
            // The schema version given to SQLiteOpenHelper is DB_VERSION.
            super(context, dbName, null, DB_VERSION);
        }

        private static void create(final SQLiteDatabase db, final Class<?> clazz) {
            db.execSQL(getCreateStatement(clazz));
        }

        /**
         * Builds the table definition from the annotated fields. For example, id (INTEGER,
         * PrimaryKey, AutoIncrement) and title (TEXT) give "CREATE TABLE IF NOT EXISTS t (id
         * INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT);".
         */
        private static String getCreateStatement(final Class<?> clazz) {
            final DBTable dbTable = clazz.getAnnotation(DBTable.class);

            String createStatement = "CREATE TABLE IF NOT EXISTS " + dbTable.dbTable() + " (";

            for (final Field field : clazz.getDeclaredFields()) {
                final boolean previousAccessible = field.isAccessible();
                field.setAccessible(true);
                final DBField dbField = field.getAnnotation(DBField.class);
                if (dbField == null) {
                    field.setAccessible(previousAccessible);
                    continue;
                }

                createStatement += getFieldName(field) + " " + dbField.fieldType().toString();

                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    createStatement += " PRIMARY KEY";
                    if (field.isAnnotationPresent(AutoIncrement.class)) {
                        createStatement += " AUTOINCREMENT";
                    }
                }

                field.setAccessible(previousAccessible);

                createStatement += ",";
            }

            // Drops the comma left after the last column before closing the list.
            return createStatement.substring(0, createStatement.length() - 1) + ");";
        }

        /**
         * Compares the live table's columns with the class's annotated fields and adds any column
         * that is missing.
         */
        private static void upgrade(final SQLiteDatabase db, final Class<?> clazz) {
            final DBTable dbTable = clazz.getAnnotation(DBTable.class);

            // Get existing column names.
            final Cursor cursor = db.rawQuery("PRAGMA table_info(" + dbTable.dbTable() + ")", null);

            // Couldn't find table, i.e. table is new.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            // Get existing columns.
            final List<String> columnNames = new ArrayList<>();
            do {
                columnNames.add(cursor.getString(COL_NAME_INDEX));
            } while (cursor.moveToNext());
            cursor.close();

            // Adds each annotated field whose column isn't in the table yet. Existing columns are
            // never altered or dropped, and a new column is NULL in rows that already exist.
            for (final Field field : clazz.getDeclaredFields()) {
                final boolean previousAccessible = field.isAccessible();
                field.setAccessible(true);
                final DBField dbField = field.getAnnotation(DBField.class);
                if (dbField == null || columnNames.contains(getFieldName(field))) {
                    field.setAccessible(previousAccessible);
                    continue;
                }

                // Add missing column to existing table.
                db.execSQL("ALTER TABLE `" + dbTable.dbTable() + "` ADD COLUMN `" + getFieldName(field) + "` " + dbField.fieldType());
            }
        }

        /**
         * Writes the current thread's stack, one frame per line, to the verbose log under the tag
         * STACK.
         */
        private static void logStackTrace() {
            final StringBuilder sb = new StringBuilder();
            final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                sb.append(element + "\n");
            }
            Log.v("STACK", sb.toString());
        }

        /**
         * A fresh database gets one table for each class in TABLES.
         */
        @Override
        public void onCreate(@NonNull final SQLiteDatabase db) {
            for (Class<?> clazz : TABLES) {
                create(db, clazz);
            }
        }

        /**
         * Called on an older database. Each table is first created if it doesn't exist, then
         * upgrade adds its missing columns, so the old and new version numbers are not consulted.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int i, final int i1) {
            for (Class<?> clazz : TABLES) {
                create(db, clazz);
                upgrade(db, clazz);
            }
        }
    }

    /**
     * NEW makes save insert, and EXISTING makes it update by primary key.
     */
    public enum ObjectState {
        NEW,
        EXISTING
    }

    /**
     * Column types, written by their enum names straight into the CREATE TABLE and ALTER TABLE
     * statements.
     */
    public enum SQLiteFieldType {
        TEXT,
        INTEGER,
        REAL,
        BLOB
    }

    /**
     * Marks a field as a stored column. Only fields declared directly on the concrete model class
     * are scanned.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DBField {
        /**
         * An empty name means the Java field name is used as the column name.
         */
        String name() default "";
        /**
         * The SQLite type used when the column is created or added.
         */
        SQLiteFieldType fieldType();
    }

    /**
     * Marks the key column used by getSingle and by updates. If several fields carry it, the first
     * declared one is used.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PrimaryKey {
    }

    /**
     * Together with PrimaryKey, lets SQLite assign the key on insert; the new rowid is then
     * written back into the field.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AutoIncrement {
    }

    /**
     * Required on every concrete model class. Classes without it can't be queried, saved or given
     * a table.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DBTable {
        /**
         * Database file name. The first one passed to the shared helper is used for all models.
         */
        String dbName();
        /**
         * Table name, used in queries, inserts, updates and schema statements.
         */
        String dbTable();
        /**
         * Passed to the helper on each lookup.
         */
        int version();
    }

}
