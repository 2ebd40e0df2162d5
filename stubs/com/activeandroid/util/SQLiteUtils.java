// Stands in for the ActiveAndroid ORM library's SQLiteUtils: runs a raw query on the app's SQLite
// database and loads the rows into new Model instances.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /**
     * Creates the type's table if needed, then reads each row, Id included, into a new instance.
     */
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] args) {
        Cache.getTableInfo(type);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        return Model.load(type, cursor);
    }
}
