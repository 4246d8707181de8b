package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.data.GFile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FileDetailsDialog {
    /** Name, path, size and date of the file; a folder's size is that of the files under it */
    public static void show(Context ct, GFile f) {
        String date = f.file != null ? DateFormat.getDateTimeInstance().format(new Date(f.file.lastModified())) : "-";
        long size = f.isDir ? folderSize(f.file) : f.fileSize;
        new AlertDialog.Builder(ct)
                .setTitle(f.name)
                .setMessage("Name: " + f.name + "\nPath: " + f.path + (size < 0 ? "" : "\nSize: " + GFileAdapter.fileSize(size)) + "\nDate: " + date)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The bytes of the files under the folder, -1 when it can not be read or is not local */
    static long folderSize(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null)
            return -1;
        long size = 0;
        for (File f : files)
            size += f.isDirectory() ? Math.max(0, folderSize(f)) : f.length();
        return size;
    }
}
