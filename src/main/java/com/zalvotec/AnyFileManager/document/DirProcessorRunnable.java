/*
 * Drives one folder read from the UI thread to a worker thread and back. start() posts the
 * progress step and runs this object on a new thread. run() fills items through read(), then posts
 * to the UI thread, in this order: the end of the step, doc.setItems, and the callback. read()
 * chooses between a recursive search() and list(), which branches on the kind of special folder
 * dir is, then drops hidden names and attaches folder icons or thumbnails. Count updates reach the
 * status bar only through progress(), which posts to the UI thread.
 */
package com.zalvotec.AnyFileManager.document;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads what a document shows of a folder, off the UI thread: the drives and libraries of
 * Computer, the saved connections of Network, the installed applications, a library's rows, a
 * folder's files, or what matches the search. The document then gets the items, on the UI thread,
 * before onDirProcessed runs, also when the reading failed: then none.
 */
public class DirProcessorRunnable implements Runnable {
    protected final AnyDocument doc;
    protected final GFile dir;
    final Runnable2<AnyDocument, Throwable> onDirProcessed;
    /** the status bar step of this reading */
    public final String label;
    /**
     * Filled only in the final loop of read(), after listing or searching has finished, so an
     * error while listing leaves it empty.
     */
    final List<GFile> items = new ArrayList<>();

    public DirProcessorRunnable(AnyDocument doc, GFile dir, Runnable2<AnyDocument, Throwable> onDirProcessed) {
        this.doc = doc;
        this.dir = dir;
        this.onDirProcessed = onDirProcessed;
        // For example, a folder named Music gives "Reading Music". The same string keys
        // onStartProgress, onProgress and onEndProgress for this step.
        label = "Reading " + dir.name;
    }

    /** Shows the step in the status bar and starts reading */
    public void start() {
        // Shown before the thread starts, so the step exists before any onProgress or
        // onEndProgress the thread posts.
        doc.fragment.onStartProgress(label, 0);
        new Thread(this).start();
    }

