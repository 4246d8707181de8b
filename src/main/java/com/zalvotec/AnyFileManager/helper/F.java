/*
 * Static helpers: a string-resource lookup, a byte-count formatter, and a stream copy with a 64
 * KiB buffer that the zip archiver and extractor use.
 */
package com.zalvotec.AnyFileManager.helper;

import android.content.Context;

import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class F {
    public static String t(Context ct, int resId) {
        return ct.getString(resId);
    }

    public static String getFileSize(long bytes) {
        return Str.octetUnits(bytes, 3);
    }

    /** Copies in to out until the end of in */
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        // Ends when read returns -1. Neither stream is flushed or closed here; that is left to the
        // caller.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }
}
