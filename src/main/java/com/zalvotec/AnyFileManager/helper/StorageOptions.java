/*
 * Collects the mount points of file systems typed vfat, exfat or sdcardfs, or of any type starting
 * with "fuse", without duplicates. It publishes them in the static paths array, which stays empty
 * until determineStorageOptions is first called.
 */
package com.zalvotec.AnyFileManager.helper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The mount points of removable storage, read from /proc/mounts.
 */
public class StorageOptions {
    public static String[] paths = new String[0];

    public static void determineStorageOptions() {
        List<String> found = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Each line reads "device mountpoint type options ...", so fields[1] is the
                    // mount point and fields[2] the type.
                    String[] fields = line.split(" ");
                    if (fields.length > 2 && (fields[2].equals("vfat") || fields[2].equals("exfat") || fields[2].equals("sdcardfs")
                            || fields[2].startsWith("fuse")) && !found.contains(fields[1]))
                        found.add(fields[1]);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // no mount table: no removable storage found
        }
        // The whole array is replaced, so a read that fails before any match leaves it empty
        // rather than keeping earlier paths.
        paths = found.toArray(new String[0]);
    }
}