    @Override
    public void run() {
        Throwable error = null;
        // Catching Throwable, not only IOException, means that errors such as a failed bitmap
        // decode still reach the UI callback.
        try {
            read();
        } catch (Throwable e) {
            error = e;
        }
        // A final copy, because the anonymous Runnable cannot capture error, which is reassigned.
        final Throwable exc = error;
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                doc.fragment.onEndProgress(label);
                // setItems runs before onDirProcessed, so the callback already sees the new items.
                doc.setItems(dir, items);
                onDirProcessed.run(doc, exc);
            }
        });
    }

    protected void read() throws IOException {
        AnyFragment frag = doc.fragment;
        // The English locale keeps lowercasing independent of the device language, so matching
        // stays case-insensitive. An empty query matches every name.
        String query = frag.getSearchQuery().toLowerCase(Locale.ENGLISH);
        List<GFile> found = new ArrayList<>();
        // A recursive search runs only for folders that have a file. Any other folder is listed
        // once and its entries are filtered by name.
        if (doc.searchOn && dir.file != null)
            search(dir, query, found);
        else {
            list(frag, found);
            progress(found.size());
            // The loop walks backwards, so removing an entry doesn't shift the indices still to be
            // checked.
            if (doc.searchOn)
                for (int i = found.size() - 1; i >= 0; i--)
                    if (!found.get(i).name.toLowerCase(Locale.ENGLISH).contains(query))
                        found.remove(i);
        }
        for (GFile f : found) {
            // For example, ".nomedia" is dropped unless hidden files are shown. search() applies
            // the same rule, and this check covers the list path.
            if (f.name.startsWith(".") && !frag.settShowHidden)
                continue;
            File icon = AnyDocument.folderIcon(doc.ct, f);
            // A folder with an existing icon file takes that image as its icon. Image files get a
            // thumbnail only in the "thumb" view.
            if (f.isDir && icon.exists())
                f.icon = new BitmapDrawable(doc.ct.getResources(), BitmapFactory.decodeFile(icon.getPath()));
            else if ("thumb".equals(doc.viewType) && f.file != null && f.isFile() && AnyFragment.isNativeImageFormat(f.name))
                f.icon = thumbnail(f.file);
            items.add(f);
        }
    }

    void list(AnyFragment frag, List<GFile> found) throws IOException {
        if (dir.equals(frag.dirComputer)) {
            // Drives are refreshed first, so mDrives is current when it is copied.
            frag.updateDrives();
            found.addAll(frag.mDrives);
            found.add(frag.dirApplications);
            // Library items are added with id 0. A library passes its own id instead.
            frag.updateLibraryItems(found, frag.defaultConHolder, 0, false, null, 0);
        } else if (dir.equals(frag.dirNetwork)) {
            frag.reloadConnections();
            for (ConnectionData cd : frag.mConnections) {
                GFile f = new GFile(cd.conType + "://" + cd.host + cd.remoteFolder, false, frag.defaultConHolder);
                f.name = cd.name;
                f.id = cd.id;
                f.isConnection = true;
                found.add(f);
            }
        } else if (dir.equals(frag.dirApplications)) {
            // Maps each package to the pid of its process. A package listed under several
            // processes keeps the pid of the last one.
            Map<String, Integer> running = new HashMap<>();
            List<ActivityManager.RunningAppProcessInfo> processes = frag.actMan.getRunningAppProcesses();
            // getRunningAppProcesses may return null, and then no app counts as running.
            if (processes != null)
                for (ActivityManager.RunningAppProcessInfo p : processes)
                    for (String pkg : p.pkgList)
                        running.put(pkg, p.pid);
            PackageManager pm = doc.ct.getPackageManager();
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                Integer pid = running.get(app.packageName);
                // Running apps get a process item; the others get an AppGFile.
                found.add(pid != null ? frag.getProcessGFile(app.packageName, pid) : new AppGFile(doc.ct, app, frag.defaultConHolder));
            }
        } else if (dir instanceof LibraryGFile) {
            String type = getSystemDirType(dir);
            // A system library shows its public directory first, if it exists; for example,
            // Pictures gives DIRECTORY_PICTURES.
            if (type != null && Environment.getExternalStoragePublicDirectory(type).exists())
                found.add(frag.newGFile(Environment.getExternalStoragePublicDirectory(type).getAbsolutePath()));
            // dir.id must be numeric. Otherwise the NumberFormatException reaches run() and ends
            // the read with that error.
            frag.updateLibraryItems(found, frag.defaultConHolder, Integer.parseInt(dir.id), false, null, 0);
        } else
            found.addAll(dir.connHolder.list(dir));
    }

    /** Adds the files and folders under folder whose names contain the query */
    void search(GFile folder, String query, List<GFile> found) throws IOException {
        for (GFile f : folder.connHolder.list(folder)) {
            // A hidden folder is neither matched nor descended into.
            if (f.name.startsWith(".") && !doc.fragment.settShowHidden)
                continue;
            if (f.name.toLowerCase(Locale.ENGLISH).contains(query))
                found.add(f);
            // A matching folder is both added and searched.
            if (f.isDir)
                search(f, query, found);
        }
        // Posted after each folder finishes, so inner folders report first and the count only
        // grows.
        progress(found.size());
    }

    /** Shows how many items were found so far */
    void progress(final int count) {
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                doc.fragment.onProgress(label, count);
            }
        });
    }

    BitmapDrawable thumbnail(File file) {
        int width = AH.px(doc.ct, AnyFragment.ITEM_THUMB_ICON_WIDTH), height = AH.px(doc.ct, AnyFragment.ITEM_THUMB_ICON_HEIGHT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first decode reads only the size. If the file can't be decoded, outWidth stays -1,
        // the sample size becomes 1, the second decode returns null and there is no icon.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        // For example, a 4000×3000 image with a 100×75 px thumb gives min(40, 40) = 40, which the
        // decoder rounds down to a power of two, 32.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // Scaled to exactly width×height, whatever the image's aspect ratio.
        return bitmap == null ? null : new BitmapDrawable(doc.ct.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /** The real folders that the user added to the library */
    public static List<GFile> getLibraryUserFolders(AnyFragment frag, GFile library) {
        List<GFile> folders = new ArrayList<>();
        // The same call as for a library's listing, but without the system folder and with the
        // type filter passed as a string.
        frag.updateLibraryItems(folders, frag.defaultConHolder, Integer.parseInt(library.id), false, "type=" + DB.TYPE.FOLDER, 0);
        return folders;
    }

    /** The Environment.DIRECTORY_ of a system library, null for other folders */
    public static String getSystemDirType(GFile dir) {
        if (!(dir instanceof LibraryGFile) || ((LibraryGFile) dir).type != DB.TYPE.SYSTEM_LIBRARY)
            return null;
        // Matching is by the library's exact name, and Videos maps to DIRECTORY_MOVIES.
        String[][] types = {{DB.LIBRARY.Pictures, Environment.DIRECTORY_PICTURES}, {DB.LIBRARY.Music, Environment.DIRECTORY_MUSIC},
                {DB.LIBRARY.Videos, Environment.DIRECTORY_MOVIES}, {DB.LIBRARY.Downloads, Environment.DIRECTORY_DOWNLOADS},
                {DB.LIBRARY.Documents, Environment.DIRECTORY_DOCUMENTS}};
        for (String[] type : types)
            if (type[0].equals(dir.name))
                return type[1];
        return null;
    }
}
