package com.zalvotec.AnyFileManager.activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.ClipboardManager;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.helpers.Helper;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.FilesProcessorRunnable;
import com.zalvotec.AnyFileManager.helper.StorageOptions;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.jftp.net.BasicConnection;

public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {
    /**
     * Both progress bar colours are drawn at alpha 150 of 255, so the icon beneath shows through.
     */
    private static int tabProgressItemStartColor = Color.argb(150, 99, 153, 108), tabProgressItemEndColor = Color.argb(150, 74, 229, 53);
    public DialogProgress userActionDialogProgress;
    public List<GFile> mDrives = null, systemDrives = null, disks = null, mAllDrives = null;
    public GFile driveSystem = null;
    public boolean sett_realhdd_on;
    public List<GFile> sidebarLibraryItems = new ArrayList<>();
    public ConnectionHolder defaultConHolder;
    public ArrayList<GFile> tabsFoldersItems = new ArrayList<>();
    public List<GFile> gridSelectedItems = new ArrayList<>();
    public ActivityManager actMan;
    public GFile dirApplications;
    public UserAction userAction = UserAction.NONE;
    protected ArrayList<GFile> tabsAppsItems = new ArrayList<>();
    protected GFile tabProgressItem;
    protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
    protected TabsAdapter<GFile> allTabsAdapter = null;
    protected List<GFile> userMarkedItems = new ArrayList<>();


    long systemUsed = 0, systemTotal = 0, biggest_total = 0;
    TabMode tabMode = TabMode.MULTI_WINDOWS;
    boolean actionInProgress = false;
    long actionStartedTime = 0, actionStartedDelayedTabMs = 2000;
    long lastProgressDialogUpdateTimeMs = 0;
    public void mark_selection ()
    {
        D.w ("mMarkedItems.size()=" + gridSelectedItems.size ());
        userMarkedItems.clear ();
        String s = "";
        for (int i = 0; i < gridSelectedItems.size (); i++)
        {
            GFile li = gridSelectedItems.get (i);
            // gridSelectedItems can hold unselected entries; only those still flagged selected are
            // marked.
            if (li.selected)
            {
                userMarkedItems.add (li);
                s += (s.length () > 0 ? "|" : "") + li.path;
            }
        }
        // Multi-select mode is left only after the marked list has been collected.
        setMultiSelectGrid (false);
        D.w ("(2)mMarkedItems.size()=" + gridSelectedItems.size ());
        // Duplicate also places the marked paths on the clipboard, joined by "|", e.g.
        // "/a/x|/a/y". With nothing selected the clipboard is left unchanged.
        if (userAction == AnyFragment.UserAction.DUPLICATE)
        {
            ClipboardManager clipboard = (ClipboardManager) ((AnyActivity)activity).getSystemService(Context.CLIPBOARD_SERVICE);
            if (s.length () > 0)
            {
                clipboard.setText (s);
            }
        }
    }

    public void deselectGridItems()
    {
        if (curTab != null)
        {
            // deselect multiselection
            synchronized (curTab.items)
            {
                for (GFile li : curTab.items)
                    li.selected = false;
            }
            curTab.adapter.notifyDataSetChanged();
        }
    }
    public void deselect (boolean resetMarked)
    {
        D.i ("");
        if (resetMarked)
            gridSelectedItems.clear ();
        deselectGridItems ();
    }
    public enum UserAction
    { NONE, MOVE, DUPLICATE, DELETE }

    public enum TabMode
    { MULTI_WINDOWS, FULLSCREEN_WINDOW }

    public void updateTasks ()
    {
        tabsAppsItems.clear();
    }
    public GFile getProcessGFile(String packagename, int pid)
    {
        return new ProcessGFile(getActivity(), actMan, packagename, pid, defaultConHolder);
    }

    void tabsAdd (String nameId)
    {
        addNewDocAndTabMaximized();
    }
    public void tabsUpdateCurrentTab (AnyDocument doc)
    {
        if (tabsFoldersItems.size () > 0)
        {
            for (int i = 0; i < tabsFoldersItems.size (); i++)
                tabsFoldersItems.get (i).selected = false;
            if (doc != null && doc.getDir () != null)
            {
                GFile t = doc.getDir ().clone();
                t.selected = true;
                // Relies on tabsFoldersItems being in the same order as tabs, so curTabIndex
                // addresses the current document's entry. A clone is stored so that setting
                // selected never touches the document's own dir object.
                tabsFoldersItems.set (curTabIndex, t);
            }
        }
        tabsUpdate ();
    }
    public void tabsUpdateAllTabs ()
    {
        D.w ("");
        D.printCallers();
        tabsFoldersItems.clear ();
        for (int i = 0; i < tabs.size (); i++)
        {
            D.w ("i=" + i);
            AnyDocument doc = tabs.get (i);
            D.w ("doc=" + doc);
            D.w ("doc.curDir=" + doc.getDir ());
            GFile t = doc.getDir ().clone();
            // Exactly one folder tab, the current one, is marked selected.
            t.selected = i == curTabIndex;
            tabsFoldersItems.add (t);
        }
        tabsUpdate ();
    }
    private void tabsUpdate ()
    {
        tabsAllItems.clear ();
        for (int i = 0; i < tabsFoldersItems.size (); i++)
        {
            GFile t = tabsFoldersItems.get (i);
            tabsAllItems.add (t);
        }
        if (tabProgressItem == null)
        {
            tabProgressItem = new GFile("dir://processing", false, defaultConHolder);
            tabProgressItem.icon = ct.getResources().getDrawable(AH.getCurrentThemeAttrRid(ct, R.attr.progressIcon));
            tabProgressItem.selected = true;
        }
        if (actionInProgress)
        {
            long duration = System.currentTimeMillis() - actionStartedTime;
            D.w ("duration=" + duration);
            // The progress tab is added only for actions that have run longer than
            // actionStartedDelayedTabMs, so short operations never show it.
            if (duration > actionStartedDelayedTabMs) {
                D.w("progress tab displayed");
                tabsAllItems.add(tabProgressItem);
            }
        }
        allTabsAdapter.notifyDataSetChanged();
    }
    protected void tabsSelect (int newIndex, boolean minimizeIfAlreadySelected)
    {
        // Tab index layout: folder tabs occupy 0..n-1, where n is tabsFoldersItems.size(). Index n
        // is the progress tab only while an action is in progress. Higher indices are read
        // straight from tabsAllItems as process items.
        if (newIndex < tabsFoldersItems.size ()) //dirs tab
        {
            // tabsFoldersItems is built one entry per document in tabs, so an index valid for one
            // must be valid for the other.
            if (newIndex >= tabs.size())
                throw new Error("invalid newIndex=" + newIndex + ", tabs.size()=" + tabs.size());
            AnyDocument newTab = tabs.get (newIndex);
            if (curTabIndex == newIndex && minimizeIfAlreadySelected)
                minimize(newTab);
            else
                selectDoc(newTab, false);
        }
        else if (actionInProgress && newIndex == tabsFoldersItems.size ()) //progress tab
        {
            tabProgressItem.selected = true;
            tabsUpdateCurrentTab(curTab);
            userActionDialogProgress.show();
        }
        else //apps/processes tabs
        {
            int actualAppIndex = newIndex;
            ProcessGFile newApp = (ProcessGFile) tabsAllItems.get(actualAppIndex);
            switchToProcess(newApp.packageName, newApp.name);
        }
    }
    public void switchToProcess(String packagename, String appName)
    {
        if (packagename.equals(((AnyActivity)activity).getPackageName()))
        {
            // Identity comparison: only the exact dirApplications object opens a new tab for this
            // app's own package.
            if (curTab != null && curTab.getDir() == dirApplications)
            {
                addNewDocAndTabMaximized();
            }
        }
        else
        {
            Helper.openApp(activity, packagename);
        }
    }
    protected void updateDocVisibilityAndBkgr()
    {
        for (AnyDocument doc : tabs)
        {
            // Fullscreen shows only the current document. Multi-window mode keeps each document's
            // own window visibility.
            doc.setVisibility (tabMode == TabMode.FULLSCREEN_WINDOW ? doc == curTab : doc.isWndVisible());
            int attrId = doc == curTab ? R.attr.backgroundActiveColor : R.attr.backgroundInactiveColor;
            doc.getView().setBackgroundColor(AH.getColorFromThemeAttr(ct, attrId));
            doc.updateViewType();
        }
    }
    protected void setCurrentWindowToFullscreen()
    {
        tabMode = TabMode.FULLSCREEN_WINDOW;
        updateDocVisibilityAndBkgr();
    }

    public void selectDocAndRefreshDir (AnyDocument doc, boolean fullscreen)
    {
        selectDoc(doc, fullscreen, true);
    }
    public void selectDoc (AnyDocument doc, boolean refreshDir)
    {
        selectDoc(doc, false, refreshDir);
    }

    public void selectDoc (AnyDocument doc, boolean fullscreen, boolean refreshDir)
    {
        if (doc == null)
        {
            msg("Error: null ie can not be selected");
        }
        else
        {
            setCurTab(doc);
            // setCurTab leaves the index at -1 when doc is not in tabs.
            if (curTabIndex == -1)
                throw new Error("You can not select a doc before adding it to tabs!");
            doc.setWindowVisible(true);

            if (fullscreen)
                setCurrentWindowToFullscreen();

            updateDocVisibilityAndBkgr();
            tabsUpdateCurrentTab(doc);

            if (refreshDir)
                curTab.refresh();
            updateActionBarTitleOnly();
        }
    }
    void activateTabs ()
    {
        allTabsAdapter.activateTabs ();
    }

    public void processFiles ()
    {
        if (activity == null)
            return;
        if (userMarkedItems == null || userMarkedItems.size () == 0)
        {
            msg ("No files selected");
        }
        else
        {
            // A null result means the current folder cannot receive files, and the user is told so
            // below.
            final GFile destination = getWritableFolder(curTab.getDir());
            if (destination != null)
            {
                // Set before the delay thread starts, so tabsUpdate and the cancel handler see the
                // action as running.
                actionInProgress = true;
                actionStartedTime = System.currentTimeMillis();
                D.w ("#action started#");
                new Thread (new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        D.w ("#action started thread#");
                        try
                        {
                            // Sleeps as long as actionStartedDelayedTabMs, so the tabs rebuild
                            // only after the delay has passed. At that point tabsUpdate can append
                            // the progress tab if the action is still running.
                            Thread.sleep (2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace ();
                        }
                        D.w ("#showing progress button#");
                        AH.runOnUI (new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                tabsUpdateCurrentTab ((AnyDocument) curTab);
                            }
                        });
                    }
                }).start ();


                if (userActionDialogProgress == null)
                    userActionDialogProgress = new DialogProgress(this);
                final ProgressGFile gfProgress = userActionDialogProgress.addProcess();
                // Placeholder label until the first onProgress supplies a file name.
                gfProgress.name = "Loading...";


                final Runnable onCancelProcessAction = new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        D.w ("");
                        userActionDialogProgress.removeProcess(gfProgress);
                        userActionDialogProgress.notifyDataSetChanged();
                        // Stays true while any other process is still listed in the dialog, so the
                        // progress tab survives one of several actions finishing.
                        actionInProgress = userActionDialogProgress.items.size() > 0;
                        ((AnyDocument) curTab).refresh();
                        tabsUpdateCurrentTab ((AnyDocument) curTab);
                    }
                };
                List<GFile> selFiles = new ArrayList<>();
                for (int i = 0; i < userMarkedItems.size(); i++)
                {
                    D.w ("userMarkedItems.get(" + i + ")=" + userMarkedItems.get(i).path);
                    selFiles.add(userMarkedItems.get(i));
                }
                final FilesProcessorRunnable processFilesRunnable = new FilesProcessorRunnable(selFiles, destination, userAction)
                {
                    @Override
                    public void onProgress (GFile f, String status)
                    {
                        // File-level progress resets the byte count to 0 for the new file. Byte
                        // counts arrive later through the holder's updateProgress.
                        updateProgressDialogAction(gfProgress, 0L, f, status);
                    }

                    @Override
                    public void onEndProgress ()
                    {
                        // Callbacks arriving after the fragment lost its activity are ignored.
                        if (activity == null)
                            return;
                        AH.runOnUI (new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                D.w ("#MSG_onEndProgress#");
                                onCancelProcessAction.run ();
                            }
                        });

                    }

                    @Override
                    public void onError (final Throwable e)
                    {
                        if (activity == null)
                            return;
                        AH.runOnUI (new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                // Errors arriving after the holder was canceled are not shown to
                                // the user.
                                if (!gfProgress.connHolder.isCanceled())
                                {
                                    D.w ("#MSG_onError#: " + e.getMessage());
                                    D.printCallers();
                                    AH.msg(activity, e.getMessage());
                                }
                            }
                        });
                    }
                };
                GConnectionHolder ch = new GConnectionHolder(this)
                {
                    @Override
                    public void updateProgress(String op, String status, long total, String details)
                    {
                        if (status == "FAILED")
                            processFilesRunnable.onError(new Error((details.equals("Operation canceled by user") ? "" : "Operation failed. ") + details));

                        updateProgressDialogAction (gfProgress, total, null, null);
                    }
                };
                processFilesRunnable.setConnectionHolder (ch);
                gfProgress.connHolder = ch;
                final Thread workthread = new Thread (processFilesRunnable);
                userActionDialogProgress.init(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        D.w ("#cancel all#");
                        userActionDialogProgress.dismissIfNoProcesses();
                        if (workthread != null)
                        {
                            D.w ("interrupting");
                            // Cancel-all stops every process listed in the dialog, not just the
                            // one started by this call.
                            for (GFile f : userActionDialogProgress.items)
                                f.connHolder.cancel();
                        }
                        onCancelProcessAction.run();
                    }
                },
                    new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            userActionDialogProgress.dismissIfNoProcesses();
                            // Hiding the dialog also deselects the progress tab, so the current
                            // folder tab shows as selected again.
                            tabProgressItem.selected = false;
                            tabsUpdateCurrentTab ((AnyDocument) curTab);
                        }
                    },
                    new Runnable1<ProgressGFile>()
                    {
                        @Override
                        public void run (ProgressGFile f)
                        {
                            D.w ("");
                            BasicConnection bc = f.connHolder.getBasicCon();
                            // Each process must own its holder and connection. Pausing or resuming
                            // them must never act on the default holder shared by the fragment.
                            if (f.connHolder == defaultConHolder)
                            {
                                D.printCallers();
                                throw new Error("invalid state: f.connHolder==defaultConHolder");
                            }
                            if (bc != null && bc == defaultConHolder.getBasicCon())
                            {
                                D.printCallers();
                                throw new Error("invalid state: f.connHolder.getBasicCon()==defaultConHolder.getBasicCon()==" + bc);
                            }

                            if (!f.connHolder.isPaused())
                            {
                                f.connHolder.pause();
                            }
                            else
                                f.connHolder.resume();
                            userActionDialogProgress.notifyDataSetChanged();
                        }
                    },
                    new Runnable1<ProgressGFile>()
                    {
                        @Override
                        public void run (ProgressGFile p)
                        {
                            D.w ("");
                            p.connHolder.cancel();
                        }
                    }
                );
                userActionDialogProgress.notifyDataSetChanged();
                userActionDialogProgress.show();
                // The worker starts only after the dialog has its callbacks and is visible, so
                // early progress or end events find it ready.
                workthread.start ();
            }
            else
            {
                String verb = userAction == AnyFragment.UserAction.DUPLICATE ? "duplicate" : "process";
                // MOVE reads "move", DUPLICATE reads "duplicate", and any other action reads
                // "process".
                msg("You can not " + (userAction == AnyFragment.UserAction.MOVE ? "move" : verb) + " files here");
            }
            // Marked items are cleared after a move or delete, but kept after duplicating so the
            // same files can be duplicated again.
            if (userAction != AnyFragment.UserAction.DUPLICATE)
                // keep selected files after duplicating
                userMarkedItems.clear();
        }
    }
    void updateProgressDialogAction (ProgressGFile f, long progress, GFile srcFile, String name)
    {
        if (activity == null)
            return;
        if (srcFile != null)
        {
            f.name = name;
            f.total = srcFile.fileSize;
            f.icon = srcFile.icon;
            f.iconAttrId = srcFile.iconAttrId;
            f.resetETA();
        }
        long time = System.currentTimeMillis();
        // Throttles to at most one refresh per 500 ms. For example, with the last refresh at 1000
        // ms, a call at 1300 is dropped and one at 1501 refreshes. A dropped call loses its
        // progress value, but the file fields set above are always applied.
        if (time - lastProgressDialogUpdateTimeMs > 500)
        {
            lastProgressDialogUpdateTimeMs = time;
            f.progress = progress;
            f.calcEstimatedTime(ct);
            // Ratio of bytes done to the current file's total drives the tab icon. The dialog and
            // tab adapters are then refreshed on the UI thread, because this method is reached
            // from worker-thread callbacks.
            drawIcon(tabProgressItem, (float)f.progress / f.total);
            AH.runOnUI(new Runnable()
            {
                @Override
                public void run()
                {
                    if (userActionDialogProgress != null)
                    {
                        userActionDialogProgress.notifyDataSetChanged();
                    }
                    allTabsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    void drawIcon (GFile item, float progress)
    {
        if (activity == null)
            return;

        Bitmap src = BitmapFactory.decodeResource(((AnyActivity) activity).getResources(), R.drawable.progress_48dp);
        if (src != null)
        {
            // Canvas needs a mutable bitmap, so a mutable copy is drawn on and the decoded source
            // is recycled.
            Bitmap bmp = src.copy(src.getConfig(), true);
            src.recycle();
            Canvas canvas = new Canvas(bmp);
            float rad = px(1);
            float x = px(0);
            float y = px(7);
            // Only the right edge scales with progress, since x is 0. For example, a 96 px wide
            // bitmap at 0.25 gets a bar ending at 24 px. The bar is inset 7 dp from the top and
            // bottom.
            RectF rectf = new RectF(x, y, (bmp.getWidth() - x) * progress, bmp.getHeight() - px(7));
            // Vertical gradient: the start colour sits at y equal to the bitmap width and the end
            // colour at the top. CLAMP extends the edge colours beyond that range.
            Shader shader = new LinearGradient(0, bmp.getWidth(), 0, 0, tabProgressItemStartColor, tabProgressItemEndColor, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            canvas.drawRoundRect(rectf, rad, rad, paint);
            Paint mTextPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(px(14));
            // The int cast truncates, so 0.999 shows as "99%".
            String str = (int)(progress * 100) + "%";
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(str, 0, str.length(), bounds);
            int sx = (bmp.getWidth() - bounds.width()) / 2;
            // Text is centred horizontally. sy is the baseline, placed so the text bounds are
            // roughly centred vertically.
            int sy = (bmp.getHeight() + bounds.height()) / 2;
            canvas.drawText(str, sx, sy, mTextPaint);
            item.icon = new BitmapDrawable(((AnyActivity) activity).getResources(), bmp);
        }
    }

    public void updateDrivesAndSidebarItems()
    {
        updateDrives();
        // The sidebar is built only while it is still empty, and always on the UI thread.
        if (sidebarLibraryItems.size() == 0)
        {
            AH.runOnUI(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSidebar(true);
                }
            });
        }
    }
    public void updateDrives ()
    {
        D.i("");
        mDrives = new ArrayList<>();
        systemDrives = new ArrayList<>();
        disks = new ArrayList<>();
        mAllDrives = new ArrayList<>();
        // Running totals start from zero on each call. The system drive reads them after the
        // volume scan.
        biggest_total = 0;
        systemUsed = 0;
        systemTotal = 0;
        List<VolumeInfo> volumes = new ArrayList<>();
        // From API 30, volumes come from StorageManager, plus two fixed system paths. Older
        // releases probe a fixed list of partitions, helper-reported volumes, StorageOptions
        // paths, every entry under /mnt and a USB path.
        if (Build.VERSION.SDK_INT >= 30)//android 11
        {
            StorageManager storageManager = (StorageManager) ((AnyActivity) activity).getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume storageVolume : storageManager.getStorageVolumes ())
            {
                D.w("#storageVolume=" + storageVolume);
                String label = storageVolume.getDescription(activity);
                String path = storageVolume.getDirectory().getAbsolutePath();
                Boolean defaultVolume = storageVolume.isPrimary();
                String state = storageVolume.getState();
                VolumeInfo v = new VolumeInfo(label, path, defaultVolume, state, true);
                volumes.add(v);
            }
            VolumeInfo v = new VolumeInfo("/system", false);
            volumes.add(v);
            v = new VolumeInfo("/mnt/runtime", false);
            volumes.add(v);
        }
        else
        {
            VolumeInfo boot = new VolumeInfo ("/boot", false);
            volumes.add (boot);
            VolumeInfo system = new VolumeInfo ("/system", false);
            volumes.add (system);
            VolumeInfo recovery = new VolumeInfo ("/recovery", false);
            volumes.add (recovery);
            VolumeInfo cache = new VolumeInfo ("/cache", false);
            volumes.add (cache);
            VolumeInfo misc = new VolumeInfo ("/misc", false);
            volumes.add (misc);
            VolumeInfo data = new VolumeInfo ("/data", true);
            volumes.add (data);

            try
            {
                // Failure to read helper-reported volumes is logged and the remaining probes still
                // run.
                ArrayList<VolumeInfo> systemDefaults = AH.getVolumesInfo(activity);
                if (systemDefaults != null)
                    volumes.addAll(systemDefaults);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            StorageOptions.determineStorageOptions();
            for (int i = 0; i < StorageOptions.paths.length; i++)
            {
                String path = StorageOptions.paths [i];
                boolean externalState = true;
                volumes.add (new VolumeInfo (path, externalState));
            }
            File[] files = new File("/mnt").listFiles ();
            // listFiles returns null when /mnt cannot be listed; in that case no /mnt entries are
            // added.
            if (files != null)
                for (File f : files)
                    volumes.add (new VolumeInfo (f.getAbsolutePath (), true));
            volumes.add (new VolumeInfo ("/sdcard/usbStorage", true));

        }


        for (int i = 0; i < volumes.size (); i++)
            getDrive(volumes.get(i));

        getDrivesFromPath ("/storage", 0);

        for (GFile i : mAllDrives)
            addDrive(i);

        driveSystem = new GFile(
                "/", false, Build.VERSION.SDK_INT >= 30 ? t(R.string.t_Internal_system_storages) : t(R.string.t_System_Disks), true, defaultConHolder, true, R.attr.systemIcon);
        driveSystem.progress = systemUsed;
        driveSystem.total = systemTotal;
        mDrives.add(driveSystem);

        // With sett_realhdd_on, every drive's bar is scaled against the largest drive. Otherwise
        // each drive is scaled against its own total.
        for (int i = 0; i < mDrives.size(); i++)
            mDrives.get(i).biggest_total = sett_realhdd_on ? biggest_total : mDrives.get(i).total;

        // Real disks
        GFile allDisks = new GFile("/", true, defaultConHolder);
        disks.add (allDisks);


        // The primary volume and the system drive are summed into the single "all disks" entry,
        // while each other drive gets its own disk. For example, a 64 GB primary plus a 4 GB
        // system drive gives an all-disks total of 68 GB.
        for (GFile drive : mDrives)
        {
            if (drive.isPrimaryVolume || drive == driveSystem)
            {
                // add this drive to biggest 'all disk' drive
                allDisks.progress += drive.progress;
                allDisks.total += drive.total;
                drive.disk = allDisks;
            }
            else
            {
                drive.disk = new GFile(drive.path, true, defaultConHolder);
                drive.disk.progress = drive.progress;
                drive.disk.total = drive.total;
                disks.add (drive.disk);
            }
        }
    }
}
