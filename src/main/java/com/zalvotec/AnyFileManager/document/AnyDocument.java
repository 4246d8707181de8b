/*
 * Holds the items of one folder for a window of the fragment and shows them in a GridView through
 * GFileAdapter. open sets the folder, then refresh starts the fragment's folder reader. setItems
 * takes a result only while its folder is still the one shown, then regroups and sorts. Taps and
 * long taps either open items or toggle them in the fragment's shared selection list. Changes to
 * files run on a background thread through inBackground, which reads the folder again on success.
 * rebuildViews can recreate the views in a new holder without losing items or settings.
 */
package com.zalvotec.AnyFileManager.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.F;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A window of the fragment: the items of one folder in a grid, viewed as "tile", "list" or
 * "thumb", grouped and sorted. A tap opens an item, a long tap selects it for the grid action mode.
 */
public class AnyDocument implements Closeable {
    public final AnyFragment fragment;
    final Context ct;
    /**
     * Set by open only; setItems compares it by identity with the folder a read was started for.
     */
    public GFile dir;
    /**
     * Shared with the adapter, which shows this same list; after a change the adapter must be
     * notified.
     */
    public final List<GFile> items = new ArrayList<>();
    public final GFileAdapter adapter;
    /**
     * "list" gives one column in updateViewType; other values fit as many columns as the width
     * allows.
     */
    public String viewType;
    /** "", "name", "parent", "type" or "size" */
    public String groupBy = "";
    /** "name", "parent", "type" or "size" */
    public String sortBy = "name";
    public boolean searchOn;
    public GFile firstSelectedItem;
    public Runnable onFocusedListener;
    public Action onSelectedListener;
    Action onDirChangeListener;
    Runnable1<Boolean> onSearchModeChangedListener;
    /** runs once, when the first folder has been read */
    Runnable2<AnyDocument, Throwable> onAdded;
    /**
     * visible hides or shows the frame. wndVisible is only stored here and does not touch the
     * view.
     */
    boolean visible = true, wndVisible = true;
    /**
     * Built by rebuildViews and null before that; updateViewType and notifyFilesListChanged check
     * for a missing grid.
     */
    FrameLayout view;
    GridView grid;

    public AnyDocument(Context ct, String filePath, AnyFragment fragment, GFile dir, String view, Runnable2<AnyDocument, Throwable> onAdded) {
        this.ct = ct;
        this.fragment = fragment;
        this.viewType = view;
        this.onAdded = onAdded;
        // The adapter exists before open, since open starts the first read whose items the adapter
        // shows.
        adapter = new GFileAdapter(ct, this, items);
        open(dir);
    }

    public GFile getDir() {
        return dir;
    }

    /** Shows the folder; an added folder of a library is shown as the folder itself. */
    public void open(GFile f) {
        // An added folder row of a library becomes a GFile of its own path, so the grid lists that
        // folder's contents.
        if (f instanceof LibraryGFile && ((LibraryGFile) f).type == DB.TYPE.FOLDER)
            f = fragment.newGFile(f.path);
        dir = f;
        // Opening any folder leaves search mode; the listener hears of it only when search was on.
        setSearch(false);
        // The listener runs before the read starts, so it sees the new dir while items still hold
        // the old folder's contents.
        if (onDirChangeListener != null)
            onDirChangeListener.call();
        refresh();
    }

    /** Reads the folder again */
    public void refresh() {
        final GFile f = dir;
        fragment.getNewDirProcessor(this, f, new Runnable2<AnyDocument, Throwable>() {
            @Override
            public void run(AnyDocument doc, Throwable exc) {
                // Errors are reported, yet onAdded still runs with the error, so the creator
                // learns of a failed first read too.
                if (exc != null)
                    fragment.handleProcessError(exc);
                if (onAdded != null) {
                    onAdded.run(doc, exc);
                    // Cleared after the first call, so later refreshes never call it again.
                    onAdded = null;
                }
            }
        }).start();
    }

