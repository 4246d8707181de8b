package com.zalvotec.AnyFileManager.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalvotec.AnyFileManager.connection.ConnectionHolder;

/**
 * An installed application: its package file, named by its label. host is its package name.
 */
public class AppGFile extends GFile {
    public final String packageName;

    public AppGFile(Context ct, ApplicationInfo info, ConnectionHolder connHolder) {
        super(info.sourceDir != null ? info.sourceDir : "app://" + info.packageName, false, connHolder);
        PackageManager pm = ct.getPackageManager();
        // Replaces the host that the path gave, which is empty for a local package file.
        packageName = host = info.packageName;
        id = String.valueOf(info.uid);
        name = pm.getApplicationLabel(info).toString();
        icon = pm.getApplicationIcon(info);
        // The file list shows this text under the name.
        this.info = packageName;
    }
}
