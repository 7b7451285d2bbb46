/* Stand-in for xUtils3's Selector (not served by any registry): see README. */
package org.xutils.db;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A query on one entity type: conditions joined by AND, values bound as parameters. */
public class Selector<T> {

    /**
     * Any other operator throws IllegalArgumentException here, while xUtils3's where also takes
     * IN, NOT IN, BETWEEN and NOT BETWEEN.
     */
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "LIKE");

    private final DbManager db;
    private final Class<T> type;
    private final List<String> columns = new ArrayList<String>();
    private final List<String> ops = new ArrayList<String>();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;

    public Selector(DbManager db, Class<T> type) {
        this.db = db;
        this.type = type;
    }

    public Selector<T> where(String column, String op, Object value) {
        return and(column, op, value);
    }

    public Selector<T> and(String column, String op, Object value) {
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("operator " + op);
        }
        columns.add(column);
        ops.add(op);
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    /**
     * Ascending only here, while xUtils3 also has orderBy(column, desc).
     */
    public Selector<T> orderBy(String column) {
        orderBy = column;
        return this;
    }

    public T findFirst() throws DbException {
        List<T> rows = db.find(type, columns, ops, args, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<T> findAll() throws DbException {
        return db.find(type, columns, ops, args, orderBy, 0);
    }

    public long count() throws DbException {
        return db.count(type, columns, ops, args);
    }
}