    public void onFirstRefresh() {
        // Reads only when nothing has been loaded yet.
        if (items.isEmpty())
            refresh();
    }

    public void onSettingsUpdated() {
        refresh();
    }

    /** Takes what was read of the folder, if it is still the one shown */
    void setItems(GFile from, List<GFile> found) {
        // Identity, not equals: a read that ends after the user opened another folder, even one
        // with the same path, is dropped.
        if (from != dir)
            return;
        items.clear();
        items.addAll(found);
        // New contents are always sorted and the grid goes back to the top.
        notifyFilesListChanged(true, true);
    }

    /** Goes to the parent folder; false at Computer, where there is none */
    public boolean upward() {
        if (dir.equals(fragment.dirComputer))
            return false;
        // Drives and Applications are roots, so their parent is not used. With no parent, ftp goes
        // to Network and everything else to Computer; e.g. a drive's root opens Computer.
        GFile parent = fragment.mDrives.contains(dir) || dir.equals(fragment.dirApplications) ? null : dir.getParentFile();
        open(parent != null ? parent : dir.conType.equals("ftp") ? fragment.dirNetwork : fragment.dirComputer);
        return true;
    }

    public void setSearchAndRefresh(boolean on) {
        setSearch(on);
        refresh();
    }

    void setSearch(boolean on) {
        // Returns early when nothing changes, so the listener hears only real switches.
        if (searchOn == on)
            return;
        searchOn = on;
        if (onSearchModeChangedListener != null)
            onSearchModeChangedListener.run(on);
    }

    /** Opens the folder of the path, with the search off */
    public void openFolderAndCloseSearch(String path) {
        // Through the factory, the path resolves to the fragment's own Computer, Network or
        // Applications folder, or to a library row, before it opens.
        open(GFileFactory.createFromPath(fragment, fragment.db, path, fragment.defaultConHolder));
    }

    // --- views

