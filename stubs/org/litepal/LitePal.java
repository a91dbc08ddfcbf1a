/*
 * Stand-in for LitePal (org.litepal), which cannot be had here. Not the real library: the members the
 * app calls, keeping each mapped class in a table of an SQLite database through Android's own
 * SQLiteOpenHelper. assets/litepal.xml names the database (dbname), its version and the mapped
 * classes (list/mapping); a new version drops and remakes the tables (the real one migrates them).
 * A table is named after its class and has an "id" key and one column per field (int, double, String).
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LitePal {
    private static Context context;
    private static SQLiteOpenHelper helper;

    public static synchronized void initialize(Context context) {
        if (helper != null) helper.close();
        helper = null;
        LitePal.context = context.getApplicationContext();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) helper = openHelper();
        return helper.getWritableDatabase();
    }

    /** Not LitePal API (DataSupport uses it): the table of a mapped class. */
    public static String tableOf(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** Not LitePal API (DataSupport uses it): the fields kept as columns, named in lower case. */
    public static List<Field> columnsOf(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
            sqlType(f);
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static String sqlType(Field f) {
        if (f.getType() == int.class) return "INTEGER";
        if (f.getType() == double.class) return "REAL";
        if (f.getType() == String.class) return "TEXT";
        throw new IllegalArgumentException("no column type for " + f);
    }

    private static SQLiteOpenHelper openHelper() {
        String dbname = null;
        int version = 1;
        List<Class<?>> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "dbname": dbname = value; break;
                    case "version": version = Integer.parseInt(value); break;
                    case "mapping": classes.add(Class.forName(parser.getAttributeValue(null, "class"))); break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml: " + e, e);
        }
        String name = dbname.endsWith(".db") ? dbname : dbname + ".db";
        return new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> cls : classes) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + tableOf(cls) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field f : columnsOf(cls)) sql.append(", ").append(f.getName().toLowerCase(Locale.ROOT)).append(' ').append(sqlType(f));
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (Class<?> cls : classes) db.execSQL("DROP TABLE IF EXISTS " + tableOf(cls));
                onCreate(db);
            }
        };
    }
}
