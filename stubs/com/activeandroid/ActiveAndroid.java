// Stands in for the ActiveAndroid ORM library's entry point: holds the app's SQLite database
// (android.database.sqlite) and passes raw SQL and transaction calls to it.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    static final String DATABASE_NAME = "app.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating it if needed) the database for this context. Each call replaces the handle
     * from an earlier call and forgets which tables were created, so a new context gets its own
     * database.
     */
    public static void initialize(Context context) {
        // The name is fixed here, not read from manifest meta-data as in the library, which also
        // ignores a repeated initialize.
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        Cache.clear();
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void execSQL(String sql) {
        database.execSQL(sql);
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called since beginTransaction, else rolls back.
     */
    public static void endTransaction() {
        database.endTransaction();
    }
}
