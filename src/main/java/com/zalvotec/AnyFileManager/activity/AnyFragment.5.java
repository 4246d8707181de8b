package com.zalvotec.AnyFileManager.activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogConnection;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base fragment that binds grid and tab menu items to file, connection, process and app actions.
 * Grid actions work on gridSelectedItems, and tab actions work on the tab at curAllTabsIndex.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {

    public DB db = null;


    // ------- ActionModes ------- //
    public List<GFile> gridSelectedItems = new ArrayList<>();
    /**
     * The action chosen from the grid menu is recorded here before mark_selection or processFiles
     * runs.
     */
    public enum UserAction {
        NONE, MOVE, DUPLICATE, DELETE
    }
    public UserAction userAction = UserAction.NONE;

    /**
     * tabsAllItems and curAllTabsIndex are read by the tab menu handlers. -1 means no tab has been
     * picked, and those handlers do no bounds check.
     */
    protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
    protected int curAllTabsIndex = -1;

    public enum TabMode {
        MULTI_WINDOWS, FULLSCREEN_WINDOW
    }
    /**
     * New windows start in multi-window mode until a handler switches to fullscreen.
     */
    TabMode tabMode = TabMode.MULTI_WINDOWS;


    protected MenuItem listenNewConnection(MenuItem item) {
        return listenGridMenuItem(item, "New Connection", new Action() {
            @Override
            public void call() {
                DialogConnection.show(AnyFragment.this, "", "", "", true);
            }
        });
    }

    protected MenuItem listenViewList(MenuItem item) {
        return listenGridMenuItem(item, "New Folder", new Action() {
            @Override
            public void call() {
                ((AnyDocument) curTab).setView("list");
            }
        });
    }

    protected MenuItem listenViewTiles(MenuItem item) {
        return listenGridMenuItem(item, "View Tiles", new Action() {
            @Override
            public void call() {
                ((AnyDocument) curTab).setView("tile");
            }
        });
    }

    protected MenuItem listenViewThumbs(MenuItem item) {
        return listenGridMenuItem(item, "View Thumbs", new Action() {
            @Override
            public void call() {
                ((AnyDocument) curTab).setView("thumb");
            }
        });
    }

    protected MenuItem listenGroupName(MenuItem item) {
        return listenGridMenuItem(item, "Group Name", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setGroupBy("name");
            }
        });
    }

    protected MenuItem listenGroupParent(MenuItem item) {
        return listenGridMenuItem(item, "Group Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setGroupBy("parent");
            }
        });
    }

    protected MenuItem listenGroupType(MenuItem item) {
        return listenGridMenuItem(item, "Group Type", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setGroupBy("type");
            }
        });
    }

    protected MenuItem listenGroupSize(MenuItem item) {
        return listenGridMenuItem(item, "Group Size", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setGroupBy("size");
            }
        });
    }

    protected MenuItem listenSortName(MenuItem item) {
        return listenGridMenuItem(item, "Sort Name", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setSortBy("name");
            }
        });
    }

    protected MenuItem listenSortParent(MenuItem item) {
        return listenGridMenuItem(item, "Sort Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setSortBy("parent");
            }
        });
    }

    protected MenuItem listenSortType(MenuItem item) {
        return listenGridMenuItem(item, "Sort Type", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setSortBy("type");
            }
        });
    }

    protected MenuItem listenSortSize(MenuItem item) {
        return listenGridMenuItem(item, "Sort Size", new Action() {
            @Override
            public void call() {
                D.w("");
                ((AnyDocument) curTab).setSortBy("size");
            }
        });
    }

    protected MenuItem listenGridCopy(MenuItem item) {
        return listenGridMenuItem(item, "Copy", new Action() {
            @Override
            public void call() {
                // Copy and Cut only record the action and mark the selection. Nothing is copied or
                // moved here.
                userAction = UserAction.DUPLICATE;
                mark_selection();
                msg(gridSelectedItems.size() + " items marked for duplication");
            }
        });
    }

    protected MenuItem listenGridCut(MenuItem item) {
        return listenGridMenuItem(item, "Cut", new Action() {
            @Override
            public void call() {
                D.w("");
                userAction = UserAction.MOVE;
                mark_selection();
                msg(gridSelectedItems.size() + " items marked for movement");
            }
        });
    }


    protected MenuItem listenGridDelete(MenuItem item) {
        return listenGridMenuItem(item, "Delete", new Action() {
            @Override
            public void call() {
                D.w("");
                userAction = UserAction.DELETE;
                mark_selection();
                if (gridSelectedItems.size() > 0) {
                    // One item shows its name and several show a count. get(0) is only reached
                    // because of the size check above.
                    String selectionText = gridSelectedItems.size() > 1 ? gridSelectedItems.size() + " items selected" : gridSelectedItems.get(0).getName();
                    DialogConfirm.show(getActivity(), t(R.string.t_dialog_file_delete_title), t(R.string.t_dialog_file_delete_message, selectionText), new Runnable() {
                        public void run() {
                            // The callback runs only when the user confirms, so the selection is
                            // checked again at that time.
                            if (gridSelectedItems.size() > 0) {
                                // The branch is chosen by the type of the first selected item
                                // only, so a mixed selection is handled entirely by that item's
                                // branch. The process and app branches check each item's type and
                                // skip the rest, while the connection branch deletes every
                                // selected id from "connections" without checking.
                                GFile tmpFile = gridSelectedItems.get(0);
                                if (tmpFile instanceof LibraryGFile) {
                                    deleteLibraryItems(gridSelectedItems);
                                } else if (tmpFile.isConnection) {
                                    D.w("mMarkedItems.get(0).isConnection=" + tmpFile.isConnection);
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        db.delete("connections", gridSelectedItems.get(j).id);
                                    }
                                    ((AnyDocument) curTab).refresh();
                                } else if (tmpFile instanceof ProcessGFile) {
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        GFile processGFile = gridSelectedItems.get(j);
                                        if (processGFile instanceof ProcessGFile) {
                                            ((AnyDocument) curTab).killProcess(Integer.parseInt(processGFile.id), ((ProcessGFile) processGFile).packageName);
                                            ((AnyDocument) curTab).refresh();
                                        }
                                    }
                                    ((AnyDocument) curTab).refresh();
                                } else if (tmpFile instanceof AppGFile) {
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        GFile currentAppGFile = gridSelectedItems.get(j);
                                        if (currentAppGFile instanceof AppGFile) {
                                            ((AnyDocument) curTab).killProcess(Integer.parseInt(currentAppGFile.id), ((AppGFile) currentAppGFile).packageName);
                                            ((AnyDocument) curTab).refresh();
                                        }
                                    }
                                    ((AnyDocument) curTab).refresh();
                                } else {
                                    // userAction is set again right before processFiles, which
                                    // runs the pending action.
                                    userAction = UserAction.DELETE;
                                    processFiles();
                                }
                            }
                        }
                    });
                }
                // This runs as soon as the confirmation dialog is shown, not after the user
                // answers, so the delete callback reads the selection later.
                closeActionMode();
            }
        });
    }

    protected MenuItem listenTabsClose(MenuItem item) {
        return listenTabsMenuItem(item, "Close", new Action() {
            @Override
            public void call() {
                D.w("curAllTabsIndex=" + curAllTabsIndex);
                closeActionMode();
                closeTab(curAllTabsIndex);
            }
        });
    }

    protected MenuItem listenGridClose(MenuItem item) {
        return listenGridMenuItem(item, "Close", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                ((AnyDocument) curTab).killProcess(gridSelectedItems.get(0).host);
            }
        });
    }


    protected MenuItem listenTabsUninstal(MenuItem item) {
        return listenTabsMenuItem(item, "Uninstal", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                // The tab's host is used as the package name to uninstall.
                uninstallProcess(tabsAllItems.get(curAllTabsIndex).host);
            }
        });
    }

    protected MenuItem listenGridUninstal(MenuItem item) {
        return listenGridMenuItem(item, "Uninstal", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                // The first selected item's host is used as the package name. get(0) throws if
                // nothing is selected.
                uninstallProcess(gridSelectedItems.get(0).host);
            }
        });
    }

    protected MenuItem listenTabsProperties(MenuItem item) {
        return listenTabsMenuItem(item, "Properties", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                showInstalledAppDetails(tabsAllItems.get(curAllTabsIndex).host);
            }
        });
    }

    protected MenuItem listenGridProcessProperties(MenuItem item) {
        return listenGridMenuItem(item, "Properties File", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                showInstalledAppDetails(gridSelectedItems.get(0).host);
            }
        });
    }

    public void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        // From API 9 the settings screen is opened with a package: URI. Older releases start
        // InstalledAppDetails directly and pass the name as an extra.
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9) { //above 2.3
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else { // below 2.3
            // API 8 reads the package name from the "pkg" extra, and earlier levels read it from
            // the long key.
            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        startActivity(intent);
    }

    public void uninstallProcess(String packageName) {
        // The package name is sent as a package: URI, which is the form ACTION_UNINSTALL_PACKAGE
        // expects.
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        // Any failure to start the uninstall activity is shown as a message instead of
        // propagating.
        try {
            startActivity(uninstallIntent);

        } catch (Throwable t) {
            msg("Error uninstalling: " + t.getMessage());
        }
    }

    protected MenuItem listenGridMultiscreenAdd(MenuItem item) {
        return listenGridMenuItem(item, "MultiscreenAdd File", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);

                // Every item of the current document is deselected before the new windows open.
                for (Iterator<GFile> iterfilter = ((AnyDocument) curTab).items.iterator(); iterfilter.hasNext(); ) {
                    GFile f = iterfilter.next();
                    f.selected = false;
                }


                for (GFile f : gridSelectedItems) {
                    D.w("listenMultiscreenAdd f.path=" + f.path);
                    // Only directories get a new window. Other selected entries are ignored.
                    if (f.isDir)
                        addNewDocAndTab("", f.path, false, false, true);
                }
                closeActionMode();
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAdd(MenuItem item) {
        return listenTabsMenuItem(item, "MultiscreenAdd Tabs", new Action() {
            @Override
            public void call() {

                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();

                AnyDocument doc = tabs.get(curAllTabsIndex);
                // tabMode is set before updateDocVisibilityAndBkgr so the layout update sees
                // multi-window mode.
                tabMode = TabMode.MULTI_WINDOWS;
                doc.setWindowVisible(true);
                updateDocVisibilityAndBkgr();
                selectDoc(doc, false, false);
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNew(MenuItem item) {
        return listenTabsMenuItem(item, "MultiscreenAddNew", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                multiscreenAddNew();
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNewFullscreen(MenuItem item) {
        return listenTabsMenuItem(item, "MultiscreenAddNewFullscreen", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                multiscreenAddNewFullscreen();
            }
        });
    }

    protected void multiscreenAddNew() {
        closeActionMode();
        addNewDocAndTab(false, true);
    }

    protected void multiscreenAddNewFullscreen() {
        closeActionMode();
        addNewDocAndTab(true, false);
    }

    protected MenuItem listenTabsMultiscreenRemove(MenuItem item) {
        return listenGridMenuItem(item, "MultiscreenRemove", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);

                closeActionMode();

                // curAllTabsIndex must point at a valid tab here. At -1 or past the end, get
                // throws.
                AnyDocument doc = tabs.get(curAllTabsIndex);
                minimize(doc);
            }
        });
    }

    /**
     * Hides the window, then moves selection to the previous tab, and only then recomputes
     * visibility, so the layout reflects both changes.
     */
    private void minimize(final AnyDocument doc) {
        D.w("");
        doc.setWindowVisible(false);
        selectPreviousTab(doc);
        updateDocVisibilityAndBkgr();
    }


    protected MenuItem listenTabsFullscreen(MenuItem item) {
        return listenGridMenuItem(item, "Fullscreen Tabs", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);

                closeActionMode();
                // The second argument true asks selectDoc for fullscreen. The multi-window handler
                // passes false.
                selectDoc(tabs.get(curAllTabsIndex), true, false);
                msg("Window maximized.");
            }
        });
    }

    protected MenuItem listenGridSelectAll(MenuItem item) {
        return listenGridMenuItem(item, "SelectAll File", new Action() {
            @Override
            public void call() {

                // selCount counts only items that were newly selected by this call. Zero means
                // everything was already selected.
                int selCount = 0;
                for (int i = 0; i < ((AnyDocument) curTab).items.size(); i++) {
                    GFile currentItem = ((AnyDocument) curTab).items.get(i);
                    if (currentItem.selected == false) {
                        currentItem.selected = true;
                        // indexOf keeps gridSelectedItems free of duplicates when an item is
                        // already in the list but its flag was cleared.
                        if (gridSelectedItems.indexOf(currentItem) == -1) gridSelectedItems.add(currentItem);
                        selCount++;
                    }
                }
                // everything was already selected: toggle to deselect all
                if (selCount == 0) {
                    // The deselect pass clears only the items' flags. Entries in gridSelectedItems
                    // are left as they are.
                    for (int i = 0; i < ((AnyDocument) curTab).items.size(); i++) {
                        GFile currentItem = ((AnyDocument) curTab).items.get(i);
                        currentItem.selected = false;
                    }
                }
                ((AnyDocument) curTab).notifyFilesListChanged(false, false);
                // The listener is optional, so it is called only when one is set.
                if (((AnyDocument) curTab).onSelectedListener != null)
                    ((AnyDocument) curTab).onSelectedListener.call();

                updateActionBarTitleOnly();
            }
        });
    }

    protected MenuItem listenGridEdit(MenuItem item) {
        return listenGridMenuItem(item, "Edit", new Action() {
            @Override
            public void call() {
                // The first selected file is read before the action mode closes. This throws if
                // nothing is selected.
                GFile file = gridSelectedItems.get(0);
                closeActionMode();
                ((AnyDocument) curTab).openFile(file, false, Intent.ACTION_EDIT, false);
            }
        });
    }

    protected MenuItem listenGridRename(MenuItem item) {
        return listenGridMenuItem(item, "Rename", new Action() {
            @Override
            public void call() {
                // The selected item is captured before closeActionMode so the callbacks below can
                // still use it.
                final GFile mItem = gridSelectedItems.get(0);
                closeActionMode();
                if (mItem instanceof LibraryGFile) {
                    renameLibraryItem(mItem);
                } else if (mItem.isConnection == true) {
                    // A connection is edited by its id. An empty id opens no dialog.
                    if (mItem.id.length() > 0) //received id
                    {
                        DialogConnection.show(AnyFragment.this, "", "", mItem.id, false);
                    }
                } else {
                    if (mItem == null) return;
                    DialogPrompt.show(ct, t(R.string.t_dialog_file_rename_title), mItem.name, false, new Function1<Boolean, String>() {
                        @Override
                        public Boolean run(String s) {
                            // False is returned only for an empty name. Every other path returns
                            // true, including failed or refused renames, which are reported by
                            // message instead.
                            Boolean out = true;

                            GFile parent = mItem.getParentFile();

                            // The comparison ignores case, so renaming "a.txt" to "A.txt" counts
                            // as unchanged and returns without renaming.
                            if (s.equalsIgnoreCase(mItem.name))
                                return out;

                            if (s.length() == 0) {
                                msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
                                return false;
                            }

                            // The new name is resolved against the item's parent, so the rename
                            // stays in the same folder.
                            final GFile newFile = parent.getSubfile(s);
                            String toPath = newFile.path;
                            D.w("newFile=" + newFile);
                            // The rename goes ahead when the target has a non-empty connection
                            // type or does not exist yet. For connection targets, existence is
                            // never checked.
                            if (newFile.conType.length() != 0 || !newFile.exists()) {
                                try {
                                    if (mItem.renameTo(toPath)) {
                                        // The rename result is posted through AH.runOnUI before
                                        // the list is refreshed or the error is shown.
                                        AH.runOnUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((AnyDocument) curTab).refresh();
                                            }
                                        });
                                    } else {
                                        AH.runOnUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                AH.msg(ct, "Moving file failed");
                                            }
                                        });
                                    }
                                } catch (final Throwable ex) {
                                    AH.runOnUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            AH.msg(ct, ex.getLocalizedMessage());
                                        }
                                    });

                                }
                            } else {
                                // This message uses activity directly instead of AH.runOnUI like
                                // the other results.
                                AH.msg(activity, "A file with the same name already exists here");
                            }
                            return out;
                        }
                    });
                }
            }
        });
    }

    protected MenuItem listenGridShare(MenuItem item) {
        return listenGridMenuItem(item, "Share", new Action() {
            @Override
            public void call() {
                GFile f = gridSelectedItems.get(0);
                // The MIME type comes from the first file only and is used for the whole
                // multi-file share.
                String type = Constant.getMIMEType(f);
                // One file is sent with ACTION_SEND and a single stream. More than one file goes
                // as a URI list with ACTION_SEND_MULTIPLE.
                if (gridSelectedItems.size() == 1) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);

                    Uri furi = f.getUri(activity);
                    share.putExtra(Intent.EXTRA_STREAM, furi);
                    // The flag lets the receiving app read the content URIs it is given.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType(type);
                    startActivity(share);
                } else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (GFile file : gridSelectedItems)
                        uris.add(file.getUri(activity));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType(type);
                    startActivity(share);
                }

                closeActionMode();
            }
        });
    }
}
