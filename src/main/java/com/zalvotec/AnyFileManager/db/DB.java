/*
 * Opens the app's SQLite file at version 1. On first open it creates the libraries and connections
 * tables, with the five system libraries and Favorites. Other code reaches rows through raw SQL
 * strings, the id-keyed insert, update and delete helpers, and getLibraryRow, which matches on a
 * set of column values. Cursors from query, getRow and getLibraryRow are already moved to their
 * first row (unless query is told not to) and are closed by the caller; getInt closes its own.
 */
package com.zalvotec.AnyFileManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the libraries, with the folders and files added to them, and the saved
 * connections.
 */
public class DB extends SQLiteOpenHelper {
    /**
     * The index values follow the column order of the CREATE TABLE in onCreate, so names,
     * positions and that statement must change together.
     */
    public static class ColLibraries {
        public static final String name_id = "id", name_parent_id = "parent_id", name_level = "level", name_name = "name",
                name_path = "path", name_type = "type", name_order_id = "order_id";
        // column positions in SELECT *
        public static final int index_id = 0, index_parent_id = 1, index_level = 2, index_name = 3, index_path = 4,
                index_type = 5, index_order_id = 6;
    }

    /** Row types of libraries, in the order that lists show them */
    public static class TYPE {
        public static final int SYSTEM_LIBRARY = 0, SYSTEM_FOLDER = 1, LIBRARY = 2, FOLDER = 3, FILE = 4;
    }

    /** Names of the system libraries */
    public static class LIBRARY {
        public static final String Pictures = "Pictures", Music = "Music", Videos = "Videos", Downloads = "Downloads",
                Documents = "Documents";
    }

    /** Identifies the Favorites library row */
    public final ContentValues cvFavorites = new ContentValues();

    public DB(Context ct) {
        super(ct, "anyfilemanager.db", null, 1);
        // These three values match the Favorites row that onCreate writes, so cvFavorites can be
        // passed as is to getLibraryRow.
        cvFavorites.put(ColLibraries.name_name, "Favorites");
        cvFavorites.put(ColLibraries.name_type, TYPE.LIBRARY);
        cvFavorites.put(ColLibraries.name_parent_id, 0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE libraries (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, level INTEGER, name TEXT, "
                + "path TEXT, type INTEGER, order_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE connections (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, domain TEXT, conType TEXT, "
                + "prefix TEXT, host TEXT, user TEXT, pass TEXT, remoteFolder TEXT)");
        String[] system = {LIBRARY.Pictures, LIBRARY.Music, LIBRARY.Videos, LIBRARY.Downloads, LIBRARY.Documents};
        // order_id 0 to 4 keeps the system libraries in this array's order; Favorites gets order 0
        // among its own type.
        for (int i = 0; i < system.length; i++)
            db.insert("libraries", null, library(system[i], TYPE.SYSTEM_LIBRARY, i));
        db.insert("libraries", null, library("Favorites", TYPE.LIBRARY, 0));
    }

    static ContentValues library(String name, int type, int order) {
        ContentValues cv = new ContentValues();
        cv.put(ColLibraries.name_parent_id, 0);
        cv.put(ColLibraries.name_level, 0);
        cv.put(ColLibraries.name_name, name);
        cv.put(ColLibraries.name_path, "library://" + name);
        cv.put(ColLibraries.name_type, type);
        cv.put(ColLibraries.name_order_id, order);
        return cv;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The first column of the first row, 0 when there is none */
    public int getInt(String sql) {
        Cursor c = query(sql);
        try {
            // query has already moved to the first row, so column 0 is read directly whenever a
            // row exists.
            return c.getCount() > 0 ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The result, on its first row */
    public Cursor query(String sql) {
        return query(sql, true);
    }

    public Cursor query(String sql, boolean moveToFirst) {
        // getWritableDatabase creates the file and runs onCreate on first use, so any helper here
        // may be the first call.
        Cursor c = getWritableDatabase().rawQuery(sql, null);
        if (moveToFirst)
            c.moveToFirst();
        return c;
    }

    public void insert(String table, ContentValues cv) {
        getWritableDatabase().insert(table, null, cv);
    }

    public void update(String table, String id, ContentValues cv) {
        getWritableDatabase().update(table, cv, "id=?", new String[]{id});
    }

    public void delete(String table, String id) {
        getWritableDatabase().delete(table, "id=?", new String[]{id});
    }

    /** The row, on its first row */
    public Cursor getRow(String table, int id) {
        Cursor c = getWritableDatabase().query(table, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** The library row that has all these values, on its first row */
    public Cursor getLibraryRow(ContentValues cv) {
        StringBuilder where = new StringBuilder();
        // One "?" per key, with the values passed as arguments. For cvFavorites this gives name=?,
        // type=? and parent_id=? joined by AND, in the key set's order.
        String[] args = new String[cv.size()];
        int i = 0;
        for (String key : cv.keySet()) {
            where.append(i > 0 ? " AND " : "").append(key).append("=?");
            args[i++] = cv.getAsString(key);
        }
        Cursor c = getWritableDatabase().query("libraries", null, where.toString(), args, null, null, null);
        // moveToFirst fails quietly on no rows, so callers check getCount before reading.
        c.moveToFirst();
        return c;
    }
}
