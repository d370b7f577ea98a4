// Stand-in for the LiteOrm ORM (com.litesuits.orm): stores objects in an SQLite file, one table per class,
// one column per persisted field, read back by reflection.
package com.litesuits.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private final SQLiteDatabase db;
    private final Set<String> knownTables = new HashSet<>();
    private boolean debugged;

    private LiteOrm(SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens (or creates) the database file dbName in the app's database folder. */
    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    /** Inserts the object, replacing the row with the same primary key; returns the row id. */
    public long save(Object entity) {
        Class<?> cls = entity.getClass();
        String table = ensureTable(cls);
        List<Field> fields = columnFields(cls);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            if (cols.length() > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            cols.append(quote(f.getName()));
            marks.append('?');
        }
        String sql = "INSERT OR REPLACE INTO " + quote(table) + " (" + cols + ") VALUES (" + marks + ")";
        if (debugged) {
            Log.d(TAG, sql);
        }
        SQLiteStatement st = db.compileStatement(sql);
        try {
            for (int i = 0; i < fields.size(); i++) {
                bind(st, i + 1, fields.get(i).get(entity));
            }
            return st.executeInsert();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            st.close();
        }
    }

    public <T> ArrayList<T> query(Class<T> cls) {
        return query(new QueryBuilder<>(cls));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> cls = builder.getQueryClass();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(ensureTable(cls)));
        List<String> args = new ArrayList<>();
        List<String> columns = builder.getWhereColumns();
        List<Object> values = builder.getWhereValues();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(quote(columns.get(i)));
            Object v = values.get(i);
            if (v == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                args.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v));
            }
        }
        if (debugged) {
            Log.d(TAG, sql.toString());
        }
        ArrayList<T> result = new ArrayList<>();
        List<Field> fields = columnFields(cls);
        try (Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T item = ctor.newInstance();
                for (Field f : fields) {
                    int idx = c.getColumnIndex(f.getName());
                    if (idx >= 0) {
                        readValue(c, idx, f, item);
                    }
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + cls.getName(), e);
        }
        return result;
    }

    public void close() {
        db.close();
    }

    private synchronized String ensureTable(Class<?> cls) {
        Table t = cls.getAnnotation(Table.class);
        String table = t != null ? t.value() : cls.getSimpleName();
        if (knownTables.contains(table)) {
            return table;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
        boolean first = true;
        for (Field f : columnFields(cls)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                sql.append(" PRIMARY KEY");
            }
        }
        sql.append(')');
        if (debugged) {
            Log.d(TAG, sql.toString());
        }
        db.execSQL(sql.toString());
        knownTables.add(table);
        return table;
    }

    /** Non-static, non-transient, non-@Ignore fields of supported types, the class's own first. */
    private static List<Field> columnFields(Class<?> cls) {
        LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class) || sqlType(f.getType()) == null
                        || fields.containsKey(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
        }
        return new ArrayList<>(fields.values());
    }

    /** Column type for a field type; null for types this stand-in does not store. */
    private static String sqlType(Class<?> type) {
        // Field types outside this list, which LiteOrm itself also persists (byte arrays and
        // Serializable objects as blobs, for example), get no column here, so columnFields skips
        // them.
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        return null;
    }

    private static void bind(SQLiteStatement st, int index, Object v) {
        if (v == null) {
            st.bindNull(index);
        } else if (v instanceof Boolean) {
            st.bindLong(index, (Boolean) v ? 1 : 0);
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            st.bindLong(index, ((Number) v).longValue());
        } else if (v instanceof Double || v instanceof Float) {
            st.bindDouble(index, ((Number) v).doubleValue());
        } else {
            st.bindString(index, v.toString());
        }
    }

    private static void readValue(Cursor c, int idx, Field f, Object target) throws IllegalAccessException {
        Class<?> type = f.getType();
        if (c.isNull(idx)) {
            if (!type.isPrimitive()) {
                f.set(target, null);
            }
            return;
        }
        if (type == long.class || type == Long.class) {
            f.set(target, c.getLong(idx));
        } else if (type == int.class || type == Integer.class) {
            f.set(target, c.getInt(idx));
        } else if (type == short.class || type == Short.class) {
            f.set(target, c.getShort(idx));
        } else if (type == byte.class || type == Byte.class) {
            f.set(target, (byte) c.getInt(idx));
        } else if (type == boolean.class || type == Boolean.class) {
            f.set(target, c.getInt(idx) != 0);
        } else if (type == double.class || type == Double.class) {
            f.set(target, c.getDouble(idx));
        } else if (type == float.class || type == Float.class) {
            f.set(target, c.getFloat(idx));
        } else {
            f.set(target, c.getString(idx));
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
