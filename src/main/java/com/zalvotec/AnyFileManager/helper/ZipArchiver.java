/*
 * Packs files into a zip on a background thread and reports back on the UI thread. zipFiles names
 * the archive after the first file and puts it in that file's folder. add() writes each file and
 * walks each folder recursively, and done() refreshes the document and then shows the message.
 * files must not be empty, because its first element names the archive.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.Activity;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.document.AnyDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into one zip beside the first of them, named after it.
 */
public class ZipArchiver {
    public void zipFiles(final List<File> files, final Activity activity, final AnyDocument doc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, /sdcard/Photos and its siblings go into /sdcard/Photos.zip. An
                    // existing file with that name is overwritten.
                    File zip = new File(files.get(0).getParentFile(), files.get(0).getName() + ".zip");
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                    try {
                        // Each top-level entry is named without a prefix, so its children are
                        // stored under its own name, as in "Photos/a.jpg".
                        for (File f : files)
                            add(out, f, "");
                    } finally {
                        // Closing writes the end of the archive, so done() reports success only
                        // after a complete zip exists.
                        out.close();
                    }
                    done(activity, doc, zip.getName() + " created");
                } catch (IOException e) {
                    done(activity, doc, "Archiving failed: " + e.getMessage());
                }
            }
        }).start();
    }

    void add(ZipOutputStream out, File f, String prefix) throws IOException {
        String name = prefix + f.getName();
        if (f.isDirectory()) {
            // The trailing "/" marks the entry as a folder, which keeps empty folders in the
            // archive.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = f.listFiles();
            // listFiles gives null for a folder that can't be read; that folder is stored empty.
            if (children != null)
                for (File child : children)
                    add(out, child, name + "/");
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(f);
        try {
            F.pipe(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /** Tells the result and shows the folder again */
    static void done(final Activity activity, final AnyDocument doc, final String message) {
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                doc.refresh();
                AH.msg(activity, message);
            }
        });
    }
}