    /** Puts the window of this document into the holder, beside the others */
    public void rebuildViews(ViewGroup holder) {
        // Detaches the old frame from its previous holder first, so the document is never in two
        // holders.
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        view = new FrameLayout(holder.getContext());
        grid = new GridView(holder.getContext());
        grid.setAdapter(adapter);
        // Returns false so the grid still handles the touch for taps and scrolling; the down event
        // only marks this document focused.
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && onFocusedListener != null)
                    onFocusedListener.run();
                return false;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AnyDocument.this.onItemClick((GFile) adapter.getItem(position));
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                AnyDocument.this.onItemLongClick((GFile) adapter.getItem(position));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        view.addView(grid);
        // Width 0 with weight 1 shares the holder's width equally with sibling windows of the same
        // weight.
        holder.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Reapplies the stored visibility and view type to the fresh views.
        setVisibility(visible);
        updateViewType();
    }

    public View getView() {
        return view;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether the window is shown among the others; minimized windows are not */
    public void setWindowVisible(boolean visible) {
        wndVisible = visible;
    }

    public boolean isWndVisible() {
        return wndVisible;
    }

    public void setView(String viewType) {
        this.viewType = viewType;
        updateViewType();
        refresh();
    }

    /** One column for "list", as many as fit for the others */
    public void updateViewType() {
        if (grid == null)
            return;
        // AUTO_FIT relies on the column width set next to decide how many columns fit.
        grid.setNumColumns("list".equals(viewType) ? 1 : GridView.AUTO_FIT);
        grid.setColumnWidth(fragment.getColumnWidth(viewType));
        adapter.notifyDataSetChanged();
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
        // Only regroups and re-sorts the items in memory, without scrolling or reading the folder
        // again.
        notifyFilesListChanged(true, false);
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
        notifyFilesListChanged(true, false);
    }

    public void notifyFilesListChanged(boolean sort, boolean scrollToTop) {
        if (sort)
            Collections.sort(items, new Comparator<GFile>() {
                @Override
                public int compare(GFile a, GFile b) {
                    int c = groupOf(a).compareTo(groupOf(b));
                    if (c == 0)
                        c = Boolean.compare(b.isDir, a.isDir);
                    if (c == 0 && sortBy.equals("size"))
                        c = Long.compare(a.fileSize, b.fileSize);
                    if (c == 0 && sortBy.equals("parent"))
                        c = a.parentPath.compareTo(b.parentPath);
                    if (c == 0 && sortBy.equals("type"))
                        c = a.extention.compareTo(b.extention);
                    // Ties end on the name: "b.txt" and "B.TXT" compare 0, "a.txt" comes before
                    // "B.txt".
                    return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
                }
            });
        adapter.notifyDataSetChanged();
        if (scrollToTop && grid != null)
            grid.setSelection(0);
    }

    /** The header that the item goes under, "" when not grouped */
    public String groupOf(GFile f) {
        switch (groupBy) {
            case "name":
                // Initial letter in upper case: "apple" and "Apple" both go under "A"; an empty
                // name goes under "".
                return f.name.length() > 0 ? f.name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "";
            case "parent":
                return f.parentName;
            case "type":
                return f.isDir ? "Folder" : f.extention.toUpperCase(Locale.ENGLISH);
            case "size":
                // The bounds are shifts: 1 << 20 is 1 MiB, 100 << 20 is 100 MiB, 1 << 30 is 1 GiB,
                // all within int. E.g. 5000000 bytes falls under "1 - 100 MB".
                return f.isDir ? "Folder" : f.fileSize < 1 << 20 ? "0 - 1 MB" : f.fileSize < 100 << 20 ? "1 - 100 MB"
                        : f.fileSize < 1 << 30 ? "100 MB - 1 GB" : "1 GB +";
        }
        return "";
    }

    // --- items

    void onItemClick(GFile f) {
        if (onFocusedListener != null)
            onFocusedListener.run();
        // While the action mode is open, a tap toggles the selection instead of opening.
        if (fragment.gridActionModeActive)
            toggleSelection(f);
        else if (f.isDir)
            open(f);
        else
            openFile(f, false, null, false);
    }

    /** Selects the item and opens the grid action mode, or toggles it when the mode is open */
    void onItemLongClick(GFile f) {
        if (onFocusedListener != null)
            onFocusedListener.run();
        if (fragment.gridActionModeActive) {
            toggleSelection(f);
            return;
        }
        // Outside the mode, a long tap starts a new selection with just this item.
        fragment.gridSelectedItems.clear();
        f.selected = true;
        fragment.gridSelectedItems.add(f);
        adapter.notifyDataSetChanged();
        fragment.setMultiSelectGrid(true);
        fragment.updateActionBarTitleOnly();
    }

    void toggleSelection(GFile f) {
        // Keeps the flag and the fragment's list in step; contains stops the item being added
        // twice.
        f.selected = !f.selected;
        if (!f.selected)
            fragment.gridSelectedItems.remove(f);
        else if (!fragment.gridSelectedItems.contains(f))
            fragment.gridSelectedItems.add(f);
        adapter.notifyDataSetChanged();
        if (onSelectedListener != null)
            onSelectedListener.call();
        fragment.updateActionBarTitleOnly();
    }

    /** Marks the item of the path and scrolls to it */
    public void scrollToAndSelect(String path) {
        // Each item whose path matches is marked and scrolled to.
        for (GFile f : items)
            if (f.path.equals(path)) {
                f.selected = true;
                adapter.notifyDataSetChanged();
                grid.setSelection(adapter.getPosition(f));
            }
    }

    public void setOnDirChangeListener(Action listener) {
        onDirChangeListener = listener;
    }

    public void setOnSelectedListener(Action listener) {
        onSelectedListener = listener;
    }

    public void setOnSearchModeChangedListener(Runnable1<Boolean> listener) {
        onSearchModeChangedListener = listener;
    }

    /**
     * Opens the file: an application starts, a media file plays in the built-in player when that
     * is on, others go to the app that the system or the user picks. A remote file is streamed.
     */
    public void openFile(GFile f, boolean showChooser, String action, boolean setDefaultApp) {
        // An application switches to its process by host and name instead of opening as a file.
        if (f instanceof AppGFile)
            fragment.switchToProcess(f.host, f.name);
        else if (fragment.app.modal == AnyActivity.Modal.NONE && action == null && !showChooser && !setDefaultApp
                && fragment.use_builtin_player && fragment.isMediaFile(f))
            fragment.beMediaPlayer.openMediaFile(f, true);
        else
            openStandardLocalFileNow(f.file != null ? f : fragment.getOpenableGFile(f), showChooser, action, setDefaultApp);
    }

    /**
     * Hands the file to the app that started this one to pick a file, or opens it in another app
     * with the action (ACTION_VIEW when null).
     */
    public void openStandardLocalFileNow(GFile f, boolean showChooser, Object action, boolean setDefaultApp) {
        Activity activity = fragment.getActivity();
        // In a picking mode the file is returned as the result, with read permission on its Uri,
        // and the activity ends.
        if (fragment.app.modal != AnyActivity.Modal.NONE) {
            activity.setResult(Activity.RESULT_OK, new Intent().setData(f.getUri(activity)).putExtra("filepath", f.path)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            activity.finish();
            return;
        }
        // action must be null or a String, since it is cast here.
        Intent intent = new Intent(action != null ? (String) action : Intent.ACTION_VIEW)
                .setDataAndType(f.getUri(activity), Constant.getMIMEType(f))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (setDefaultApp)
            intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
        try {
            activity.startActivity(showChooser ? Intent.createChooser(intent, "Open with") : intent);
        } catch (ActivityNotFoundException e) {
            fragment.msg("No app can open " + f.name);
        }
    }

    // --- changes

    public void createFolder(final GFile folder) {
        inBackground(new Task() {
            @Override
            public void run() throws IOException {
                // A failed mkdir becomes an IOException, so inBackground reports it instead of
                // refreshing.
                if (!folder.connHolder.mkdir(folder))
                    throw new IOException("Can not create " + folder.path);
            }
        });
    }

    public void createTxtFile(final GFile file) {
        inBackground(new Task() {
            @Override
            public void run() throws IOException {
                // Lists the parent first, so an existing name fails instead of being overwritten
                // with an empty file.
                for (GFile f : file.connHolder.list(file.getParentFile()))
                    if (f.name.equals(file.name))
                        throw new IOException("Can not create " + file.path);
                file.connHolder.write(file, new ByteArrayInputStream(new byte[0]));
            }
        });
    }

    /** The folder's icon, taken from the address and kept in the app's files */
    public void set_folder_icon(final GFile folder, final String url) {
        inBackground(new Task() {
            @Override
            public void run() throws IOException {
                File icon = folderIcon(ct, folder);
                // Creates folder_icons under the app's files dir before writing the icon.
                icon.getParentFile().mkdirs();
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(icon);
                try {
                    // Both streams are closed after the copy, even when it fails.
                    F.pipe(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            }
        });
    }

    static File folderIcon(Context ct, GFile folder) {
        // The icon's file name is the path's hash in hex, so a path always maps to the same file,
        // and two paths with equal hashes share one.
        return new File(ct.getFilesDir(), "folder_icons/" + Integer.toHexString(folder.path.hashCode()));
    }

    public void killProcess(String packageName) {
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and ends only
        // background processes of the package.
        fragment.actMan.killBackgroundProcesses(packageName);
    }

    public void killProcess(int pid, String packageName) {
        killProcess(packageName);
    }

    interface Task {
        void run() throws IOException;
    }

    /** Runs the task off the UI thread, then shows the folder again, or the error */
    void inBackground(final Task task) {
        // One plain thread per task. Only the refresh or the error goes back to the UI thread
        // through AH.runOnUI, since views may be touched only there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    AH.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } catch (final IOException e) {
                    AH.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            fragment.handleProcessError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Takes the window out of the screen */
    @Override
    public void close() {
        // Items and settings stay, so rebuildViews can show the window again.
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    @Override
    public String toString() {
        return dir.name;
    }
}
