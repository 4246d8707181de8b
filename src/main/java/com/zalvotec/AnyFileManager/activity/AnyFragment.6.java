package com.zalvotec.AnyFileManager.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.FileDetailsDialog;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.ZipArchiver;
import com.zalvotec.AnyFileManager.helper.ZipExtractor;
import com.zalvotec.AnyFileManager.utils.ErrorDescriptor;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
        implements SeekBar.OnSeekBarChangeListener {

    public DB db = null;
    // ^ SQLDB instance

    public ConnectionHolder defaultConHolder;
    public List<ConnectionData> mConnections = null;

    // ^ saved connections, loaded on first use
    public List<GFile> sidebarLibraryItems = new ArrayList<GFile>();

    public GFile dirComputer;

    public GFile dirPictures;
    public GFile dirMusic;
    public GFile dirVideos;
    public GFile dirDownloads;
    public GFile dirDocuments;

    public List<GFile> gridSelectedItems = new ArrayList<GFile>();

    public boolean gridActionModeActive = false;

    /**
     * Volatile because progress state is read and written across threads, for example by the error
     * handler.
     */
    public volatile boolean isInProgress = false;
    public volatile boolean isProgressCanceled = false;

    // # settings
    public int settWhatsNewOn;
    public boolean settShowHidden;
    public boolean sett_realhdd_on;
    public boolean sett_show_free_space;
    public boolean use_builtin_player;
    protected SidebarAdapter sidebarAdapter = null;

    protected List<GFile> sidebarItems = new ArrayList<GFile>();

    // --- Public Methods ---------------------------------------------------------------------

    protected MenuItem listenGridOpenWith(MenuItem miOpenWith) {
        return listenGridMenuItem(miOpenWith, "Open With", new Action() {
            @Override public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                curTab.openFile(f, true, null, false);
            }
        });
    }

    protected MenuItem listenGridSetDefaultApp(MenuItem miSetDefaultApp) {
        return listenGridMenuItem(miSetDefaultApp, "Set Default App", new Action() {
            @Override public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                curTab.openFile(f, false, null, true);
            }
        });
    }

    protected MenuItem listenGridArchive(MenuItem miArchive) {

        return listenGridMenuItem(miArchive, "Archive", new Action() {
            @Override public void call() {
                // The activity is captured and checked before the action mode closes. Nothing runs
                // if the activity is gone or finishing.
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;

                final GFile f = gridSelectedItems.get(0);
                closeActionMode();
                // The first selected item alone decides whether this is the local path or the
                // network path.
                if (f.file != null) {
                    List<File> srcFiles = new ArrayList<File>();
                    for (GFile gf : gridSelectedItems)
                        srcFiles.add(gf.file);
                    D.w("srcFiles.size()=" + srcFiles.size());
                    new ZipArchiver().zipFiles(srcFiles, activity, curTab);
                } else {
                    msg("Archiving network archives not yet available");
                }
            }
        });
    }

    protected MenuItem listenGridExtract(MenuItem miExtractHere) {

        return listenGridMenuItem(miExtractHere, "Extract", new Action() {
            @Override public void call() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;
                final GFile f = gridSelectedItems.get(0);
                closeActionMode();
                if (f.file != null) {
                    new ZipExtractor().unzipFile(f.file, activity, curTab);
                } else {
                    msg("Unzip for network archives not yet available");
                }
            }
        });
    }

    protected MenuItem listenGridCopyLink(MenuItem miCopyLink) {
        return listenGridMenuItem(miCopyLink, "Copy Link", new Action() {
            @SuppressWarnings("deprecation")
            @Override public void call() {
                final GFile f = gridSelectedItems.get(0);
                // Uses the old text ClipboardManager and copies the path only, not file content.
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(f.path);
                closeActionMode();
                msg("File path address copied to clipboard");
            }
        });
    }

    protected MenuItem listenGridSetFolderIcon(MenuItem miSetIcon) {
        return listenGridMenuItem(miSetIcon, "Set Folder Icon", new Action() {
            @Override public void call() {
                final GFile f = gridSelectedItems.get(0);
                showBrowseResourcePopup(f);
                closeActionMode();
            }
        });
    }

    protected MenuItem listenGridOpenLocation(MenuItem miOpenLocation) {

        return listenGridMenuItem(miOpenLocation, "Properties", new Action() {
            @Override public void call() {
                D.w("");
                final GFile f = gridSelectedItems.get(0);
                final GFile p;
                // URL-like or absolute parent paths are opened as the real parent. Any other path
                // opens dirComputer instead.
                if (f.parentPath.indexOf("://") > -1 || f.parentPath.startsWith("/"))
                    p = f.getParentFile();
                else
                    p = dirComputer;
                D.w("selected.parentPath=" + f.parentPath);
                D.w("parent.path=" + p.path);
                addNewDocAndTab(p.name,
                        p.path,
                        true, false, true,
                        curTab.viewType, new Runnable2<AnyDocument, Throwable>() {
                            // The file is selected in the new tab only when opening succeeded,
                            // that is when exc is null.
                            @Override public void run(AnyDocument newDoc, Throwable exc) {
                                D.w("e=" + exc);
                                if (exc == null) {
                                    newDoc.scrollToAndSelect(f.path);
                                }
                            }
                        });
                closeActionMode();
            }
        });
    }

    protected MenuItem listenGridProperties(MenuItem miProperties) {

        return listenGridMenuItem(miProperties, "Properties", new Action() {
            @Override public void call() {
                GFile f = gridSelectedItems.get(0);
                FileDetailsDialog.show(ct, f);
                closeActionMode();
            }
        });
    }

    protected MenuItem listenMainMenuItem(final MenuItem mi, final String title, final Action action) {
        // 0.01f samples about 1% of the events.
        return listenMenuItem(mi, "main menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenGridMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "file menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenSidebarMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "sidebar menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenTabsMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "tab menu", title, action, 0.01f);
    } // 1%

    protected MenuItem listenMenuItem(final MenuItem mi,
                                      final String eventAction,
                                      final String eventLabel,
                                      final Action action,
                                      final float eventSamplingFrequency) {
        // The analytics event goes out before the action, and only when eventAction is non-null.
        // Anything thrown by either one is reported through handleProcessError. Returning true
        // marks the click as consumed either way.
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (eventAction != null)
                        A.sendBehaviorEvent(eventAction, eventLabel, false, eventSamplingFrequency);
                    action.call();
                } catch(Throwable exc) {
                    handleProcessError(exc);
                }
                return true;
            }
        });
        return mi;
    }

    /**
     * Counts only documents whose window is currently visible.
     */
    int getMultiWindowsOpened() {
        int n = 0;
        for (AnyDocument doc : tabs)
            if (doc.isWndVisible())
                n++;
        return n;
    }

    // === Helpers =========================================================================================================================

    protected Drawable getResourceDrawable(int drawableId) {
        // Ids of 0 or below return null without a lookup. A failed lookup is reported and also
        // returns null.
        if (drawableId > 0) {
            try {
                return this.getResources().getDrawable(drawableId);
            } catch (Throwable exc) {
                handleProcessError(exc);
                return null;
            }
        } else {
            return null;
        }
    }

    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView children are left alone because AdapterView does not support removeAllViews.
        // Other groups are cleared depth-first after their children are unbound.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // --- Text formatting --------------------------------------------------------------------

    protected String t(String txt) {
        // An unknown name resolves to id 0, which the int overload rejects with an Error.
        int id = getResources().getIdentifier(txt, "string", getActivity().getPackageName());
        return t(id);
    }

    public String t(int r, String... vars) {
        // Throws Error rather than Exception, so catch blocks for Exception do not swallow it.
        if (r == 0)
            throw new Error("invalid resourceId=" + r);

        return replace(getResources().getString(r), vars);
    }

    // replaces $1, $2, ... with the given values
    protected String replace(String t, String... vars) {
        if (vars.length > 0) {
            for (int i = 0; i < vars.length; i++) {
                t = t.replace("$" + (i + 1),
                        vars[i]);
            }
        }
        return t;
    }

    public int pxFromDp(float df) {
        return ((AnyActivity) activity).pxFromDp(df);
    }

    // --- Progress Bar Management ------------------------------------------------------------------/

    protected ProgressBar statusProgress;
    protected TextView statusText;
    protected View statusView;

    PersistentAlphaAnimation statusProgressFader;
    PersistentAlphaAnimation statusTextFader;


    class StatusStep {
        public StatusStep(String label, int maxProgress) {
            this.label = label;
            this.maxProgress = maxProgress;
        }

        public String label;
        public int maxProgress;
        public int progress;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
        }
    }

    List<StatusStep> statusSteps = new ArrayList<StatusStep>();

    /**
     * Each call pushes a new step. The bar's maximum always follows the newest step. Starting a
     * step also clears any earlier cancel request.
     */
    public void onStartProgress(String msg, int maxProgress) {
        statusSteps.add(new StatusStep(msg, maxProgress));

        isInProgress = true;
        isProgressCanceled = false;

        _updateStatusText();

        statusProgress.setMax(maxProgress);

        statusView.bringToFront();
        statusView.setVisibility(View.VISIBLE);

        // A duration of 0 shows the bar at once, even if a fade-out is still running.
        if (statusProgressFader != null)
            statusProgressFader.fadeTo(1f, 0);
        if (statusTextFader != null)
            statusTextFader.fadeTo(1f, 0);
    }

    /**
     * The progress is recorded only on the newest step. Earlier steps keep their last value.
     */
    public void onProgress(String msg, int progress) {
        statusProgress.setProgress(progress);

        if (statusSteps.size() > 0)
            statusSteps.get(statusSteps.size()-1).progress = progress;

        _updateStatusText();
    }

    /**
     * Builds one line per step, oldest first. Progress appears only once it is above 0, for
     * example "copying (…)". Lowercasing uses the English locale, so results do not depend on the
     * device language.
     */
    void _updateStatusText() {
        StringBuffer sb = new StringBuffer();
        for(StatusStep step : statusSteps) {
            if(sb.length() > 0)
                sb.append("\n");
            sb.append(step.label.toLowerCase(Locale.ENGLISH));
            if(step.progress > 0) {
                sb.append(" (");
                sb.append(Str.progress(step.progress, step.maxProgress));
                sb.append(")");
            }
        }
        statusText.setText(sb.toString());
    }

    public void onEndProgress() {
        onEndProgress(null);
    }
    /**
     * End the progress step with the given label and the steps started after it (or null - to end all steps)
     */
    public void onEndProgress(String msg) {
        // Ends the newest step whose label equals msg, together with every step started after it.
        // With steps A, B, C, ending "B" leaves only A and the bar stays visible. Ending "A"
        // empties the list and fades the bar out. A label that matches no step changes nothing,
        // and the bar stays while any step remains.
        if(msg != null) {
            for(int i = statusSteps.size()-1; i >= 0; i--) {
                StatusStep step = statusSteps.get(i);
                if(step.label.equals(msg)) {
                    // The kept steps are copied into a new list because subList is only a view
                    // backed by the old list.
                    statusSteps = new ArrayList<StatusStep>(statusSteps.subList(0, i)); // remove C but leave A B
                    break;
                }
            }
            if(statusSteps.size() > 0) { // still has phases
                // keep the loading bar shown
                return;
            }
        } else {
            statusSteps.clear();
        }

        // Only reached once no steps remain, so the flags and the fade-out apply to the whole
        // stack.
        isInProgress = false;
        isProgressCanceled = false;

        if (statusProgressFader != null)
            statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
        if (statusTextFader != null)
            statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
    }

    /**
     * This only raises the flag. Running work has to poll isProgressCanceled to stop.
     */
    protected void cancelCurrentProgress() {
        isProgressCanceled = true;
    }

    // === Settings ==========================================================================================================================

    public void _loadSettings() {
        _loadSettings(true, null);
    }

    public void _loadSettings(boolean initial, Integer whatsnewOn) {
        try {
            final SharedPreferences se = getSettings();

            settWhatsNewOn = se.getInt("whatsnew_on", 0);
            settShowHidden = se.getBoolean("show_hidden", false);
            // The default for tasks_on is written only when the key is absent, so a value the user
            // set is never overwritten.
            if (!se.contains("tasks_on"))
                AH.saveSetting(activity, "tasks_on", getDefaultSettingTasksOn());

            sett_realhdd_on = se.getBoolean("realhdd_on", false);
            sett_show_free_space = se.getBoolean("show_free_space", false);

            use_builtin_player = se.getBoolean("use_builtin_player", true);

            // apply settings to docs
            for (AnyDocument d : tabs)
                d.onSettingsUpdated();

        } catch(Throwable exc) {
            handleProcessError(exc);
        }
    }

    protected void saveSetting(String name, boolean value) {
        final SharedPreferences.Editor se = getSettings().edit();
        se.putBoolean(name, value);
        // commit writes synchronously on the calling thread.
        se.commit();
    }


    public SharedPreferences getSettings() {
        return ((AnyActivity) activity).getSettings();
    }

    // === Error handling ====================================================================================================================

    @Override
    public void handleProcessError(Throwable exc) {
        handleProcessError(exc, null);
    }

    protected void handleProcessError(Throwable exc, String info) {
        if (D.DEBUG)
            exc.printStackTrace();

        final String ex = getExceptionInfo(exc, info, true);

        A.updateScreenSuffix("error", " " + ex + " @"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
        A.sendException(new Exception(ex), /*fatal*/false);

        if (!exiting) {
            exc.printStackTrace();

            final String m = exc.getMessage();
            // Falls back to the class name when the message is null, empty or the literal text
            // "null".
            msg("Error: " + ((m == null || m.length() == 0 || m.equals("null")) ? exc.getClass().getSimpleName() : m));

            // onEndProgress touches views, so it runs only on the main thread. Other threads get
            // just the flag reset below.
            if (isInProgress && Looper.myLooper() == Looper.getMainLooper())
                onEndProgress();
        }

        // Cleared even while exiting or off the main thread, so later work does not see a stale
        // progress state.
        isInProgress = false;

    }

    public String getExceptionInfo(Throwable exc, String info2, boolean short_msg2) {
        final StringBuilder sb = new StringBuilder();

        // Each section has its own try. A failure appends a short "##" marker and the rest still
        // runs. The outer catch returns whatever text was built.
        try {

            //* -- main info
            sb.append("[BEFrag]");
            sb.append(" tool=");

            sb.append('-');

            if (info2 != null)
                sb.append(", extra=" + info2);


            //* add nr of docs
            try {
                sb.append(", docs=(" + tabs.size() + ")");
            } catch(Throwable e) {
                ErrorDescriptor.appendShortError(sb, "##docs:", e);
            }

            try {
                //* mem info
                if (exc instanceof OutOfMemoryError) {
                    final ActivityManager a = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                    sb.append(", mem=" + Str.octetUnits(Runtime.getRuntime().totalMemory(), 4) + "+"
                            + Str.octetUnits(Runtime.getRuntime().freeMemory(), 4) + "/"
                            + Str.octetUnits(Runtime.getRuntime().maxMemory(), 4) + ","
                            + a.getMemoryClass());
                }
            } catch(Throwable e) {
                ErrorDescriptor.appendShortError(sb, "##oom:", e);
            }

            try {
                // The test runs on the text built so far, so it matches only when the extra info
                // carries one of these messages.
                if (sb.toString().contains("Data recycling could not be completed")
                        || sb.toString().contains("Insufficient free space left on device")) {
                    final StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
                    // Casting to long before multiplying prevents int overflow. For example,
                    // 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, which is beyond the
                    // int range.
                    final long av = (long) stat.getAvailableBlocks() * stat.getBlockSize(), tot = (long) stat
                            .getBlockCount() * stat.getBlockSize();

                    sb.append(", space=" + Str.octetUnits(av, 4) + "/" + Str.octetUnits(tot, 4));
                }
            } catch(Throwable e) {
                ErrorDescriptor.appendShortError(sb, "##datarec:", e);
            }

            try {
                // result is not used
                sb.toString().startsWith("java.lang.NullPointerException at tool.select.TextTool.draw()");
            } catch(Throwable e) {
                ErrorDescriptor.appendShortError(sb, "##nullpe:", e);
            }

            return D.getExceptionInfo(exc, sb.toString());
        } catch(Throwable e) {
            ErrorDescriptor.appendShortError(sb, "##", e);
            return sb.toString();
        }
    }

    // === Sidebar ======================================================================================

    protected void updateSidebar() {
        updateSidebar(true);
        // The drawer height is adjusted only after the item list and adapter have been refreshed.
        _adjustDrawerListHeight();
    }

    // rebuilds the sidebar items from the library items, reloading those first when asked
    protected void updateSidebar(boolean clearList) {
        // Rebuilt from sidebarLibraryItems on every call. When clearList is false, the library
        // items already held are reused without a query.
        sidebarItems.clear();

        if (clearList)
            updateSidebarLibraryItems();

        for (int i = 0; i < sidebarLibraryItems.size(); i++)
            sidebarItems.add(sidebarLibraryItems.get(i));

        if (sidebarAdapter != null) {
            sidebarAdapter.notifyDataSetChanged();
        }

    }

    public int px(double dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5, which becomes 5.
        return (int) (dp * ((AnyActivity) activity).getBaseContext().getResources().getDisplayMetrics().density + 0.5);
    }

    public void updateSidebarLibraryItems() {

        // * construct
        sidebarLibraryItems.clear();

        updateLibraryItems(sidebarLibraryItems, defaultConHolder, 0, true, null, 0);
    }

    public void updateLibraryItems(final List<GFile> list, final ConnectionHolder defaultConHolder, final int parentId, final boolean recursive,
                                   final String addSqlCondition, final int viewType) {
        try {
            // Rows come ordered by type, then order_id, then id. Each row is followed directly by
            // its own children, so the list is depth-first.
            Cursor c = db.query("SELECT * FROM libraries WHERE parent_id=" + parentId + " " + (
                    addSqlCondition != null ? " and (" + addSqlCondition + ") " : "") + "ORDER BY type, order_id asc, id asc", false);
            // moveToFirst followed by the count check means an empty result adds nothing and still
            // closes the cursor.
            c.moveToFirst();

            if (c.getCount() > 0) {
                do {
                    GFile fi = GFileFactory.newGItem(this, c, defaultConHolder, viewType);
                    list.add(fi);
                    final int id = c.getInt(DB.ColLibraries.index_id);
                    final String name = c.getString(DB.ColLibraries.index_name);
                    final int type = c.getInt(DB.ColLibraries.index_type);
                    // System library names fill the dirPictures to dirDocuments shortcuts. If
                    // several rows share a name, the last one read wins.
                    if (type == DB.TYPE.SYSTEM_LIBRARY) {
                        if (name.equals(DB.LIBRARY.Pictures))
                            dirPictures = fi;
                        if (name.equals(DB.LIBRARY.Music))
                            dirMusic = fi;
                        if (name.equals(DB.LIBRARY.Videos))
                            dirVideos = fi;
                        if (name.equals(DB.LIBRARY.Downloads))
                            dirDownloads = fi;
                        if (name.equals(DB.LIBRARY.Documents))
                            dirDocuments = fi;
                    }

                    if (recursive) {
                        // Only library rows are descended into. Other row types are leaves.
                        if (type == DB.TYPE.SYSTEM_LIBRARY || type == DB.TYPE.LIBRARY) {
                            updateLibraryItems(list, defaultConHolder, id, true, addSqlCondition, viewType);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();

        } catch(Throwable exc) {
            exc.printStackTrace();
            msg("ERROR: unable to load saved favorites. If this problem persists, please reinstall this app.");
        }
    }

    // --- Connections --------------------------------------------------
    public void reloadConnections() {
        // An existing list is cleared in place, so code holding a reference to mConnections sees
        // the new contents.
        if (mConnections == null)
            mConnections = new ArrayList<ConnectionData>();
        else
            mConnections.clear();

        try {
            Cursor c = db.query("SELECT id, name, domain, conType, prefix, host, user, pass, remoteFolder FROM connections ORDER BY name", false);

            c.moveToFirst();
            if (c.getCount() > 0) {
                do {
                    ConnectionData cd = new ConnectionData();
                    // Columns are read by position and must match the SELECT order: id, name,
                    // domain, conType, prefix, host, user, pass, remoteFolder.
                    cd.id = c.getString(0);
                    cd.name = c.getString(1);
                    cd.domain = c.getString(2);
                    cd.conType = c.getString(3);
                    cd.prefix = c.getString(4);
                    cd.host = c.getString(5);
                    cd.user = c.getString(6);
                    cd.pass = c.getString(7);
                    cd.remoteFolder = c.getString(8);
                    mConnections.add(cd);

                } while (c.moveToNext());
            }
        } catch(Throwable exc) {
            msg("ERROR: unable to load saved connections. If this problem persists, please reinstall this app.");
        }
    }


    public ConnectionData getConnectionData(String conType, String host) {
        // Loaded lazily on first lookup. Returns the first match in name order, or null when none
        // matches.
        if (mConnections == null)
            reloadConnections();

        for (int i = 0; i < mConnections.size(); i++) {
            ConnectionData cd = mConnections.get(i);
            if (cd.conType.equals(conType) && cd.host.equals(host))
                return cd;
        }

        return null;
    }

    public ConnectionData getConnection(String sconid) {
        D.i("getConnection(" + sconid + ")");
        // Same lazy load as getConnectionData. Matches on id only and returns null when nothing
        // matches.
        if (mConnections == null)
            reloadConnections();
        for (int i = 0; i < mConnections.size(); i++) {
            final ConnectionData gc = mConnections.get(i);
            D.i("gc.id=" + gc.id);
            if (gc.id.equals(sconid))
                return gc;
        }
        return null;
    }

    public void setMultiSelectGrid(boolean on) {
        // The flag is set before the action mode starts or closes, so code reacting to the mode
        // change sees the new state.
        if (on) {
            gridActionModeActive = true;
            startGridActionMode();
        } else {
            gridActionModeActive = false;
            closeActionMode(false);
        }
    }

}
