/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport (see org.litepal.LitePal): the base of a mapped
 * class, with the instance and static calls the app makes. Conditions are LitePal's: the first is an
 * SQL WHERE clause with ? marks, the rest its arguments; none means every row.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DataSupport {
    /** The row's id, 0 until saved or found. */
    long baseObjId;

    /** Inserts the object, or updates its row once it has one. */
    public boolean save() {
        ContentValues values = valuesOf(this);
        String table = LitePal.tableOf(getClass());
        if (isSaved()) {
            return LitePal.getDatabase().update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 1;
        }
        baseObjId = LitePal.getDatabase().insert(table, null, values);
        return isSaved();
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Writes all this object's fields into the rows the conditions select. */
    public int updateAll(String... conditions) {
        return updateAll(getClass(), valuesOf(this), conditions);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery select(String... columns) {
        return new ClusterQuery().select(columns);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new ClusterQuery().find(modelClass);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePal.getDatabase().delete(LitePal.tableOf(modelClass), clause(conditions), args(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return LitePal.getDatabase().update(LitePal.tableOf(modelClass), values, clause(conditions), args(conditions));
    }

    static String clause(String[] conditions) {
        return conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions.length <= 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static ContentValues valuesOf(DataSupport model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : LitePal.columnsOf(model.getClass())) {
                String column = f.getName().toLowerCase(Locale.ROOT);
                if (f.getType() == int.class) values.put(column, f.getInt(model));
                else if (f.getType() == double.class) values.put(column, f.getDouble(model));
                else values.put(column, (String) f.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Sets the fields of the columns the cursor's row has. */
    static void read(Cursor cursor, DataSupport model) throws IllegalAccessException {
        model.baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        for (Field f : LitePal.columnsOf(model.getClass())) {
            int i = cursor.getColumnIndex(f.getName().toLowerCase(Locale.ROOT));
            if (i < 0) continue;
            if (f.getType() == int.class) f.setInt(model, cursor.getInt(i));
            else if (f.getType() == double.class) f.setDouble(model, cursor.getDouble(i));
            else f.set(model, cursor.getString(i));
        }
    }
}
