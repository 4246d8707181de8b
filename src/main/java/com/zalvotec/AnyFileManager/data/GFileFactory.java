/*
 * Turns a path into the GFile the browser should show. That is one of the fragment's fixed
 * folders, a library row read from the database, or otherwise the plain GFile built from the path.
 * createFromPath builds a GFile first, then uses its equality and conType to choose. newGItem
 * wraps the cursor's current row as a LibraryGFile.
 */
package com.zalvotec.AnyFileManager.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.db.DB;

public class GFileFactory {
    /** The app's own folder for the path, the library row "library://name", or the file */
    public static GFile createFromPath(AnyFragment frag, DB db, String path, ConnectionHolder connHolder) {
        GFile f = new GFile(path, frag.isOnSecondaryStorage(path), connHolder);
        // Returns the fragment's own instance instead of the fresh one, so later comparisons
        // against these fields keep matching.
        for (GFile dir : new GFile[]{frag.dirComputer, frag.dirNetwork, frag.dirApplications})
            if (f.equals(dir))
                return dir;
        // Only library paths are looked up; when no row has this path, the plain GFile is
        // returned.
        if (f.conType.equals("library")) {
            ContentValues cv = new ContentValues();
            cv.put(DB.ColLibraries.name_path, path);
            Cursor c = db.getLibraryRow(cv);
            try {
                if (c.getCount() > 0)
                    return newGItem(frag, c, connHolder, 0);
            } finally {
                // Closed in finally, so it is also closed after newGItem has read the row on the
                // return path.
                c.close();
            }
        }
        return f;
    }

    /** The library row at the cursor */
    public static GFile newGItem(AnyFragment frag, Cursor c, ConnectionHolder connHolder, int viewType) {
        // The cursor must already be on a row; getLibraryRow moves it to the first one.
        return new LibraryGFile(c.getString(DB.ColLibraries.index_id), c.getString(DB.ColLibraries.index_name),
                c.getString(DB.ColLibraries.index_path), c.getInt(DB.ColLibraries.index_type), connHolder);
    }
}
