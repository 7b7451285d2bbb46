/* Stand-in for xUtils3's DbManager (not served by any registry): see README. */
package org.xutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.Selector;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Entities of @Table classes over one SQLite database; each table is made on its first use. */
public class DbManager {

    /**
     * Only the database name is kept here, fixed at xUtils.db with no setter, so every config
     * opens the same database. xUtils3's DaoConfig also lets the name, version, directory and the
     * open, upgrade and table-create listeners be set.
     */
    public static class DaoConfig {

        private String dbName = "xUtils.db";

        public String getDbName() {
            return dbName;
        }
    }

    private static class TableInfo {
        String name;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> columns = new ArrayList<String>();
        Field id;
        String idColumn;
        boolean autoId;
    }

    private final SQLiteDatabase db;
    private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    DbManager(SQLiteDatabase db) {
        this.db = db;
    }

    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        return new Selector<T>(this, entityType);
    }

    public void save(Object entityOrList) throws DbException {
        for (Object entity : list(entityOrList)) {
            insert(entity, false);
        }
    }

    /** Replaces the row of the entity's id when it has one, else adds it. */
    public void saveOrUpdate(Object entityOrList) throws DbException {
        for (Object entity : list(entityOrList)) {
            insert(entity, true);
        }
    }

    /** Deletes the rows of the entities' ids. */
    public void delete(Object entityOrList) throws DbException {
        for (Object entity : list(entityOrList)) {
            TableInfo t = table(entity.getClass());
            if (t.id == null) {
                throw new DbException("no id column in " + t.name);
            }
            try {
                db.delete(quote(t.name), quote(t.idColumn) + " = ?", new String[]{String.valueOf(t.id.get(entity))});
            } catch (SQLException | IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }

    /** The rows matching WHERE (with ? for each of ARGS), ordered by the column ORDERBY if given, at most LIMIT (0: all). */
    public <T> List<T> find(Class<T> type, List<String> whereColumns, List<String> whereOps, List<String> args, String orderBy, int limit) throws DbException {
        TableInfo t = table(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(t.name)).append(where(t, whereColumns, whereOps));
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(column(t, orderBy));
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> out = new ArrayList<T>();
        try (Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                java.lang.reflect.Constructor<T> make = type.getDeclaredConstructor();
                make.setAccessible(true);
                T entity = make.newInstance();
                for (int i = 0; i < t.fields.size(); i++) {
                    read(c, c.getColumnIndexOrThrow(t.columns.get(i)), t.fields.get(i), entity);
                }
                out.add(entity);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return out;
    }

    public long count(Class<?> type, List<String> whereColumns, List<String> whereOps, List<String> args) throws DbException {
        TableInfo t = table(type);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + quote(t.name) + where(t, whereColumns, whereOps), args.toArray(new String[0]))) {
            c.moveToFirst();
            return c.getLong(0);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private String where(TableInfo t, List<String> columns, List<String> ops) throws DbException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? " WHERE " : " AND ").append(column(t, columns.get(i))).append(' ').append(ops.get(i)).append(" ?");
        }
        return sb.toString();
    }

    private String column(TableInfo t, String name) throws DbException {
        if (!t.columns.contains(name)) {
            throw new DbException("no column " + name + " in " + t.name);
        }
        return quote(name);
    }

    private void insert(Object entity, boolean replace) throws DbException {
        TableInfo t = table(entity.getClass());
        try {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < t.fields.size(); i++) {
                Field f = t.fields.get(i);
                Object v = f.get(entity);
                boolean unsetId = f == t.id && t.autoId && (v == null || ((Number) v).longValue() == 0);
                if (!unsetId) {
                    put(cv, t.columns.get(i), v);
                }
            }
            long rowId = db.insertWithOnConflict(quote(t.name), null, cv,
                    replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT);
            if (rowId == -1) {
                throw new DbException("insert into " + t.name + " failed");
            }
            if (t.autoId) {
                Class<?> k = t.id.getType();
                t.id.set(entity, k == int.class || k == Integer.class ? (Object) (int) rowId : (Object) rowId);
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private synchronized TableInfo table(Class<?> type) throws DbException {
        TableInfo t = tables.get(type);
        if (t != null) {
            return t;
        }
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new DbException("no @Table on " + type.getName());
        }
        t = new TableInfo();
        t.name = table.name();
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
        for (Class<?> k = type; k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col == null) {
                    continue;
                }
                f.setAccessible(true);
                String sqlType = sqlType(f.getType());
                if (t.fields.size() > 0) {
                    ddl.append(", ");
                }
                ddl.append(quote(col.name())).append(' ').append(sqlType);
                if (col.isId()) {
                    t.id = f;
                    t.idColumn = col.name();
                    t.autoId = col.autoGen() && sqlType.equals("INTEGER");
                    ddl.append(t.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
                t.fields.add(f);
                t.columns.add(col.name());
            }
        }
        try {
            db.execSQL(ddl.append(')').toString());
        } catch (SQLException e) {
            throw new DbException(e);
        }
        tables.put(type, t);
        return t;
    }

    /**
     * Only String, int, long, boolean, float and double fields, boxed or not, get a column here,
     * and any other field type throws DbException. xUtils3 also has converters for types such as
     * Date, byte[], short and char.
     */
    private static String sqlType(Class<?> k) throws DbException {
        if (k == String.class) {
            return "TEXT";
        }
        if (k == int.class || k == Integer.class || k == long.class || k == Long.class || k == boolean.class || k == Boolean.class) {
            return "INTEGER";
        }
        if (k == double.class || k == Double.class || k == float.class || k == Float.class) {
            return "REAL";
        }
        throw new DbException("unsupported column type " + k.getName());
    }

    private static void put(ContentValues cv, String column, Object v) {
        if (v == null) {
            cv.putNull(column);
        } else if (v instanceof Boolean) {
            cv.put(column, (Boolean) v ? 1 : 0);
        } else if (v instanceof Integer || v instanceof Long) {
            cv.put(column, ((Number) v).longValue());
        } else if (v instanceof Number) {
            cv.put(column, ((Number) v).doubleValue());
        } else {
            cv.put(column, v.toString());
        }
    }

    private static void read(Cursor c, int i, Field f, Object entity) throws IllegalAccessException {
        Class<?> k = f.getType();
        if (c.isNull(i)) {
            if (!k.isPrimitive()) {
                f.set(entity, null);
            }
        } else if (k == String.class) {
            f.set(entity, c.getString(i));
        } else if (k == int.class || k == Integer.class) {
            f.set(entity, c.getInt(i));
        } else if (k == long.class || k == Long.class) {
            f.set(entity, c.getLong(i));
        } else if (k == boolean.class || k == Boolean.class) {
            f.set(entity, c.getInt(i) != 0);
        } else if (k == float.class || k == Float.class) {
            f.set(entity, c.getFloat(i));
        } else {
            f.set(entity, c.getDouble(i));
        }
    }

    private static List<?> list(Object entityOrList) {
        if (entityOrList == null) {
            return Collections.emptyList();
        }
        return entityOrList instanceof List ? (List<?>) entityOrList : Collections.singletonList(entityOrList);
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
