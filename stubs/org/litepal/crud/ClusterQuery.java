/*
 * Stand-in for LitePal's org.litepal.crud.ClusterQuery (see org.litepal.LitePal): the chained query
 * DataSupport.where/select start.
 */
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

public class ClusterQuery {
    private String[] columns;
    private String[] conditions = {};
    private String orderBy;

    public ClusterQuery select(String... columns) {
        this.columns = columns;
        return this;
    }

    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    /** The selected rows; with select(...) only those columns are read into the objects. */
    public <T> List<T> find(Class<T> modelClass) {
        String[] cols = null;
        if (columns != null) {
            cols = new String[columns.length + 1];
            cols[0] = "id";
            System.arraycopy(columns, 0, cols, 1, columns.length);
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.getDatabase().query(LitePal.tableOf(modelClass), cols,
                DataSupport.clause(conditions), DataSupport.args(conditions), null, null, orderBy)) {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                DataSupport.read(cursor, (DataSupport) model);
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The sum of a column over the selected rows (0 for none), as Integer or Double. */
    public <T> T sum(Class<?> modelClass, String columnName, Class<T> columnType) {
        String clause = DataSupport.clause(conditions);
        String sql = "SELECT SUM(" + columnName + ") FROM " + LitePal.tableOf(modelClass) + (clause == null ? "" : " WHERE " + clause);
        try (Cursor cursor = LitePal.getDatabase().rawQuery(sql, DataSupport.args(conditions))) {
            cursor.moveToFirst();
            // Only Integer.class is read as an int here; any other type, int.class and Long.class
            // included, is read as a double and then cast, which throws ClassCastException,
            // whereas LitePal also reads primitive classes and long and float sums.
            return columnType.cast(columnType == Integer.class ? (Object) cursor.getInt(0) : (Object) cursor.getDouble(0));
        }
    }
}
