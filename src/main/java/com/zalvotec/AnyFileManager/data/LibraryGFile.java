package com.zalvotec.AnyFileManager.data;

import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.db.DB;

/**
 * A row of the libraries table: a library ("library://name") or a folder or file added to one.
 */
public class LibraryGFile extends GFile {
    /** one of DB.TYPE */
    public final int type;

    public LibraryGFile(String id, String name, String path, int type, ConnectionHolder connHolder) {
        super(path, false, connHolder);
        this.id = id;
        this.name = name;
        this.type = type;
        isDir = type != DB.TYPE.FILE;
    }
}
