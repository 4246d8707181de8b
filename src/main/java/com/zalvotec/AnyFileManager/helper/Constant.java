package com.zalvotec.AnyFileManager.helper;

import android.webkit.MimeTypeMap;

import com.zalvotec.AnyFileManager.data.GFile;

public class Constant {
    /** MIME types by extension, for the types that Android's own map may lack */
    static final String[][] MIME_TYPES = {
            {"mp3", "audio/mpeg"}, {"mp4", "video/mp4"}, {"avi", "video/x-msvideo"}, {"mkv", "video/x-matroska"},
            {"3gp", "video/3gpp"}, {"jpg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"txt", "text/plain"}, {"html", "text/html"}, {"pdf", "application/pdf"}, {"zip", "application/zip"},
            {"apk", "application/vnd.android.package-archive"}};

    public static String getMIMEType(GFile f) {
        // The table is checked before Android's map, so "mp3" gives "audio/mpeg". Matching is
        // exact, so "MP3" falls through to the platform lookup.
        for (String[] type : MIME_TYPES)
            if (type[0].equals(f.extention))
                return type[1];
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extention);
        return type != null ? type : "*/*";
    }
}
