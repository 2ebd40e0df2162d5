// Stands in for the ActiveAndroid ORM library's Select query builder: runs
// SELECT * FROM <table> [WHERE <clause>] with the values as selection arguments.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.List;

public final class Select {

    private Class<? extends Model> type;
    private String where;
    private String[] args = new String[0];

    public Select() {
    }

    /**
     * The library's from returns a separate From builder.
     */
    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /**
     * The clause uses ? for each argument.
     */
    public Select where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++)
            this.args[i] = String.valueOf(args[i]);
        return this;
    }

    public <T extends Model> List<T> execute() {
        String sql = "SELECT * FROM " + Cache.getTableInfo(type).getTableName();
        if (where != null)
            sql += " WHERE " + where;
        return SQLiteUtils.rawQuery(type, sql, args);
    }

    /**
     * Returns the first row, or null if there is none.
     */
    public <T extends Model> T executeSingle() {
        // Reads every matching row; the library adds LIMIT 1 first.
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
