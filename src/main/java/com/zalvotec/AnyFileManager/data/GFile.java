/*
 * Parses a path into the parts the file manager works with. A path containing "://" gets its type,
 * host, server-side path, name and parent from the string alone. Any other path goes through
 * java.io.File, which also gives local size and folder state. The holder is kept so that
 * operations such as renameTo can reach the file, and equality and hashing go by path only.
 */
package com.zalvotec.AnyFileManager.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * A file or folder, local ("/sdcard/a.txt") or remote ("ftp://host:21/pub/a.txt"), or a virtual
 * folder of the app ("dir://computer"). The path of a folder ends with the separator s.
 */
public class GFile implements Cloneable, TabsAdapter.Item {
    public static final String s = "/";

    public String path, name, id = "", info;
    public String conType = "", host = "", rootPath = "", extention = "";
    public String parentPath = "", parentName = "";
    public File file;
    public boolean isDir, isDrive, isConnection, selected;
    public boolean needsDocumentFilePermissions, isPrimaryVolume, isNonSystemDrive = true;
    public long fileSize, progress, total, biggest_total;
    public Drawable icon;
    public int iconAttrId;
    public GFile disk;
    public ConnectionHolder connHolder;

    public GFile(String path, boolean needsDocumentFilePermissions, ConnectionHolder connHolder) {
        this.needsDocumentFilePermissions = needsDocumentFilePermissions;
        this.connHolder = connHolder;
        int sep = path.indexOf("://");
        if (sep > 0) {
            this.path = path;
            conType = path.substring(0, sep);
            String rest = path.substring(sep + 3);
            int slash = rest.indexOf('/');
            host = slash < 0 ? rest : rest.substring(0, slash);
            rootPath = slash < 0 ? s : rest.substring(slash);
            isDir = path.endsWith(s);
            String trimmed = rootPath.endsWith(s) ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
            name = trimmed.length() == 0 ? host : trimmed.substring(trimmed.lastIndexOf('/') + 1);
            // A server root has no parent, so parentPath stays empty and getParentFile returns
            // null.
            if (trimmed.length() > 0) {
                String parent = trimmed.substring(0, trimmed.lastIndexOf('/'));
                parentPath = conType + "://" + host + parent + s;
                parentName = parent.length() == 0 ? host : parent.substring(parent.lastIndexOf('/') + 1);
            }
        } else {
            file = new File(path);
            // A path ending in the separator counts as a folder even when nothing exists there
            // yet.
            isDir = file.isDirectory() || path.endsWith(s);
            rootPath = file.getAbsolutePath();
            // The root "/" already ends with the separator, so it is not doubled.
            this.path = rootPath + (isDir && !rootPath.equals(s) ? s : "");
            name = file.getName().length() > 0 ? file.getName() : rootPath;
            fileSize = isDir ? 0 : file.length();
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The separator is added unless the parent is the root: "/sdcard/a.txt" gets
                // "/sdcard/", but "/sdcard" gets "/".
                parentPath = parent.getAbsolutePath() + (parent.getParent() != null ? s : "");
                parentName = parent.getName().length() > 0 ? parent.getName() : parentPath;
            }
        }
        int dot = name.lastIndexOf('.');
        // Folders and names without a dot get an empty extention; "Backup.TAR.GZ" gives "gz". The
        // English locale keeps the lowercasing the same whatever the device's language.
        extention = isDir || dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public GFile(String path, boolean needsDocumentFilePermissions, String name, boolean isDir, ConnectionHolder connHolder,
                 boolean isDrive, int iconAttrId) {
        // The given name and isDir replace the parsed ones afterwards, so extention still comes
        // from the name parsed from the path.
        this(path, needsDocumentFilePermissions, connHolder);
        this.name = name;
        this.isDir = isDir;
        this.isDrive = isDrive;
        this.iconAttrId = iconAttrId;
    }

    public GFile(File file, boolean needsDocumentFilePermissions, ConnectionHolder connHolder) {
        this(file.getAbsolutePath(), needsDocumentFilePermissions, connHolder);
    }

    /** Remote files are taken to exist; their holder finds out when they are used. */
    public boolean exists() {
        return file == null || file.exists();
    }

    /** null for a root and for the folders of the app */
    public GFile getParentFile() {
        if (parentPath.length() == 0 || conType.equals("dir") || conType.equals("library"))
            return null;
        return new GFile(parentPath, needsDocumentFilePermissions, connHolder);
    }

    public GFile getSubfile(String name) {
        // On a remote path, a name ending in the separator makes the child a folder.
        return new GFile(path + (path.endsWith(s) ? "" : s) + name, needsDocumentFilePermissions, connHolder);
    }

    public boolean isFile() {
        return !isDir;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean renameTo(String toPath) throws IOException {
        return connHolder.rename(this, toPath);
    }

    /** A content URI that other apps can read */
    public Uri getUri(Context ct) {
        return file != null ? FileProvider.getUriForFile(ct, ct.getPackageName() + ".files", file) : Uri.parse(path);
    }

    @Override
    public GFile clone() {
        try {
            // A shallow copy: the File, icon, disk and holder are shared with the original.
            return (GFile) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public void setIsDrive(boolean isDrive) {
        this.isDrive = isDrive;
    }

    @Override
    public Drawable getIcon(Context ct) {
        // A set icon wins; otherwise the current theme's drawable for the attribute is used, and
        // null is returned when neither is set.
        if (icon == null && iconAttrId != 0)
            return ct.getResources().getDrawable(AH.getCurrentThemeAttrRid(ct, iconAttrId), ct.getTheme());
        return icon;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object o) {
        // Only the path counts, so a copy with different flags still matches in indexOf and in
        // maps.
        return o instanceof GFile && ((GFile) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
