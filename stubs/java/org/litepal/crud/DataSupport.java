// Stand-in for LitePal's DataSupport (LitePal is served by no registry here): a small working store over
// SQLite with only the members this project calls. Each subclass is one table named after the class; its
// columns are the instance fields (not static, not transient, not @Column(ignore = true)): numbers, booleans
// and strings as such, any other field (an associated object, a list) as JSON text. A field named "id" holds
// the row id, as in LitePal. Tables are created, and missing columns added, on first use.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class DataSupport {

    private static final Gson GSON = new Gson();
    private static final WeakHashMap<SQLiteDatabase, Set<String>> READY = new WeakHashMap<>();

    /** The row id once saved (also mirrored in a field named "id"); transient so JSON copies leave it out. */
    transient long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the object, or updates its row when it was saved or loaded before (its row id, or
     * its "id" field, which travels with copies of it, names an existing row).
     */
    public synchronized boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        // When baseObjId is unset, the row id is read from the model's own "id" field, so a fresh
        // copy that carries an id updates that row. LitePal's save() chooses between insert and
        // update by isSaved() alone.
        if (baseObjId <= 0) {
            baseObjId = idField(this);
        }
        String table = table(getClass(), db);
        ContentValues values = new ContentValues();
        for (Field f : fields(getClass())) {
            put(values, column(f), read(f, this));
        }
        if (baseObjId > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            return false;
        }
        setRowId(this, id);
        return true;
    }

    /** Deletes the object's row; returns the number of rows deleted. */
    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        SQLiteDatabase db = LitePal.getDatabase();
        int n = db.delete(table(getClass(), db), "id = ?", new String[]{String.valueOf(baseObjId)});
        setRowId(this, 0);
        return n;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null);
    }

    /** where("column = ? and other = ?", value, value): the first string is the condition, the rest its values. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        return db.delete(table(modelClass, db), conditions.length == 0 ? null : conditions[0], rest(conditions));
    }

    // ---------------------------------------------------------------- plumbing (not LitePal API)

    static <T> List<T> query(Class<T> modelClass, String selection, String[] args, String limit) {
        SQLiteDatabase db = LitePal.getDatabase();
        List<T> out = new ArrayList<>();
        Cursor c = db.query(table(modelClass, db), null, selection, args, null, null, "id", limit);
        try {
            List<Field> fields = fields(modelClass);
            while (c.moveToNext()) {
                T row = modelClass.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(column(f));
                    if (i >= 0 && !c.isNull(i)) {
                        write(f, row, c, i);
                    }
                }
                setRowId((DataSupport) row, c.getLong(c.getColumnIndex("id")));
                out.add(row);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        } finally {
            c.close();
        }
        return out;
    }

    static String[] rest(String[] conditions) {
        if (conditions.length <= 1) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static void setRowId(DataSupport row, long id) {
        row.baseObjId = id;
        for (Class<?> k = row.getClass(); k != null && k != DataSupport.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField("id");
                f.setAccessible(true);
                if (f.getType() == int.class) {
                    f.setInt(row, (int) id);
                } else if (f.getType() == long.class) {
                    f.setLong(row, id);
                }
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static long idField(DataSupport row) {
        for (Class<?> k = row.getClass(); k != null && k != DataSupport.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField("id");
                f.setAccessible(true);
                return f.getType() == int.class || f.getType() == long.class ? ((Number) f.get(row)).longValue() : 0;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return 0;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> out = new ArrayList<>();
        for (Class<?> k = modelClass; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                Column col = f.getAnnotation(Column.class);
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || (col != null && col.ignore()) || f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    private static String column(Field f) {
        return f.getName().toLowerCase();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** The table of a model class, created (or given its missing columns) the first time it is used. */
    static synchronized String table(Class<?> modelClass, SQLiteDatabase db) {
        String table = modelClass.getSimpleName().toLowerCase();
        Set<String> ready = READY.get(db);
        if (ready == null) {
            ready = Collections.synchronizedSet(new HashSet<String>());
            READY.put(db, ready);
        }
        if (ready.contains(table)) {
            return table;
        }
        // This stub creates tables on first use from the class's fields and adds new fields later
        // with ALTER TABLE. LitePal instead builds its tables from the classes listed in
        // litepal.xml when the database is created or its version rises.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (c.moveToNext()) {
                have.add(c.getString(c.getColumnIndex("name")).toLowerCase());
            }
        } finally {
            c.close();
        }
        for (Field f : fields(modelClass)) {
            if (!have.contains(column(f))) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column(f) + "\" " + sqlType(f.getType()));
            }
        }
        ready.add(table);
        return table;
    }

    private static Object read(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object v) {
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof Boolean) {
            values.put(column, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            values.put(column, ((Number) v).intValue());
        } else if (v instanceof Long) {
            values.put(column, (Long) v);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(column, ((Number) v).doubleValue());
        } else if (v instanceof String) {
            values.put(column, (String) v);
        } else {
            // Values of any other type, including associated models and lists, are stored as one
            // Gson JSON text column and read back by write(). LitePal keeps associated models in
            // foreign-key columns or join tables rather than as serialized text.
            values.put(column, GSON.toJson(v));
        }
    }

    private static void write(Field f, Object row, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class || t == Integer.class) {
            f.set(row, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(row, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(row, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            f.set(row, (byte) c.getInt(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(row, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(row, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            f.set(row, c.getDouble(i));
        } else if (t == String.class) {
            f.set(row, c.getString(i));
        } else {
            f.set(row, GSON.fromJson(c.getString(i), f.getGenericType()));
        }
    }
}
