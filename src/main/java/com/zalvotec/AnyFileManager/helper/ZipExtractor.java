/*
 * Unpacks a zip on a background thread, one entry at a time. Each entry name is resolved against
 * the folder that holds the zip. Folder entries are created, file entries are streamed out with
 * F.pipe, and the outcome is reported through ZipArchiver.done on the UI thread.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.Activity;

import com.zalvotec.AnyFileManager.document.AnyDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the entries of a zip, folders included, into the folder that holds it.
 */
public class ZipExtractor {
    public void unzipFile(final File zip, final Activity activity, final AnyDocument doc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
                    try {
                        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                            // For example, entry "Photos/a.jpg" in /sdcard/Photos.zip goes to
                            // /sdcard/Photos/a.jpg, and an existing file there is overwritten.
                            File f = new File(zip.getParentFile(), e.getName());
                            if (e.isDirectory()) {
                                f.mkdirs();
                                continue;
                            }
                            // Parent folders are created here because an archive need not list a
                            // folder before its files.
                            f.getParentFile().mkdirs();
                            OutputStream out = new FileOutputStream(f);
                            try {
                                // ZipInputStream reads only up to the end of the current entry, so
                                // the next getNextEntry call moves on to the following entry.
                                F.pipe(in, out);
                            } finally {
                                out.close();
                            }
                        }
                    } finally {
                        in.close();
                    }
                    ZipArchiver.done(activity, doc, zip.getName() + " extracted");
                } catch (IOException e) {
                    ZipArchiver.done(activity, doc, "Extracting failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
