/*
 * Builds a list item for a running process from its package name and pid. It falls back to a bare
 * ApplicationInfo when the package is not installed, and adds the process's memory to info.
 */
package com.zalvotec.AnyFileManager.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.helpers.Str;

/**
 * A running application, with the memory its process uses when the system tells it. id is the
 * process id.
 */
public class ProcessGFile extends AppGFile {
    public ProcessGFile(Context ct, ActivityManager actMan, String packageName, int pid, ConnectionHolder connHolder) {
        super(ct, applicationInfo(ct, packageName), connHolder);
        id = String.valueOf(pid);
        // One entry comes back per pid asked for, so index 0 is this pid. getTotalPss is in
        // kilobytes, hence the 1024: 2048 kB gives 2097152 bytes.
        Debug.MemoryInfo[] memory = actMan.getProcessMemoryInfo(new int[]{pid});
        if (memory != null)
            info = packageName + ", " + Str.octetUnits(memory[0].getTotalPss() * 1024L, 3);
    }

    static ApplicationInfo applicationInfo(Context ct, String packageName) {
        try {
            return ct.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package still yields an item, with only packageName set.
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = packageName;
            return info;
        }
    }
}
