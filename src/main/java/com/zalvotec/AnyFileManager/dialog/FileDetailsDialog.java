package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.data.GFile;

import java.text.DateFormat;
import java.util.Date;

public class FileDetailsDialog {
    /** Name, path, size and date of the file */
    public static void show(Context ct, GFile f) {
        String date = f.file != null ? DateFormat.getDateTimeInstance().format(new Date(f.file.lastModified())) : "-";
        new AlertDialog.Builder(ct)
                .setTitle(f.name)
                .setMessage("Name: " + f.name + "\nPath: " + f.path + "\nSize: " + GFileAdapter.fileSize(f.fileSize) + "\nDate: " + date)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
