// Stands in for the ActiveAndroid ORM library's table cache: reads a Model class's @Table and
// @Column annotations once and creates its SQLite table (CREATE TABLE IF NOT EXISTS) on first use.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cache {

    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private Cache() {
    }

    /**
     * Returns the table of the class, creating the table in the database on the first call.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            // Tables are created on first use here; the library creates every model's table when
            // it first builds the database.
            ActiveAndroid.execSQL(info.createSql());
            tables.put(type, info);
        }
        return info;
    }

    /**
     * Forgets every table, for a newly opened database.
     */
    static synchronized void clear() {
        tables.clear();
    }

    /**
     * Table name and @Column fields of a Model class.
     */
    public static final class TableInfo {

        private final String tableName;
        final List<Field> fields = new ArrayList<>();

        TableInfo(Class<?> type) {
            tableName = type.getAnnotation(Table.class).name();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
        }

        public String getTableName() {
            return tableName;
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
                if (column.unique()) {
                    sql.append(" UNIQUE");
                    if (column.onUniqueConflict() != Column.ConflictAction.NONE)
                        sql.append(" ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            return sql.append(')').toString();
        }

        /**
         * Only String and primitive double map to TEXT and REAL here. The library also maps float,
         * Double and byte[] (as BLOB), which become INTEGER here.
         */
        private static String sqlType(Class<?> type) {
            if (type == String.class)
                return "TEXT";
            if (type == double.class)
                return "REAL";
            return "INTEGER";
        }
    }
}
