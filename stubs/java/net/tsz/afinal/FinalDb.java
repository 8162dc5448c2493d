// Stand-in for afinal's FinalDb: a small ORM over Android SQLite. One table per class (name from
// @Table, else the class name), a column per non-static, non-transient field of a simple type, and
// an integer primary key field "id" that save() assigns. Where-clauses are the caller's SQL.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {
    private static final String TAG = "FinalDb";
    private static final String ID = "id";

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<String> tables = new HashSet<String>();

    private FinalDb(Context context, String dbName, boolean debug) {
        this.debug = debug;
        // The database version is fixed at 1 in this stub; afinal's create overloads also take a
        // version and an upgrade listener.
        this.db = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static FinalDb create(Context context, String dbName) {
        return new FinalDb(context, dbName, false);
    }

    /** isDebug logs each statement. */
    public static FinalDb create(Context context, String dbName, boolean isDebug) {
        return new FinalDb(context, dbName, isDebug);
    }

    /** Inserts the entity and sets its id; an entity whose id is already set has its row replaced. */
    public synchronized void save(Object entity) {
        String table = checkTable(entity.getClass());
        ContentValues values = toValues(entity);
        Field idField = idField(entity.getClass());
        long id = ((Number) get(idField, entity)).longValue();
        if (id > 0) {
            values.put(ID, id);
        }
        log("save into " + table + ": " + values);
        // This stub always writes the row id back and replaces the row when an id is already set;
        // afinal's save() only inserts and leaves the entity's id unset, which saveBindId sets.
        long rowId = db.replaceOrThrow(table, null, values);
        set(idField, entity, Long.valueOf(rowId));
    }

    /** Writes the fields of an entity that save() stored before to its row (by id). */
    public synchronized void update(Object entity) {
        String table = checkTable(entity.getClass());
        ContentValues values = toValues(entity);
        log("update " + table + ": " + values);
        db.update(table, values, ID + " = ?", new String[] { String.valueOf(get(idField(entity.getClass()), entity)) });
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, "SELECT * FROM " + checkTable(clazz));
    }

    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        String sql = "SELECT * FROM " + checkTable(clazz);
        if (strWhere != null && strWhere.trim().length() > 0) {
            sql += " WHERE " + strWhere;
        }
        return query(clazz, sql);
    }

    public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
        String sql = "DELETE FROM " + checkTable(clazz);
        if (strWhere != null && strWhere.trim().length() > 0) {
            sql += " WHERE " + strWhere;
        }
        log(sql);
        db.execSQL(sql);
    }

    private <T> List<T> query(Class<T> clazz, String sql) {
        log(sql);
        List<T> list = new ArrayList<T>();
        Cursor c = db.rawQuery(sql, null);
        try {
            List<Field> fields = columns(clazz);
            while (c.moveToNext()) {
                T entity = newInstance(clazz);
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        set(f, entity, read(c, i, f.getType()));
                    }
                }
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private String checkTable(Class<?> clazz) {
        Table t = clazz.getAnnotation(Table.class);
        String table = t != null ? t.name() : clazz.getName().replace('.', '_');
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(clazz)) {
                if (!f.getName().equals(ID)) {
                    sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                }
            }
            sql.append(')');
            log(sql.toString());
            db.execSQL(sql.toString());
        }
        return table;
    }

    /** The stored fields of a class and its superclasses: non-static, non-transient, simple types. */
    private static List<Field> columns(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only numbers, booleans and strings become columns in this stub, so fields such
                // as Date or char are silently left out, whereas afinal also stores those types.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static Field idField(Class<?> clazz) {
        for (Field f : columns(clazz)) {
            Class<?> t = f.getType();
            // Only a field named id counts as the key in this stub, unlike afinal, which also
            // takes a field marked @Id or one named _id.
            if (f.getName().equals(ID) && (t == int.class || t == Integer.class || t == long.class || t == Long.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no int or long field \"id\"");
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    private static ContentValues toValues(Object entity) {
        ContentValues v = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            if (f.getName().equals(ID)) {
                continue;
            }
            Object o = get(f, entity);
            String name = f.getName();
            if (o == null) {
                v.putNull(name);
            } else if (o instanceof Boolean) {
                v.put(name, ((Boolean) o) ? 1 : 0);
            } else if (o instanceof Integer) {
                v.put(name, (Integer) o);
            } else if (o instanceof Long) {
                v.put(name, (Long) o);
            } else if (o instanceof Float) {
                v.put(name, (Float) o);
            } else if (o instanceof Double) {
                v.put(name, (Double) o);
            } else {
                v.put(name, (String) o);
            }
        }
        return v;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return c.getLong(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        }
        if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        }
        if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        }
        return c.getString(i);
    }

    private static Object get(Field f, Object entity) {
        try {
            Object o = f.get(entity);
            return o == null && f.getName().equals(ID) ? Integer.valueOf(0) : o;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object entity, Object value) {
        try {
            if (value instanceof Long && (f.getType() == int.class || f.getType() == Integer.class)) {
                value = Integer.valueOf(((Long) value).intValue());
            }
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> k = clazz.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
