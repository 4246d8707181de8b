/*
 * Hosts the file manager's main screen: several folder windows (AnyDocument tabs) with a tab
 * strip, a library sidebar read from the libraries table, a search field, three contextual action
 * modes and a background copy, move and delete pipeline. onCreateView builds the virtual roots,
 * reads storage volumes in updateDrives and fills the sidebar before anything creates a GFile.
 * onInitFinished then opens the first tab and replays a postponed activity result or the launch
 * intent. tabs and tabsFoldersItems stay index-aligned, and tabsAllItems copies the latter plus a
 * progress entry while a long file operation runs. Copy, Cut and Delete store items in
 * userMarkedItems until processFiles runs them on a worker thread.
 */
package com.zalvotec.AnyFileManager.activity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.Cursor;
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.helpers.Helper;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogConnection;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.dialog.FileDetailsDialog;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.AnyFileManager.document.FilesProcessorRunnable;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.helper.StorageOptions;
import com.zalvotec.AnyFileManager.helper.ZipArchiver;
import com.zalvotec.AnyFileManager.helper.ZipExtractor;
import com.zalvotec.AnyFileManager.server.NanoHTTPD;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.AnyFileManager.utils.ErrorDescriptor;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.jftp.net.BasicConnection;

/**
 * Base fragment that holds the folder tabs (AnyDocument), the options menu, the search bar, the
 * sidebar with its multi-select action mode and the grid, tabs and new-tab action modes. It also
 * handles the back key and exit, and converts Serializable and Parcelable objects to bytes.
 * Menu items are bound to file, connection, process and app actions: grid actions work on
 * gridSelectedItems, and tab actions work on the tab at curAllTabsIndex.
 */
public abstract class AnyFragment
        extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
        implements SeekBar.OnSeekBarChangeListener
{


	/**
	 * One entry of the status-bar progress stack: onStartProgress pushes a step, onProgress writes
	 * into the newest step, and onEndProgress pops steps by label. progress starts at 0, and
	 * _updateStatusText prints only the label until it becomes positive.
	 */
	class StatusStep
	{
		// step state
		public int progress, maxProgress;

		// label of the step
		public String label;

		/**
		 * @param label
		 *            : Label - Describe action on the step
		 * @param maxProgress
		 *            : Indicate the maxProgress of the progress bar
		 */
		public StatusStep(String label, int maxProgress)
		{
			this.label = label;
			this.maxProgress = maxProgress;
		}

		@Override
		public String toString()
		{
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale is, e.g.
			// "{StatusStep Copying 3/10}".
			return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
		}
	}


    /**
     * Operation that will be applied to userMarkedItems; the grid Copy, Cut and Delete actions set
     * it and processFiles hands it to FilesProcessorRunnable. Copy maps to DUPLICATE.
     */
    public enum UserAction
    {
        NONE,
        MOVE,
        DUPLICATE,
        DELETE
    }


    /**
     * Chooses which documents updateDocVisibilityAndBkgr shows: in MULTI_WINDOWS every document
     * whose window flag is set, in FULLSCREEN_WINDOW only curTab.
     */
    public enum TabMode
    {
        MULTI_WINDOWS,
        FULLSCREEN_WINDOW
    }


    /**
     * Item geometry in dp; within this class only ITEM_THUMB_WIDTH is read, by getColumnWidth for
     * the thumb view.
     */
    public final static int ITEM_PADDING = 2;
    public final static int ITEM_THUMB_HEIGHT = 68;
    public final static int ITEM_THUMB_ICON_HEIGHT = 53;
    public final static int ITEM_THUMB_ICON_WIDTH = 95;
    public final static int ITEM_THUMB_WIDTH = 99;
    public final static int SOUND_OPEN_FOLDER = 1;


    /**
     * Start and end colours of the gradient bar that drawIcon paints onto the progress tab icon;
     * both use alpha 0x96 so the base icon stays visible under the bar.
     */
    private static int
            tabProgressItemStartColor = Color.argb(0x96, 0x63, 0x99, 0x6C),
            tabProgressItemEndColor = Color.argb(0x96, 0x4A, 0xE5, 0x35);


    /**
     * The SearchView's input field, set in initSearchView; the search select-all and paste items
     * and toggleSearchBar use it, so they depend on initSearchView having run.
     */
    EditText abs__search_src_text;
    /**
     * Set in onCreateView and passed into every ProcessGFile built by getProcessGFile.
     */
    public ActivityManager actMan;
    /**
     * Created in initViewVars; handleBackPressed, _processIntent, onCreateView and onDestroy all
     * assume it exists.
     */
    public BeMediaPlayer beMediaPlayer;
    protected RelativeLayout body;
    protected Button btnSave;
    /**
     * Loaded from a resource array in onCreateView; getConTypeValueIndex searches it linearly.
     */
    public String[] connTypesValues;
    /**
     * Created first in onCreateView, before the superclass and before any GFile here, and shared
     * by the GFiles this class builds. processFiles gives each operation its own holder, and its
     * pause callback throws if an entry shares this one.
     */
    public ConnectionHolder defaultConHolder;
    /**
     * Virtual and library roots: dirComputer, dirNetwork and dirApplications are built in
     * onCreateView, while dirPictures, dirMusic, dirVideos, dirDownloads and dirDocuments are
     * assigned in updateLibraryItems from system-library rows. getWritableFolder compares against
     * them by identity.
     */
    public GFile dirApplications;
    public GFile dirComputer;
    public GFile dirDocuments;
    public GFile dirDownloads;
    public GFile dirMusic;
    public GFile dirNetwork;
    public GFile dirPictures;
    public GFile dirVideos;
    public LinearLayout footer;
    protected LinearLayout footerBottom;
    public ActionModeListener gridActionModeListener;
    protected LinearLayout llSaveAsBar;
    /**
     * Handler that was installed before onCreate replaced it; the replacement chains to it and
     * onDestroy puts it back.
     */
    Thread.UncaughtExceptionHandler mDefaultHandler;
    public RelativeLayout mainLayout;
    public MenuItem mnuLayerChangeText;
    protected ActionModeListener newTabActionModeListener;
    public RelativeLayout rootLayout;
    protected SearchView searchView;
    // # settings
    public boolean settShowHidden;
    /**
     * Settings fields are filled by _loadSettings from SharedPreferences on every onCreate.
     */
    public int settWhatsNewOn;
    public boolean sett_realhdd_on;
    public boolean sett_show_free_space;
    protected ListView sidebarListView;
    /**
     * The three faders are created in initViewVars and set to null in onDestroy, which is why the
     * progress methods test them for null.
     */
    PersistentAlphaAnimation statusFader;
    protected ProgressBar statusProgress;
    PersistentAlphaAnimation statusProgressFader;
    protected TextView statusText;
    PersistentAlphaAnimation statusTextFader;
    protected View statusView;
    /**
     * Created on demand by the streaming server's getConnectionListener and closed on a background
     * thread in onDestroy.
     */
    GConnectionHolder streamingConLis;
    /**
     * Started on the first getServerPath call; stays null if its construction throws, and
     * onDestroy stops it when present.
     */
    NanoHTTPD streamingNanoHttpd;
    /**
     * Pseudo-tab that tabsUpdate creates once and appends to the strip while a file operation
     * runs; drawIcon replaces its icon with a progress bar.
     */
    protected GFile tabProgressItem;
    /** listener for tabs mode */
    protected ActionModeListener tabsActionModeListener;
    protected ViewGroup tabsHolder;
    protected EditText txtFilename;
    public boolean use_builtin_player;
    /**
     * Created by the first processFiles call and reused afterwards; each operation adds one
     * ProgressGFile row to it.
     */
    public DialogProgress userActionDialogProgress;
    public DB db = null;
    // ^ SQLDB instance
    public List<ConnectionData> mConnections = null;
    // ^ saved connections, loaded on first use
    /**
     * Drives
     */
    public List<GFile> mDrives = null;
    /**
     * Volumes that getDrive classified as non-drives, after addDrive drops duplicates; their usage
     * is summed into systemUsed and systemTotal and shown through driveSystem.
     */
    public List<GFile> systemDrives = null;
    /**
     * Rebuilt by updateDrives; the first entry merges the primary volumes with driveSystem, and
     * each other drive gets its own entry.
     */
    public List<GFile> disks = null;
    /**
     * Every volume getDrive could stat, in probe order and before addDrive removes duplicates.
     */
    public List<GFile> mAllDrives = null;
    /**
     * Synthetic root "/" entry whose progress and total are the sums of systemDrives.
     */
    public GFile driveSystem = null;
    /**
     * View mode for new tabs; initModalData switches both fields to "list" when the activity runs
     * as an open or save dialog.
     */
    public String defaultView = "tile";
    public String startView = "tile";
    /**
     * Flat, depth-first list of library rows from updateLibraryItems; updateSidebar copies it into
     * sidebarItems.
     */
    public List<GFile> sidebarLibraryItems = new ArrayList<>();
    /**
     * Kept index-aligned with tabs: closeDocument removes the entry at the closed document's index.
     */
    // opened folder tabs
    public ArrayList<GFile> tabsFoldersItems = new ArrayList<>();
    // items currently selected in the grid
    public List<GFile> gridSelectedItems = new ArrayList<>();
    /**
     * Set by setMultiSelectGrid and cleared by every closeActionMode call.
     */
    public boolean gridActionModeActive = false;
    /**
     * Pending operation read by processFiles and mark_selection; NONE until the first Copy, Cut or
     * Delete.
     */
    public UserAction userAction = UserAction.NONE;
    /**
     * Last non-path query from search(); getSearchQuery exposes it to the documents.
     */
    public String searchQuery = "";
    public boolean searchBarIsOpened = false;
    /**
     * volatile because progress callbacks may run on worker threads; set by onStartProgress,
     * cleared by onEndProgress and by handleProcessError.
     */
    public volatile boolean isInProgress = false;
    /**
     * Set by cancelCurrentProgress and reset when a progress starts or ends.
     */
    public volatile boolean isProgressCanceled = false;
    /**
     * An activity result that arrived before initialisation; onInitFinished replays it once and
     * clears it.
     */
    protected ActivityResultData postponedActivityResultData = null;
    /**
     * Created in onCreateView; updateSidebar notifies it only once it exists, which lets the first
     * updateSidebar run before it.
     */
    protected SidebarAdapter sidebarAdapter = null;
    /**
     * Items shown in the sidebar list; refilled in place by updateSidebar so the adapter keeps the
     * same list object.
     */
    protected List<GFile> sidebarItems = new ArrayList<>();
    /**
     * Only cleared, by updateTasks.
     */
    protected ArrayList<GFile> tabsAppsItems = new ArrayList<>();
    /**
     * What the tab strip adapter displays: the folder entries, then the progress entry when
     * tabsUpdate adds it.
     */
    protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
    /**
     * Created in initTabAdapter over tabsAllItems; updateActionBar and progress updates refresh
     * it.
     */
    protected TabsAdapter<GFile> allTabsAdapter = null;
    /**
     * Besides the strip's long press, selectPreviousTab sets it to curTabIndex when the last
     * visible window cannot be minimized.
     */
    protected int curAllTabsIndex = -1; // the index from the adapter when the tabs context menu is shown
    /**
     * Items chosen for the pending userAction; filled by mark_selection and read by processFiles.
     */
    protected List<GFile> userMarkedItems = new ArrayList<>();
    /**
     * Set by a back long press so that handleBackPressed skips folder navigation once and resets
     * it.
     */
    protected boolean backKeyLongPressed = false;
    /**
     * Loopback host and port of the streaming server that getServerPath builds URLs for.
     */
    String streamingHost = "127.0.0.1";
    int streamingPort = 7649;
    /**
     * Folder for the first tab, chosen from the intent or the modal request; while non-null,
     * addNewDocAndTab opens it instead of curTab's folder.
     */
    GFile startFolder = null;
    /**
     * Proposed file name for the save dialog; onResume puts it into txtFilename.
     */
    String saveFilename = "";
    /**
     * Usage and size of all system volumes, summed by addDrive and copied into driveSystem.
     */
    long systemUsed = 0L;
    long systemTotal = 0L;
    /**
     * Largest total seen among drives and /data; copied into every drive's biggest_total when
     * sett_realhdd_on is set.
     */
    long biggest_total = 0L;
    /**
     * New windows start in multi-window mode until a handler switches to fullscreen.
     */
    // The current tab layout mode
    TabMode tabMode = TabMode.MULTI_WINDOWS;
    /**
     * True while at least one processFiles operation has an entry in the progress dialog;
     * tabsUpdate and tabsSelect read it to show and handle the progress tab.
     */
    boolean actionInProgress = false;
    /**
     * Start time of the latest operation; tabsUpdate compares the elapsed time against
     * actionStartedDelayedTabMs.
     */
    long actionStartedTime = 0L;
    /**
     * Delay before the progress tab appears: 2000 ms, used both by tabsUpdate and by the helper
     * thread in processFiles that sleeps this long and then refreshes the strip.
     */
    long actionStartedDelayedTabMs = 2000L;
    /**
     * Stack of active status steps, newest last; onEndProgress may replace the list object rather
     * than edit it.
     */
    List<StatusStep> statusSteps = new ArrayList<>();
    /**
     * Time of the last progress redraw, so updateProgressDialogAction redraws at most every 500
     * ms.
     */
    long lastProgressDialogUpdateTimeMs = 0L;


    /**
     * Tab strip click: closes any action mode, then tabsSelect with minimize enabled, so tapping
     * the already selected tab minimizes its window.
     */
    Action1<Integer> onTabSelectFunc = new Action1<Integer>()
    {
        @Override
        public void call(Integer index)
        {
            D.w("index=" + index);
            closeActionMode();
            tabsSelect(index, true);
        }
    };


    /**
     * Tab strip long press: stores the index in curAllTabsIndex and opens the tabs action mode,
     * whose items act on that index.
     */
    Action1<Integer> onTabLongSelectFunc = new Action1<Integer>()
    {
        @Override
        public void call(Integer index)
        {
            D.w("index=" + index);
            // Indices come from the strip, which shows tabsAllItems, so a larger one means the
            // adapter and the list are out of step.
            if (index >= tabsAllItems.size())
                throw new Error("invalid index=" + index + ", while tabsAllItems.size()=" + tabsAllItems.size());
            // Only one action mode can be open; a grid or sidebar mode is finished before the tab
            // mode starts.
            if (actionModeCompat.isActionModeOpened())
                closeActionMode();
            curAllTabsIndex = index;
            if (curAllTabsIndex >= tabsAllItems.size())
                throw new Error("invalid activeTabIndex=" + curAllTabsIndex + ", while tabsAllItems.size()=" + tabsAllItems.size());
            // The title and the item visibility of the tabs mode are computed from
            // curAllTabsIndex, so it must be set before this call.
            startTabsActionMode();
        }
    };


    /**
     * Checks only the last three characters in lower case: "photo.JPG" gives "jpg" and true,
     * "scan.jpeg" gives "peg" and false. Names shorter than three characters return false.
     */
    public static boolean isNativeImageFormat(String filename)
    {
        if (filename.length() < 3)
            return false;
        String ext = filename.substring(filename.length() - 3).toLowerCase(Locale.US);
        if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp"))
            return true;
        return false;
    }


    /**
     * setTextIsSelectable exists only from Honeycomb on, so older devices skip the call.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setTextIsSelectable(EditText et)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            et.setTextIsSelectable(true);
    }


    /**
     * Opens a chooser for image pickers; the result arrives in the activity's onActivityResult
     * under requestCode.
     */
    static void showImageActivityChooser(AnyActivity ctx, int requestCode, int stringRes)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ctx.startActivityForResult(Intent.createChooser(intent, ctx.string(stringRes)), requestCode);
    }


    /**
     * Expects a LayerDrawable background whose layer 1 is a GradientDrawable and recolours that
     * layer; any other background leaves the view unchanged.
     */
    static void _setColorPreviewBackground(View v, int color)
    {
        if (v.getBackground() instanceof LayerDrawable)
        {
            LayerDrawable ld = (LayerDrawable)v.getBackground();
            if (ld.getDrawable(1) instanceof GradientDrawable)
            {
                ((GradientDrawable)ld.getDrawable(1)).setColor(color);
                v.invalidate();
            }
        }
    }



    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
     * values: 10 at density 2.0 gives (int) 20.5 = 20.
     */
    public static int px2dp(Context ctx, double pix)
    {
        double density = ctx.getResources().getDisplayMetrics().density;
        return (int)(pix * density + 0.5);
    }


    /**
     * Resolves the default activity for the HOME intent; returns null when no default launcher
     * resolves.
     */
    public static String getCurrentLauncherPackageName(Context ctx)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((resolveInfo != null) && (resolveInfo.activityInfo != null))
            return resolveInfo.activityInfo.packageName;
        return null;
    }


    /**
     * Looks up inside fragRootLayout, so it returns views only after the layout exists.
     */
    public View findViewById(int id)
    {
        return fragRootLayout.findViewById(id);
    }

    // Fragments have no getPackageManager(), so delegate to the host activity
    PackageManager getPackageManager()
    {
        return activity.getPackageManager();
    }

    //    Fragments have no getWindowManager(), so delegate to the host activity
    WindowManager getWindowManager()
    {
        return activity.getWindowManager();
    }

    //    Fragments have no getAssets(), so delegate to the host activity
    AssetManager getAssets()
    {
        return activity.getAssets();
    }

    //    Fragments have no getSystemService(), so delegate to the host activity
    Object getSystemService(String name)
    {
        return activity.getSystemService(name);
    }


    /**
     * The base class must not create tabs on its own: every document is made by addNewDocAndTab,
     * which also appends to tabsFoldersItems and keeps both lists aligned.
     */
    @Override
    protected AnyDocument getNewTab(TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> f, String absPath)
    {
        throw new Error("Must call addNewDocAndTab() instead");
    }

    /**
     * Adds the document unselected, but addNewDocAndTab then selects the last tab, so the new one
     * still becomes current without switching to fullscreen.
     */
    @Override
    public AnyDocument addNewDocument()
    {
        return addNewDocAndTab(false, true);
    }

    /**
     * Only logs; selection goes through selectDoc.
     */
    @Override
    public void selectDocument(AnyDocument doc)
    {
        D.w("Deprecated.");
    }


    /**
     * Before Ice Cream Sandwich, reads the background of the theme's action bar style and, when it
     * is a bitmap, makes it repeat in both directions on the toolbar.
     */
    protected void _fixActionBarTiledBkg()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.actionBarStyle, tv, true);
            TypedArray a = activity.getTheme().obtainStyledAttributes(tv.resourceId, new int[] { R.attr.background });
            Drawable d = a.getDrawable(0);

            // The TypedArray is recycled right after the drawable is read; the drawable stays
            // valid.
            a.recycle();

            if (d instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable)d;
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                menuToolbar.setBackgroundDrawable(bd);
            }
        }
    }


    /**
     * Opens the sidebar entry in the current tab, clears the grid selection, and marks the entry
     * selected so the adapter highlights it.
     */
    protected void sidebarOpen(final GFile f)
    {
        A.sendBehaviorEvent("sidebar", f.name + ": " + f.path, false, 0.01f);
        curTab.open(f);
        deselectGridItems();
        f.selected = true;
        sidebarAdapter.notifyDataSetChanged();
    }


    /**
     * Renames a library row through a prompt; system libraries and system folders are refused
     * before the prompt opens.
     */
    void renameLibraryItem(final GFile f)
    {
        if (f == null)
            return;

        // Reads the row's type by id to tell user libraries from system ones.
        int libType = db.getInt("SELECT " + DB.ColLibraries.name_type + " FROM libraries WHERE "
                + DB.ColLibraries.name_id + "=" + f.id);
        if (libType == DB.TYPE.SYSTEM_LIBRARY || libType == DB.TYPE.SYSTEM_FOLDER)
        {
            msg(R.string.t_Cannot_rename_system_library);
            return;
        }

        DialogPrompt.show(ct, t(R.string.t_dialog_file_rename_title), f.name, false, new Function1<Boolean, String>()
        {
            @Override
            public Boolean run(String newName)
            {
                // An empty name returns false to DialogPrompt and writes nothing.
                if (newName.length() == 0)
                    return false;
                ContentValues cv = new ContentValues();
                cv.put("name", newName);
                // The path is written back unchanged, so only the shown name changes.
                cv.put("path", f.path);
                db.update("libraries", f.id, cv);
                // Refreshes the sidebar and any tab showing the computer root.
                updateLibraryLists();
                return true;
            }

        });
    }


    /**
     * Deletes library rows in order and stops at the first one that has children or is a system
     * library; earlier rows are already gone. With [A, B with a child, C] only A is deleted. The
     * lists are refreshed in every case.
     */
    void deleteLibraryItems(List<GFile> files)
    {
        for (GFile f : files)
        {
            Cursor cur = db.query("SELECT * FROM libraries WHERE parent_id=" + f.id);
            // Any child row, at any type, blocks the delete.
            if (cur.getCount() > 0)
            {
                msg("Can not delete non-empty library.");
                cur.close();
                break;
            }
            cur.close();
            cur = db.query("SELECT * FROM libraries WHERE id=" + f.id);
            int libType = cur.getInt(DB.ColLibraries.index_type);
            cur.close();
            if (libType == DB.TYPE.SYSTEM_LIBRARY || libType == DB.TYPE.SYSTEM_FOLDER)
            {
                msg("Can not delete system library.");
                break;
            }
            // Removes only this row; its children were checked to be none.
            db.delete("libraries", f.id);
        }
        updateLibraryLists();
    }

    /**
     * Rebuilds the sidebar and refreshes the tabs whose folder equals dirComputer; other tabs keep
     * their listing.
     */
    void updateLibraryLists()
    {
        updateSidebar();
        for (AnyDocument doc : tabs)
            if (doc.getDir().equals(dirComputer))
                doc.refresh();
    }


    /**
     * Sets the secondary-storage flag through isOnSecondaryStorage, which throws an Error until
     * updateDrives has filled mDrives.
     */
    public GFile newGFile(String absPath)
    {
        return new GFile(absPath, isOnSecondaryStorage(absPath), defaultConHolder);
    }


    private void initModalData()
    {
        Intent intent = activity.getIntent();
        if (app.modal == AnyActivity.Modal.DIALOG_SAVE)
        {
            String absPath = intent.getStringExtra("filepath");
            if (absPath != null && !absPath.equals(""))
            {
                // updateDrives must run first because newGFile needs mDrives.
                updateDrives();
                GFile f = newGFile(absPath);
                if (!f.exists())
                {
                    // For a new file the name falls back to the whole path when it has no name
                    // part; "/sdcard/out.txt" gives saveFilename "out.txt" and startFolder
                    // "/sdcard".
                    saveFilename = f.name != null && f.name.length() > 0 ? f.name : absPath;
                    startFolder = f.getParentFile();
                }
                else
                {
                    saveFilename = f.name;
                    startFolder = f.getParentFile();
                }
            }
        }

        if (app.modal != AnyActivity.Modal.NONE)
        {
            defaultView = "list";
            startView = "list";
            if (intent != null)
                if ("image/*".equals(intent.getType()))
                {
                    startView = "thumb";
                    // dirPictures was assigned by the updateSidebar call that onCreateView makes
                    // before initModalData.
                    if (startFolder == null)
                        startFolder = dirPictures;
                }
        }
    }





    /**
     * The strip adapter shows tabsAllItems, so entries for processes or progress appear beside the
     * folder tabs; click and long press go to the two Action1 fields above.
     */
    protected void initTabAdapter()
    {
        D.w("");
        allTabsAdapter = new ActionBarTabsAdapter<>(tabsAllItems, true, true, true, true,
                activity,
                menuToolbar, onTabSelectFunc, onTabLongSelectFunc);
    }



    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container)
    {
        // The superclass inflates the layout first; initViewVars needs its views.
        super.createView(inflater, container);
        initViewVars();
    }


    /**
     * Binds the views from the fragment layout, sets up the save bar and the media player, then
     * the tab strip adapter.
     */
    protected void initViewVars()
    {
        footer = (LinearLayout)findViewById(R.id.footer);
        footerBottom = (LinearLayout)findViewById(R.id.footer_bottom);
        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
        rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        body = (RelativeLayout)findViewById(R.id.body);
        tabsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
        statusView = findViewById(R.id.status_bar);
        statusText = (TextView)findViewById(R.id.status_text);
        statusProgress = (ProgressBar)findViewById(R.id.status_progress);
        statusFader = new PersistentAlphaAnimation(statusView);
        statusProgressFader = new PersistentAlphaAnimation(statusProgress);
        statusTextFader = new PersistentAlphaAnimation(statusText);
        llSaveAsBar = (LinearLayout)findViewById(R.id.llSaveAsBar);
        txtFilename = (EditText) findViewById(R.id.txtFilename);
        btnSave = (Button) findViewById(R.id.btnSave);
        // Save bar handler for the save dialog: builds the target file in the current folder and
        // hands it to the current tab to save.
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                D.w("");
                A.sendBehaviorEvent("Save Bar", "Save");
                // An empty name only shows a message.
                if (txtFilename.getText().length() == 0)
                {
                    msg(t(R.string.t_Please_enter_the_new_file_name));
                    return;
                }
                GFile curFile = curTab.getDir();

                // a library has no real folder; save next to its first item instead
                if (curFile instanceof LibraryGFile)
                {
                    if (curTab.items.size() > 0)
                        curFile = curTab.items.get(0).getParentFile();
                    else
                    {
                        msg(R.string.t_Can_not_save_here);
                        return;
                    }
                }
                // The target is forced to be a file; if the built path ends with the separator it
                // is cut off, so "/sdcard/a.txt/" becomes "/sdcard/a.txt".
                GFile f = curFile.getSubfile(txtFilename.getText().toString());
                f.isDir = false;
                if (f.path.endsWith(GFile.s))
                    f.path = f.path.substring(0, f.path.length() - GFile.s.length());
                // Saving is allowed only when the folder has a local File that exists; remote and
                // virtual folders show a message instead.
                if (curFile.file != null && curFile.file.exists())
                {
                    curTab.openStandardLocalFileNow(f, false, null, false);
                }

                else
                    AH.msg(activity, F.t(ct, R.string.t_You_can_not_save_here));
            }

        });

        // The player binds to the fragment root and toolbar that createView has already prepared.
        beMediaPlayer = new BeMediaPlayer(this);
        beMediaPlayer.initViewVars(activity, fragRootLayout, menuToolbar);

        initTabAdapter();
    }


    /**
     * Recognises video and audio by a case-sensitive match on the stored extention, so "MP3" does
     * not match unless the extention is already lower case.
     */
    public boolean isMediaFile(GFile f)
    {
        return f.extention.equals("mp3") || f.extention.equals("mp4") || f.extention.equals("avi")
                || f.extention.equals("mpg") || f.extention.equals("mpeg") || f.extention.equals("mkv")
                || f.extention.equals("m2ts") || f.extention.equals("wmv") || f.extention.equals("vob")
                || f.extention.equals("3gp") || f.extention.equals("ts");
    }


    /**
     * Items from a remote connection other than http are turned into a local streaming URL from
     * getServerPath; local items (empty conType) and http items are returned as they are.
     */
    public GFile getOpenableGFile(GFile f)
    {
        if (f.conType.length() > 0 && !f.conType.equals("http"))
            return newGFile(getServerPath(f));
        return f;
    }


    public String getServerPath(GFile f)
    {
        return getServerPath(f.conType, f.host, f.rootPath, f.fileSize);
    }


    /**
     * Builds a URL for the local streaming server, starting it on first use. Layout:
     * streamingHost:streamingPort/size/conType/host followed by the encoded path, e.g. size 1234,
     * conType "ftp", host "h", path "/a b.mp3" gives ".../1234/ftp/h/a%20b.mp3".
     */
    public String getServerPath(String conType, String host, String path, long fileSize)
    {
        if (streamingNanoHttpd == null)
        {
            try
            {
                // The server is created once with "/" as its root; its connection holder is made
                // lazily and reused. A failure is reported and the URL is still returned.
                streamingNanoHttpd = new NanoHTTPD(streamingPort, new File("/"))
                {
                    @Override
                    public ConnectionHolder getConnectionListener()
                    {
                        if (streamingConLis == null)
                            streamingConLis = new GConnectionHolder(AnyFragment.this);
                        return streamingConLis;
                    }
                };
            }
            catch(Throwable e)
            {
                D.w("server start error");
                handleProcessError(e);
            }
        }
        // An empty conType means a local file and is sent as "file".
        if (conType.length() == 0)
            conType = "file";
        return "http://" + streamingHost + ":" + streamingPort
                + "/" + fileSize + "/" + conType + "/" + host + Uri.encode(path, "/");
    }


    /**
     * Before Honeycomb there is no drag API, so no listener is set; afterwards a long press starts
     * a drag carrying a fixed plain-text and URI clip.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void registerForDrag(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
                    ClipData dragData = new ClipData(activity.getLocalClassName(),
                            clipDescription, new ClipData.Item("Drag & Drop"));
                    dragData.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
                    return v.startDrag(dragData, new View.DragShadowBuilder(), null, 0);
                }
            });
        }
    }


    /**
     * Leaves exactly one child selected: v, or none when v is not a child.
     */
    protected void deselect_all_views(LinearLayout container, View v)
    {
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View vv = container.getChildAt(i);
            vv.setSelected(vv == v);
        }
    }





    /**
     * Parses a comma-separated list of integers; each bad token is reported through
     * handleProcessError and skipped, so "1,x,3" gives [1, 3].
     */
    protected List<Integer> readLayers(String pos) {
        List<Integer> num = new ArrayList<Integer>();
        for (String layerStr : pos.split(",")) {
            try {
                int layer = Integer.parseInt(layerStr);
                num.add(layer);
            } catch (Throwable e) {
                handleProcessError(e);
            }
        }
        return num;
    }

    /**
     * Makes the current tab visible again and refreshes it when asked.
     */
    protected void showIE(boolean adjustIfLayerSelected) {
        if (curTab != null) {
            D.w("setting visible to Visible");
            curTab.setVisibility(true);
            if (adjustIfLayerSelected) {
                curTab.refresh();
            }
        }
    }

    /**
     * Only tells the strip adapter that tabsAllItems changed.
     */
    @Override
    protected void updateActionBar() {
        allTabsAdapter.notifyDataSetChanged();
    }

    /**
     * Views without layout params yet are left unchanged.
     */
    protected void setViewLayoutParams(View v, int width, int height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Adds and selects a new document in fullscreen mode, since select=true makes selectDoc switch
     * tabMode to FULLSCREEN_WINDOW.
     */
    public AnyDocument addNewDocAndTabMaximized() {
        return addNewDocAndTab("", null, true, false, false);
    }

    /**
     * select chooses fullscreen selection; selectWindow matters only for documents that are not
     * added.
     */
    public AnyDocument addNewDocAndTab(boolean select, boolean selectWindow) {
        return addNewDocAndTab( //title+url
                "", null, true, select, selectWindow);
    }

    protected AnyDocument addNewDocAndTab(String title, String filePath,
            boolean alsoAdd, boolean select, boolean selectWindow) {
        return addNewDocAndTab(title, filePath, alsoAdd, select, selectWindow,
                defaultView, null);
    }

    /**
     * Picks the folder in this order: filePath, then startFolder with startView, then curTab's
     * folder, then dirComputer. It then adds the folder entry and the document and selects the
     * last tab.
     */
    protected AnyDocument addNewDocAndTab(String title, String filePath,
            boolean alsoAdd, boolean select, boolean selectWindow, String view,
            Runnable2<AnyDocument, Throwable> onAdded) {
        GFile f = null;
        if (filePath != null) {
            // The factory builds the GFile from the path, using the database for library paths.
            f = GFileFactory.createFromPath(this, db, filePath, this.defaultConHolder);
        } else if (startFolder != null) {
            f = startFolder;
            // startFolder comes with its own view, which overrides the view argument.
            view = startView;
        } else if (curTab != null) {
            f = curTab.dir;
        } else {
            f = dirComputer;
        }
        // Guards the case where dirComputer or startFolder is not built yet.
        if (f == null) throw new Error("f=" + f + " for filePath=" + filePath);

        // Appended before addNewDocOnly appends to tabs, so both lists get the same index.
        tabsFoldersItems.add(f);

        final AnyDocument newDoc = addNewDocOnly(title, filePath, alsoAdd, f, select, selectWindow, view, onAdded);

        updateActionBar();
        // minimize=false, so selecting the newest tab never hides it.
        tabsSelect(tabs.size() - 1, false);

        // Writes the folder entry at curTabIndex, which the selection above has just moved to the
        // new tab.
        tabsUpdateCurrentTab(newDoc);
        return newDoc;
    }

    /**
     * Creates the document, builds its views in tabsHolder, appends it to tabs and wires its
     * callbacks. A document that is not added starts hidden and shows a window only when
     * selectWindow is set.
     */
    protected AnyDocument addNewDocOnly(String title, String filePath,
            boolean doAdd, final GFile f, boolean select, boolean selectWindow,
            String view, final Runnable2<AnyDocument, Throwable> onAdded) {
        if (f == null) throw new Error("f=" + f);

        final AnyDocument newDoc = new AnyDocument(ct, filePath, this, f,
                view, onAdded);

        // Documents opened in the background start hidden.
        if (!doAdd) {
            D.w("setting visible to Gone");
            newDoc.setVisibility(false);
        }
        // Views are built before the document enters tabs, so visibility passes never meet a
        // document without a view.
        newDoc.rebuildViews(this.tabsHolder);

        tabs.add(newDoc);

        // When a window that is not current gets focus it becomes current, and the search field
        // shows its folder.
        newDoc.onFocusedListener = new Runnable() {
            @Override
            public void run() {
                if (curTabIndex == -1 || newDoc != tabs.get(curTabIndex)) {
                    selectDoc(newDoc, false);
                    updateFolderPath();
                }
            }
        };
        // Every folder change updates the strip entry and the path in the search field.
        newDoc.setOnDirChangeListener(new Action() {
            @Override
            public void call() {
                tabsUpdateCurrentTab(newDoc);
                updateFolderPath();
            }
        });
        // Closes the action mode when the last item is deselected; getSelectedNum reports 0 while
        // no action mode is open.
        newDoc.setOnSelectedListener(new Action() {
            @Override
            public void call() {
                int grSelNum = getSelectedNum(curTab.items);
                if (grSelNum <= 0) {
                    D.w("close am");
                    closeActionMode();
                }
            }
        });
        // Leaving search mode also hides the soft keyboard.
        newDoc.setOnSearchModeChangedListener(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean on) {
                if (!on) hideKeyboard();
            }
        });
        // select=true selects in fullscreen; either way the folder is not refreshed here.
        if (doAdd) {
            if (select)
                selectDoc(newDoc, true, false);
            else
                selectDoc(newDoc, false, false);
        } else {
            if (selectWindow) {
                newDoc.setWindowVisible(true);
                updateDocVisibilityAndBkgr();
            }
        }
        return newDoc;
    }

    /**
     * Counts items with the selected flag, but only while an action mode is open; otherwise it
     * returns 0 whatever the flags are.
     */
    public int getSelectedNum(List<GFile> items) {
        int c = 0;
        if (actionModeCompat.isActionModeOpened()) {
            for (GFile item : items) {
                if (item.selected) c++;
            }
        }
        return c;
    }

    /**
     * The grid mode needs a current tab; without one nothing opens.
     */
    protected void openActionMode() {
        if (curTab != null) {
            startGridActionMode();
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, which becomes null here.
     */
    public View findViewByName(String name) {
        int id = getResources().getIdentifier(name, "id",
                ct.getPackageName());
        if (id == 0)// not found
            return null;
        return this.findViewById(id);
    }

    /**
     * Scale that fits the image inside the box while keeping its aspect: an image 800 high and 400
     * wide in a 400 by 400 box gives min(0.5, 1.0) = 0.5.
     */
    public float fitZoom(int imageHeight, int imageWidth, int fitHeight,
            int fitWidth) {
        return Math.min((float) fitHeight / (float) imageHeight, (float)
                fitWidth / (float) imageWidth);
    }

    /**
     * Drawable lookup by name, e.g. "Sepia" gives "effect_sepia_128"; an unknown name gives the id
     * AH.getResourceId returns for it.
     */
    public int filterR(String filt) {
        return getDrawableId("effect_"
                + filt.toLowerCase(Locale.US) + "_128");
    }

    public int bigFrameR(String sty) {
        return getDrawableId("frame_" + sty.toLowerCase(Locale.US));
    }

    public int stickerR(String sty) {
        return getDrawableId("sticker_" + sty.toLowerCase(Locale.US));
    }

    /**
     * Resolves a drawable by name in the app package; filterR, bigFrameR, stickerR and the theme
     * helpers go through it.
     */
    public int getDrawableId(String trgIm) {
        return AH.getResourceId(ct, trgIm, "drawable");
    }

    public int getStyleId(String styleName) {
        return AH.getResourceId(ct, styleName, "style");
    }

    /**
     * Takes focus for v and then hides the soft keyboard from its window.
     */
    void requestFocusWithoutKeyboard(View v) {
        v.requestFocus();
        hideKeyboard(v);
    }

    public void msg(int resId) {
        msg(t(resId));
    }

    /**
     * Shows a toast from any thread: directly on the main thread (skipped when ct is null),
     * otherwise posted to the UI thread.
     */
    public void msg(final String message) {
        D.w("message=" + message);
        D.printCallers(3);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (ct == null) return;
            AH.msg(ct, message);
        } else {
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    AH.msg(ct, message);
                }
            });
        }
    }

    /**
     * Hides every document's view; the window flags stay set, so updateDocVisibilityAndBkgr can
     * show them again.
     */
    public void hideAll() {
        for (AnyDocument tab : tabs) {
            D.w("setting visible to Gone");
            tab.setVisibility(false);
        }
    }

    /**
     * Returns DCIM if it directly holds visible files, else its first visible
     * subfolder, falling back to the public Pictures folder.
     */
    public File getDefaultPicturesFolder() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (dcim.exists()) {
            String[] names = dcim.list();
            if (names != null) {
                for (String name : names) {
                    File file = new File(dcim.getAbsolutePath() + File.separator + name);
                    // Hidden entries are ignored; the first pass returns DCIM itself as soon as it
                    // holds one visible file.
                    if (file.isFile() && !file.isHidden()) {
                        return dcim;
                    }
                }
                // The second pass takes the first visible subfolder in list() order, which is not
                // sorted.
                for (String name : names) {
                    File file = new File(dcim.getAbsolutePath() + File.separator + name);
                    if (file.isDirectory() && !file.isHidden()) {
                        return file;
                    }
                }
            }
        }
        // Reached when DCIM is missing, unreadable, or has no visible entries.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Uses the view's window token, so v must be attached to a window.
     */
    protected void hideKeyboard(View v) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Keeps what follows the last separator: "/a/b/c.txt" gives "c.txt", and a name without a
     * separator comes back unchanged.
     */
    protected String extractFilename(String path) {
        int lastSep = path.lastIndexOf(File.separator);
        if (lastSep > -1) {
            path = path.substring(lastSep + 1);
        }
        return path;
    }

    /**
     * Appends "_on" or "_off" and resolves it by theme, e.g. "grid" with true gives "grid_on".
     */
    protected Drawable themeToggle(String base, boolean active) {
        return themeDrw(base + (active ? "_on" : "_off"));
    }

    /**
     * The dark-bar themes take the "_light" variant of a background; other themes go through
     * themeDrw.
     */
    protected Drawable themeDrwBkg(String base) {
        if (app.settTheme
                .equals("DarkBar")
                || app.settTheme
                .equals("DarkBarStyled"))
            return getResourceDrawable(getDrawableId(base + "_light"));
        return themeDrw(base);
    }

    /**
     * Light themes take "name_light", others "name"; a missing resource gives id 0 and therefore
     * null.
     */
    protected Drawable themeDrw(String name) {
        if (app.settTheme.equals("Light")
                || app.settTheme
                .equals("LightStyled"))
            return getResourceDrawable(getDrawableId(name + "_light"));
        return getResourceDrawable(getDrawableId(name));
    }

    @Override
    protected void inflateMenu() {
        // Without an attached activity no menu is inflated.
        if (activity == null) return;
        activity.getMenuInflater().inflate(
                getMenuResource(), mainMenu);
        // Listeners are attached before the search view is built; toggleSearchBar later looks up
        // items of this menu.
        setMainMenuListeners(activity);
        initSearchView();
    }

    /**
     * Subclasses can return another menu; setMainMenuListeners expects the items it looks up to
     * exist in it.
     */
    protected int getMenuResource() {
        D.w();
        return R.menu.menu_document;
    }

    /**
     * Runs after the base setup: creates the three action-mode listeners, which need
     * actionModeCompat from onAttach, and makes sure one tab exists. A stored activity result is
     * replayed instead of reading the launch intent.
     */
    @Override
    protected void onInitFinished() {
        super.onInitFinished();
        tabsActionModeListener = new TabsActionMode(actionModeCompat);
        newTabActionModeListener = new NewTabActionMode(actionModeCompat);
        gridActionModeListener = new GridActionMode(actionModeCompat);
        if (tabs.size() == 0) {
            addNewDocAndTabMaximized();
        }
        // A result that arrived before initialisation is applied once and dropped.
        if (postponedActivityResultData != null) {
            _processActivityResult(postponedActivityResultData.requestCode,
                    postponedActivityResultData.resultCode, postponedActivityResultData.data);
            postponedActivityResultData = null;
        } else {
            _processIntent(getIntent());
        }
    }

    /**
     * Binds every main-menu item to its action; Cancel starts hidden.
     */
    public void setMainMenuListeners(AnyActivity<?, ?> activity) {
        if (activity == null) throw new Error("activity=" + activity);
        AnyActivity.Modal modal = app.modal;
        AnyActivity.Modal noneModal = AnyActivity.Modal.NONE;
        listenRefresh(mainMenu.findItem(R.id.action_Refresh));
        MenuItem cancelItem = mainMenu.findItem(R.id.action_Cancel);
        listenCancel(cancelItem);
        cancelItem.setVisible(false);
        listenSearchSelectAll(mainMenu.findItem(R.id.action_SearchSelectAll));
        listenSearchCopy(mainMenu.findItem(R.id.action_SearchCopy));
        listenSearchPaste(mainMenu.findItem(R.id.action_SearchPaste));
        listenNewFolder(mainMenu.findItem(R.id.action_NewFolder));
        listenNewRootLibrary(mainMenu.findItem(R.id.action_NewLibrary));
        listenPaste(mainMenu.findItem(R.id.action_Paste));
        listenNewTextFile(mainMenu.findItem(R.id.action_NewTextFile));
        listenNewConnection(mainMenu.findItem(R.id.action_NewConnection));
        listenViewList(mainMenu.findItem(R.id.action_ViewList));
        listenViewTiles(mainMenu.findItem(R.id.action_ViewTiles));
        listenViewThumbs(mainMenu.findItem(R.id.action_ViewThumbs));
        listenGroupName(mainMenu.findItem(R.id.action_GroupName));
        listenGroupParent(mainMenu.findItem(R.id.action_GroupParent));
        listenGroupType(mainMenu.findItem(R.id.action_GroupType));
        listenGroupSize(mainMenu.findItem(R.id.action_GroupSize));
        listenSortName(mainMenu.findItem(R.id.action_SortName));
        listenSortParent(mainMenu.findItem(R.id.action_SortParent));
        listenSortType(mainMenu.findItem(R.id.action_SortType));
        listenSortSize(mainMenu.findItem(R.id.action_SortSize));
        listenClose(mainMenu.findItem(R.id.action_close), true);
        listenSettings(mainMenu.findItem(R.id.action_Settings));
    }

    /**
     * Shows the text as a toast on the activity.
     */
    public void toast(String text) {
        AH.msg(activity, text);
    }

    public void toast(int resId) {
        toast(activity.getResources().getString(resId));
    }

    /**
     * Shows the current folder path in the search field unless a search is running; false means
     * the text is set without being submitted.
     */
    protected void updateFolderPath() {
        if (searchView != null && curTab != null && !curTab.searchOn)
            searchView.setQuery(curTab != null && curTab.getDir() != null ? curTab.getDir().path : "", false);
    }

    /**
     * Wires the toolbar SearchView: a query of "*" becomes an empty search, and hiding the field
     * switches the current tab out of search mode.
     */
    protected void initSearchView() {
        searchView = WH.initSearchView(activity,
                activity.state, R.id.action_Search,
                new WH.OnSearchListener() {
                    @Override
                    public void onSearch(String search, Boolean submitedByUser) {
                        D.w("search=" + search);
                        D.w("submitedByUser=" + submitedByUser);
                        if (search != null) {
                            search(search.equals("*") ? "" : search);
                        }
                    }
                }, new WH.OnToggleVisibilityListener() {
                    @Override
                    public void onToggleVisibility(Boolean visible) {
                        D.w("visible=" + visible);
                        toggleSearchBar(visible);
                        if (!visible) {
                            curTab.setSearchAndRefresh(false);
                        }
                    }
                });
        // The inner field is kept so the menu actions can select or replace its text.
        abs__search_src_text = (EditText) searchView.findViewById(R.id.search_src_text);
    }

    /**
     * While the search field is open only the search options are shown; folder, paste and view
     * menus return when it closes. Opening fills in the folder path and selects it, ready to be
     * typed over.
     */
    protected void toggleSearchBar(boolean searchBarIsOpened) {
        this.searchBarIsOpened = searchBarIsOpened;
        mainMenu.findItem(R.id.search_options).setVisible(searchBarIsOpened);
        mainMenu.findItem(R.id.action_NewFolder).setVisible(!searchBarIsOpened);
        mainMenu.findItem(R.id.action_Paste).setVisible(!searchBarIsOpened);
        mainMenu.findItem(R.id.menu_options_View).setVisible(!searchBarIsOpened);
        mainMenu.findItem(R.id.menu_options).setVisible(!searchBarIsOpened);
        if (searchBarIsOpened) {
            updateFolderPath();
            abs__search_src_text.selectAll();
        }
    }

    /** Digs the text field out of the SearchView's child layouts; null if the layout differs. */
    protected AutoCompleteTextView _getSearchViewTextView(SearchView view) {
        try {
            return (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) view.getChildAt(0))
                    .getChildAt(2)).getChildAt(1)).getChildAt(0);
        } catch (Throwable e) {
            return null;
        }
    }

    /** A query holding a path or URL opens that folder, anything else searches the current tab. */
    protected void search(String searchQuery) {
        D.w("query=" + searchQuery);
        if (searchQuery == null) return;
        // Any "/" counts as a path, so "music/rock" opens a folder while "rock" searches the
        // current folder.
        boolean isPath = searchQuery.indexOf("/") > -1 || searchQuery.indexOf("://") > -1;
        if (curTab == null) {
            AH.msg(activity, "Search error. Try again.");
            A.sendDebugEvent("AnyFragment.search() curTab =" + String.valueOf(curTab), "trace=" + D.getTrace());
            return;
        }
        if (isPath) {
            curTab.openFolderAndCloseSearch(searchQuery);
        } else {
            // Stored before the refresh because the document reads it through getSearchQuery.
            this.searchQuery = searchQuery;
            curTab.setSearchAndRefresh(true);
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * gridSelectedItems must be filled first; the grid mode refuses to open with no selection.
     */
    void startGridActionMode() {
        startActionMode(gridActionModeListener);
    }

    /**
     * Opens the tab menu and titles it with the name of the entry at curAllTabsIndex.
     */
    protected void startTabsActionMode() {
        if (curAllTabsIndex >= tabsAllItems.size()) {
            throw new Error("invalid activeTabIndex=" + curAllTabsIndex
                    + ", while tabsAllItems.size()=" + tabsAllItems.size());
        }
        startActionMode(tabsActionModeListener);
        actionModeCompat.getActionModeListener().actionMode
                .setTitle(tabsAllItems.get(curAllTabsIndex).name);
    }

    protected void startNewTabActionMode() {
        startActionMode(newTabActionModeListener);
    }

    /**
     * Every mode closes through closeActionMode(false), so the grid selection list survives the
     * close.
     */
    protected void startActionMode(ActionModeListener listener) {
        D.w("");
        listener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
            @Override
            public void run(final ActionModeListener closedListener, Boolean closed) {
                closeActionMode(false);
            }
        });
        actionModeCompat.startActionMode(listener, false, true);
    }

    protected void closeActionMode() {
        closeActionMode(false);
    }

    /**
     * Finishes an open mode and clears the selection flags in the current tab; gridSelectedItems
     * is emptied only when always is true. Copy, Cut, Delete and other grid actions read that list
     * after the mode has closed.
     */
    protected void closeActionMode(boolean always) {
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.getActionModeListener().actionMode.finish();
            onCloseActionMode();
        }
        deselectGridItems();
        if (always) gridSelectedItems.clear();
        gridActionModeActive = false;
    }

    /**
     * Closes the compat mode if open, refreshes the strip and calls the layer hook.
     */
    void onCloseActionMode() {
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.closeActionMode();
        } else {
            D.e("curMode is null");
        }
        updateActionBar();
        restartLayersActionModeIfLayerSelected();
    }

    /**
     * Only the release of back while an action mode is open is taken here; any other key returns
     * false.
     */
    public boolean dispatchKeyEvent(KeyEvent key) {
        if (actionModeCompat.isActionModeOpened() && key.getKeyCode() ==
                KeyEvent.KEYCODE_BACK &&
                key.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPressed();
        }
        return false;
    }

    /**
     * Remembers the first selected item as the folder whose icon will change and opens a browser
     * screen with request code 8; _processActivityResult applies the returned URL. The search text
     * comes from extractName.
     */
    public void showBrowseResourcePopup(GFile file) {
        A.sendBehaviorEvent("folder icon dialog", "open", false, 0.1f);
        if (gridSelectedItems.size() == 0) return;
        curTab.firstSelectedItem = gridSelectedItems.get(0);

        Intent i = new Intent(activity, BrowseUrlActivity.class);
        i.putExtra("title", "Fill in the icon URL");
        i.putExtra("url", "https://www.google.com/search?tbm=isch&q="
                + extractName(file.name)
                + "&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1");
        startActivityForResult(i, 8);
    }



   /**
    Removes useless words from the name such as: [BBC], 720p, etc.
    */
   private String extractName(String name) {
      // Example: "Movie.Name.2012.720p.mkv" becomes "Movie Name 2012 720p mkv"; the first match is
      // "2012", so "Movie Name" is returned. If the cut leaves nothing, as with "[Group] Name",
      // the original name is returned unchanged.
      D.i("");
      String str = name;
      str = str.replace('.', ' ').replace('_', ' ').replace('-', ' ');
      String extractedName = str;

      // Cuts at the first listed release tag as a whole word, the first "[" or "(", or the first
      // four digits starting with 19 or 20.
      Pattern patt = Pattern.compile("\\b(1080p|720p|RETAIL|ENGLISH|PACK|German|Bamboocha|TL|BLURAY|PROPER|BLUERAY|X264|PDTV|XVID|AC3|DIVX|DIVX6|HDTV|HATRED|Cracked|MULTI|ZRY|AVENGED|DEVIANCE|CPY|ASCENSION|PROCYON|FLT|FULL|REPACK|VERSION|OUTLAWS|FASISO|RIP|UNLEASHED|NOGRP|WARG|SKIDROW|RELOADED|RAZOR|RAZOR1911|VITALITY|GOW)\\b|\\[|\\(|(19|20)[\\d]{2}");

      D.w("pattern=" + patt);

      Matcher match = patt.matcher(str);

      D.w("matcher=" + match);

      if(match.find()) {
         D.w("matcher.start()=" + match.start());
         extractedName = extractedName.substring(0, match.start());
         str = extractedName;
      }
      D.w("str=" + str);
      str = str.trim();
      D.w("str=" + str);
      D.w("str.length()=" + str.length());
      // An empty result keeps the original name.
      if(str.length() != 0) name = str;
      D.w("str=" + name);
      return name;
   }

   /**
    * Shows adapter in a list dialog; tapping an item closes the dialog and passes that adapter
    * item, cast to T, to onSelectFunc.
    */
   public <T> void showListDialog(String title, final List<T> list, BaseAdapter adapter, final Action1<T> onSelectFunc) {
      A.sendBehaviorEvent("list dialog", "open", false, 0.1f);
      AlertDialog.Builder builder = new AlertDialog.Builder(ct);
      LayoutInflater inflater = LayoutInflater.from(ct);

      final View layout = inflater.inflate(R.layout.open_with, null);
      final ListView extensions_apps = (ListView) layout.findViewById(R.id.openwith_apps);

      extensions_apps.setAdapter(adapter);

      builder.setTitle(title);
      // Pass null as the parent view because its going in the dialog layout
      builder.setView(layout);
      builder.setPositiveButton(
            R.string.t_Close,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            }
      );

      // Create and show the alert dialog
      final AlertDialog dialog = builder.create();
      dialog.show();
      extensions_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, final View view,
                                 final int position, long id) {
            D.i("");
            dialog.cancel();
            onSelectFunc.call((T) extensions_apps.getItemAtPosition(position));
         }
      });
   }


   /**
    * Title rules: modal dialogs show "Save File" or "Open File"; in an action mode one selected
    * item shows its name, several show a count and total size. Example: sizes 1000 and 2000 plus
    * one folder of size 0 give the count, a shortened "selected" and the size of 3000 followed by
    * "+".
    */
   public void updateActionBarTitleOnly() {
      String t = activity.getActionbarTitle();
      if(curTab != null) {
         if(app.modal != AnyActivity.Modal.NONE) {
            if(app.modal == AnyActivity.Modal.DIALOG_SAVE) t = "Save File";
            else t = "Open File";
         } else if(actionModeCompat.isActionModeOpened()) {
            String curSize = "";
            String addSize = "";

            int curSelectedSize = 0;
            long addSelectedSize = 0;
            if(curTab.items != null)
               for(int i = 0; i < curTab.items.size(); i++) {
                  if (curTab.items.get(i).selected) {
                     ++curSelectedSize;
                     if (curTab.items.get(i).fileSize > 0) {
                        addSelectedSize += curTab.items.get(i).fileSize;
                     }
                     else
                        addSize = "+";

                  }
               }
            if(curSelectedSize > 0) {
               if(gridSelectedItems.size() == 1) {
                  GFile f = gridSelectedItems.get(0);
                  t = f.name;
               } else {
                  t = gridSelectedItems.size() + " " + (addSelectedSize > 0 ? AH.shrink(t(R.string.t_selected), 5) : t(R.string.t_selected)) + (addSelectedSize > 0 ? (", " + F.getFileSize(addSelectedSize) + addSize) : curSize);
               }
            }
         }
      }

      // In an action mode the mode carries the title, otherwise the toolbar does.
      if(actionModeCompat.isActionModeOpened()) {
         actionModeCompat.getActionModeListener().actionMode.setTitle(t);
      } else
         setTitle(t);
   }

   public void setTitle(String title) {
      menuToolbar.setTitle(title);
   }

   /**
    * Sends clicks on this item to onContextItemSelected.
    */
   public MenuItem setContextListener(MenuItem menuitem) {

      menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            return onContextItemSelected(item);
         }
      });
      return menuitem;
   }

   /**
    * @param o Serializable or Parcelable
    * @return bytes
    */
   public byte[] objectToBytes(Object o) throws IOException {

      // Serializable is tested first, so an object that is both goes through Java serialization;
      // anything else shows an error and returns null.
      if(Serializable.class.isInstance(o)) return ser(o);
      else if(Parcelable.class.isInstance(o)) return parcelableToBytes((Parcelable) o);

      msg("ERROR: Argument must be Serializable or Parcelable, but it is " + o.getClass().getName());
      return null;
   }

   /**
    * Converts a Parcelable into an array of bytes
    */
   public byte[] parcelableToBytes(Parcelable parc) throws IOException {
      // Writes the object into a pooled Parcel with no flags, copies its bytes out and recycles
      // the parcel.
      Parcel p = Parcel.obtain();
      parc.writeToParcel(p, 0);
      byte[] parcArr = p.marshall();
      p.recycle();
      return parcArr;
   }

   /**
    * Rewinds to 0 so a CREATOR can read from the start; the caller must recycle the returned
    * parcel.
    */
   protected Parcel bytesToParcel(byte[] parcArr) throws IOException, ClassNotFoundException {
      Parcel p = Parcel.obtain();
      p.unmarshall(parcArr, 0, parcArr.length);
      p.setDataPosition(0);
      return p;
   }

   /**
    * Writes one object with Java serialization into an in-memory buffer; unser reverses it.
    */
   public byte[] ser(Object object) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(object);
      return bos.toByteArray();
   }

   /**
    * Reads bytes made by parcelableToBytes from a Rect back into a Rect; bytesToRectF does the
    * same for RectF.
    */
   protected Rect bytesToRect(byte[] objectArr) throws IOException, ClassNotFoundException {
      Parcel p = bytesToParcel(objectArr);
      Rect rectIn = Rect.CREATOR.createFromParcel(p);
      p.recycle();
      return rectIn;
   }

   protected RectF bytesToRectF(byte[] objectArr) throws IOException, ClassNotFoundException {
      Parcel p = bytesToParcel(objectArr);
      RectF rectIn = RectF.CREATOR.createFromParcel(p);
      p.recycle();
      return rectIn;
   }

   /**
    * null input gives null.
    */
   protected Object unser(byte[] objectArr) throws IOException, ClassNotFoundException {
      if(objectArr == null) return null;
      ByteArrayInputStream bis = new ByteArrayInputStream(objectArr);
      ObjectInputStream in = new ObjectInputStream(bis);
      return in.readObject();
   }

   // Tabs system
   @Override
   public void closeCurrentTab() {
      D.w("");

      closeDocument(curTab);
   }

   /**
    * Removes the folder entry at the document's index before the superclass removes the document,
    * keeping the lists aligned; then the strip is rebuilt from tabs.
    */
   @Override
   public void closeDocument(AnyDocument doc) {
      if(doc == null) throw new Error("invalid tab=" + doc);

      int i = tabs.indexOf(doc);
      tabsFoldersItems.remove(i);

      super.closeDocument(doc);

      tabsUpdateAllTabs();
      updateActionBar();

      // no more tabs, create new one
      if(!exiting && tabs.size() == 0) {
         // Not while exiting, so onDestroy can close every tab without new ones appearing.
         addNewDocAndTabMaximized();
      }
   }

   /**
    * Positions below the number of folder entries close a document; higher strip positions are
    * taken as process entries and kill the process named by the entry's host.
    */
   public void closeTab(int pos) {
      D.w("index=" + pos);
      if(pos < tabsFoldersItems.size()) {
         closeDocument(tabs.get(pos));
      } else {
         curTab.killProcess(tabsAllItems.get(pos).host);
         updateTasks();
         tabsUpdateAllTabs();
      }
   }

   @Override
   protected void selectPreviousTab() {
      selectPreviousTab(null);
   }

   /**
    * Selects the last visible tab other than the given one.
    * If there is none, the given tab stays selected and visible.
    */
   protected void selectPreviousTab(AnyDocument doc) {
      // Scans from the last tab; minimize clears doc's window flag before calling, so doc is not
      // returned then.
      AnyDocument prevDoc = getLastVisibleTab(doc);
      if(prevDoc != null && prevDoc != doc) {
         selectDoc(prevDoc, false, false);
      } else if(doc != null) { // no more visible tabs
         // No other window is visible, so doc stays current and is shown again.
         setCurTab(doc);
         curAllTabsIndex = curTabIndex;

         doc.setWindowVisible(true);

         msg("Can not minimize last visible window");
      } else if(tabs.size() > 0) selectDoc(tabs.get(tabs.size() - 1), false, false);
      else
         throw new Error("invalid state: doc=" + doc + ", prevDoc=" + prevDoc + ", s=" + tabs.size());
   }

   /**
    * Returns the last document whose window flag is set, or null; the argument is not consulted.
    */
   protected AnyDocument getLastVisibleTab(AnyDocument doc) {
      int pos = -1;
      int s = tabs.size();
      for(int i = s - 1; i >= 0; --i) {
         AnyDocument t = tabs.get(i);
         if(t.isWndVisible()) {
            pos = i;
            break;
         }
      }
      if(pos > -1) return tabs.get(pos);
      return null;
   }

   boolean handleBackPressed() {
      // Order matters: drawer, fullscreen media and action mode each take one back press before
      // navigation, which returns false at the top folder, where back is not taken.
      if(!initialised) exit();
      else if(isDrawerOpened()) { closeDrawer(); return true; }
      else if(beMediaPlayer.isMediaFullscreen) { beMediaPlayer.toggleFullScreen(false); return true; }
      else if(actionModeCompat.isActionModeOpened()) {
         // Back only closes the action mode and goes no further.
         closeActionMode();
         return true;
      }
      else if(curTab != null && !backKeyLongPressed) return curTab.upward();
      else backKeyLongPressed = false;

      // Reached before initialisation (after exit) and after a long press; false lets the system
      // handle the key.
      return false;
   }

   /**
    * A long press on back finishes the activity; the flag makes the handler skip folder navigation
    * once.
    */
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if(keyCode != KeyEvent.KEYCODE_BACK) return false;

      // exit the application
      backKeyLongPressed = true;
      safelyExit();
      return true;
   }

   /**
    * Same as exit.
    */
   public void safelyExit() {
      D.w("");
      exit();
   }

   /**
    * exiting is set before finish so that closeDocument does not recreate a tab and
    * handleProcessError shows no toast.
    */
   public void exit() {
      D.w("");
      D.printCallers();
      exiting = true;
      activity.finish();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      // Uses the activity field, read after super.onAttach has run.
      actionModeCompat = new ActionModeCompat(AnyFragment.this.activity);
   }

   /**
    * Loads settings, keeps this instance across activity recreation, and installs a crash handler
    * that reports the error and then calls the previous handler.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      _loadSettings();

      // A retained instance keeps tabs and their documents, which is why onCreateView rebuilds the
      // views of existing tabs.
      setRetainInstance(true);

      mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread thread, Throwable uncaughtException) {
            try {
               // Reporting can itself fail; that is only printed so the previous handler still
               // runs.
               handleProcessError(uncaughtException, "UNCAUGHT");
            } catch(Throwable t) {
               t.printStackTrace();
            }
            if(mDefaultHandler != null) {
               mDefaultHandler.uncaughtException(thread, uncaughtException);
            }
         }
      });
   }

   @Override
   public int getFragmentLayoutId() {
      return R.layout.main_frag;
   }

   /**
    * Order matters: the connection holder, the database and the virtual roots come before the
    * drives, the drives before any newGFile, and the sidebar before initModalData reads
    * dirPictures.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      defaultConHolder = new GConnectionHolder(this);
      super.onCreateView(inflater, container, savedInstanceState);
      db = new DB(activity);
      // The two virtual roots are marked as drives; /data becomes the applications root.
      dirNetwork = new GFile("dir://network", false, t(R.string.t_Network), true, defaultConHolder, true, R.attr.networkIcon);
      dirComputer = new GFile("dir://computer", false, t(R.string.t_app_title), true, defaultConHolder, true, R.attr.computerIcon);
      dirApplications = new GFile("/data", false, t(R.string.t_Applications), true, defaultConHolder, false, R.attr.applicationsIcon);
      // The info text is cleared unless the item is a drive.
      if(!dirApplications.isDrive) dirApplications.info = "";

      connTypesValues = getResources().getStringArray(R.array.conn_types_values);

      // newGFile needs the drives, and initModalData the Pictures library
      updateDrives();
      updateSidebar(true);

      // INIT INTENT FILE
      initModalData();

      // A file passed in the intent makes its folder the start folder, overriding the folder
      // chosen by initModalData.
      GFile intentFile = getIntentFile(getIntent());

      if(intentFile != null) startFolder = intentFile.getParentFile();
      // A custom start folder refreshes the drives and, if still empty, the sidebar on the UI
      // thread.
      if(startFolder != null && startFolder != dirComputer) updateDrivesAndSidebarItems();

      actMan = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      updateTasks();

      // On devices before Honeycomb the main layout padding is removed.
      if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
         mainLayout.setPadding(0, 0, 0, 0);
      }

      sidebarAdapter = new SidebarAdapter(activity, sidebarItems);

      // The list view is expected to be set by the time the sidebar adapter is attached.
      if(sidebarListView == null) throw new Error("invalid sidebarListView=" + sidebarListView);

      sidebarAdapter.rebuildViews(sidebarListView);
      sidebarListView.setAdapter(sidebarAdapter);

      // Tapping a sidebar entry opens it, and entries with an empty path do nothing; long pressing
      // starts a multi-select mode with the sidebar menu.
      actionModeCompat.prepareListViewForMultiSelect(new ActionModeCompat.OnListItemClickListener<GFile>() {
         @Override
         public void onListItemClick(GFile item) {
            if(item.path.length() > 0) sidebarOpen(item);
         }
      }, new ListActionModeListener(actionModeCompat, "sidebar", sidebarListView, sidebarAdapter, true) {
         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            D.w("");
            // Each sidebar action acts on the items selected in this list mode, not on
            // gridSelectedItems.
            AnyFragment.this.activity.getMenuInflater().inflate(R.menu.menu_sidebar, menu);
            listenSidebarMenuItem(menu.findItem(R.id.action_Delete), "Delete", new Action() {
               @Override
               public void call() {
                  deleteLibraryItems(getSelectedItems(GFile.class));
                  closeListActionMode();
               }
            });
            listenSidebarMenuItem(menu.findItem(R.id.action_SelectAll), "Select All", new Action() {
               @Override
               public void call() {
                  selectAll();
               }
            });

            listenSidebarMenuItem(menu.findItem(R.id.action_Rename), "Rename", new Action() {
               @Override
               public void call() {
                  // Rename uses the first selected entry only.
                  renameLibraryItem(getSelectedItems(GFile.class).get(0));
                  closeListActionMode();
               }
            });

            listenSidebarMenuItem(menu.findItem(R.id.action_CopyLink), "Copy Link", new Action() {
               @Override
               public void call() {
                  GFile f = getSelectedItems(GFile.class).get(0);
                  ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                  // Copies the entry's path as plain text.
                  clipboard.setText(f.path);
                  msg("File path address copied to clipboard");
                  closeListActionMode();
               }
            });

            MenuItem newLib = menu.findItem(R.id.action_NewSubLibrary);
            // New SubLibrary is shown only when the first selected entry is a library.
            newLib.setVisible(getSelectedItems(GFile.class).get(0) instanceof LibraryGFile);
            listenSidebarMenuItem(newLib, "New SubLibrary", new Action() {
               @Override
               public void call() {
                  final GFile libraryItem = getSelectedItems(GFile.class).get(0);
                  closeListActionMode();
                  DialogPrompt.show(AnyFragment.this.ct,
                        "Create a library",
                        t(R.string.t_NewLibrary),
                        false,
                        new Function1<Boolean, String>() {
                           public Boolean run(String s) {
                              String name = s.trim();
                              if(name.length() == 0) {
                                 msg("Please fill in the name.");
                                 return false;
                              }

                              // INSERT INTO PARENT LIBRARY
                              Cursor c = db.query("SELECT * FROM libraries WHERE id=" + libraryItem.id);
                              ContentValues cv = new ContentValues();
                              cv.put(DB.ColLibraries.name_parent_id, libraryItem.id);
                              // The child's level is its parent's plus one, e.g. under a level 0
                              // library it is 1.
                              cv.put(DB.ColLibraries.name_level, c.getInt(DB.ColLibraries.index_level) + 1);
                              cv.put(DB.ColLibraries.name_name, name);
                              // The path is derived from the name, so two libraries with the same
                              // name get the same path.
                              cv.put(DB.ColLibraries.name_path, "library://" + name);
                              cv.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
                              db.insert("libraries", cv);
                              c.close();

                              updateSidebar();

                              msg("Library created");
                              closeListActionMode();
                              return true;
                           }
                        }
                  );
               }
            });

            // Each selected folder opens as a window in the background; files are skipped.
            listenSidebarMenuItem(menu.findItem(R.id.action_MultiscreenAdd), "Multiscreen Add", new Action() {
               @Override
               public void call() {
                  for(GFile f : getSelectedItems(GFile.class)) {
                     D.w("listenMultiscreenAdd f.path=" + f.path);
                     if(f.isFile()) continue;
                     addNewDocAndTab("", f.path, false, false, true);
                  }
                  closeListActionMode();
                  closeDrawer();
               };
            });

            return true;
         }
      });

      // Fills mConnections from the database now, so later lookups do not load it lazily.
      reloadConnections();

      // The save bar is shown only for the save dialog.
      if(app.modal != AnyActivity.Modal.NONE) {
         if(app.modal == AnyActivity.Modal.DIALOG_SAVE) llSaveAsBar.setVisibility(View.VISIBLE);
         else llSaveAsBar.setVisibility(View.GONE);
      }
      else llSaveAsBar.setVisibility(View.GONE);
      hideKeyboard();

      if(tabs.size() > 0) for(AnyDocument tab : tabs) {
         // Retained tabs outlive their views, so each window goes into the new holder and its
         // visibility is reset from the tab's window flag.
         tab.rebuildViews(tabsHolder);
         tab.setVisibility(tab.isWndVisible());
      }

      // Subclasses attach their own listeners once the shared views exist.
      initCustomListeners();

      // When the view is recreated for a retained instance, the strip, the window visibility and
      // the media preview are restored.
      if(initialisedFirstTime) {
         updateActionBar();
         updateDocVisibilityAndBkgr();
         if(beMediaPlayer.isMediaPreviewOn) beMediaPlayer.resumePlayback();
      }
      return fragRootLayout;
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);

      mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
   }





// Lifecycle

	@Override
	public void onResume(){
		super.onResume();
		updateTasks();
		tabsUpdateCurrentTab(curTab);
		// In the save dialog the file name is filled in with only its base name selected:
		// "report.txt" selects "report", while ".bashrc" (dot at index 0) or a name without a dot
		// selects everything.
		if(app.modal == AnyActivity.Modal.DIALOG_SAVE){
			if(saveFilename == null) saveFilename = "";
			txtFilename.setText(saveFilename);

			int dotPos = saveFilename.lastIndexOf(".");
			if(dotPos < 1)
				txtFilename.selectAll();
			else
				txtFilename.setSelection(0, dotPos);
			// After 200 ms the field is looked up again by id and the soft keyboard is requested
			// for it.
			txtFilename.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					EditText et = (EditText) findViewById(R.id.txtFilename);
					imm.showSoftInput(et, 0);
				}
			}, 200);
		}
		// After 1 s the sidebar height is fitted; _adjustDrawerListHeight needs the list to have
		// laid out its first row.
		sidebarListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				_adjustDrawerListHeight();
			}
		}, 1000);
	}

	@Override
	public void onDestroy() {
		try{
			// The streaming server stops, and the holders that browse and stream log out off the
			// UI thread.
			if(streamingNanoHttpd != null)
				streamingNanoHttpd.stop();
			new Thread(new Runnable(){
				@Override
				public void run(){
					defaultConHolder.close();
					if(streamingConLis != null)
						streamingConLis.close();
				}
			}).start();

			// Saves the playing position of the media preview before the views go.
			if(beMediaPlayer.isMediaPreviewOn){
				beMediaPlayer.savePlayingPosition();
			}

			// n is read once, so the loop runs once per original tab, each time closing the
			// current last one.
			for(int i = 0, n = tabs.size(); i < n; i++)
				closeDocument(tabs.get(tabs.size()-1));

			// Releases drawable callbacks and removes the child views of the main layout.
			unbindDrawables(findViewById(R.id.mainLayout));

			statusFader = null;
			statusProgressFader = null;
			statusTextFader = null;

			// Puts back the handler saved in onCreate.
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
			mDefaultHandler = null;

			System.gc();
		}
		catch(Throwable e){
			// Teardown errors are only printed so that super.onDestroy still runs.
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public void onDetach(){
		D.i("");
		// Several callbacks test activity for null to avoid work after detachment.
		activity = null;
		D.w("activity=" + activity);
		super.onDetach();
	}


// INTENT

	public void onNewIntent(Intent intent) {
		D.w("");
		// A new intent goes the same way as the launch intent: a file it names opens in the media
		// player.
		_processIntent(intent);
	}

	/*
	 Receive activity result for subtasks; postponed until the fragment is initialised.
		List of requestCodes:
		8 = set folder icon
	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		D.i("requestCode=" + requestCode + ", resultCode=" + resultCode + ", initialised=" + initialised + ", data=" + data);
		super.onActivityResult(requestCode, resultCode, data);

		// Before initialisation the result is kept and applied by onInitFinished.
		if(initialised)
			_processActivityResult(requestCode, resultCode, data);
		else
			postponedActivityResultData = new ActivityResultData(requestCode, resultCode, data);
	}

	/**
	 * null once the fragment has been detached.
	 */
	Intent getIntent(){
	    return activity != null ? activity.getIntent() : null;
	}

	protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
		D.w("requestCode=" + requestCode);
		// Only code 8 with RESULT_OK is handled: the returned "url" becomes the icon of the item
		// remembered by showBrowseResourcePopup.
		if(requestCode == 8 && resultCode == Activity.RESULT_OK){
			curTab.set_folder_icon(curTab.firstSelectedItem, data.getExtras().getString("url"));
			curTab.firstSelectedItem = null;
		}
	}

	/**
	 * Tries each strategy in turn and returns the first non-null path. For a file URI the document
	 * id lookup fails, it is not content, the media query throws and is caught, and uri.getPath()
	 * is used.
	 */
	protected String _getUriFilepath(Uri uri){
		if(uri != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String filePath = _getDocumentContractPath(uri);
				if (filePath != null)
					return filePath;
			}

			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				String filePath = _getRealPathFromURI(uri);
				if (filePath != null)
					return filePath;
			}

			String filePath = _getPath(uri);
			if (filePath != null)
				return filePath;

			filePath = uri.getPath();
			if (filePath != null)
				return filePath;
		}
		return null;
	}

	public String _getRealPathFromURI(Uri contentUri) {
		if (contentUri == null) {
			return null;
		}

		// File URIs already carry the path.
		if (contentUri.getScheme().equals("file")) {
			return contentUri.getPath();
		}

		Cursor cursor = null;
		try {
			// Reads the media DATA column of the first row; a missing column or a failed query
			// gives null.
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor == null)
				return null;
			if (cursor.moveToFirst())  {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				return cursor.getString(column_index);
			}
		} catch (Throwable e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Reads the media DATA column after checking that the column index lies within the cursor's
	 * columns.
	 */
	public String _getPath(Uri uri) {
		Cursor cursor = null;
		try{
			String[] projection = {MediaStore.Images.Media.DATA};
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if(cursor.getColumnCount() > column_index){
					cursor.moveToFirst();
					return cursor.getString(column_index);
				}
			}
		}
		catch(Throwable e){
		}
		finally{
			if(cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * For a document URI takes the part after the first ":" of its document id, e.g. "image:42"
	 * gives "42", and looks that id up in the external image table. An id without ":" fails inside
	 * the try and gives null.
	 */
	protected String _getDocumentContractPath(final Uri uri) {
		String filePath = null;
		Cursor cursor = null;
		try {
			String wholeID;
			try {
				wholeID = DocumentsContract.getDocumentId(uri);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = {MediaStore.Images.Media.DATA};

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			// Only the external images table is searched, so other document types give no path.
			cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return filePath;
	}




	protected void _processIntent(Intent intent) {
		_processIntent(intent, null);
	}
	/**
	 * A file found in the intent is opened and started in the media player; the intent is then
	 * logged.
	 */
	protected void _processIntent(Intent intent, Integer playpos) {
		GFile file = getIntentFile(intent);

		if(file != null){
			// Media file
			boolean startPlay = true;
			beMediaPlayer.openMediaFile(file, startPlay);
		}

		// Log
		_logIntent(intent, file != null);
	}

	/**
	 * Get an existing file from the intent (shared stream or intent data), or null
	 */
	GFile getIntentFile(Intent intent){
		// No intent means no file.
		if(intent == null)
			return null;

		try{
			// The plain launch intent carries no file.
			if (!Intent.ACTION_MAIN.equals(intent.getAction())) {

				// filepath processing
				String filepath = null;

				// A share intent carries the file in EXTRA_STREAM, any other intent in its data
				// URI.
				if (Intent.ACTION_SEND.equals(intent.getAction())){
					Bundle extras = intent.getExtras();
					Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);
					if(uri != null)
						filepath = _getRealPathFromURI(uri);
				}
				else{
					if (intent.getData() != null)
						filepath = _getUriFilepath(intent.getData());
				}

				D.w("filepath=" + filepath);

				// Only a path that exists on disk becomes a GFile; an empty path shows a message
				// unless the save dialog is running.
				if(!Str.isEmpty(filepath)){
					if (new File(filepath).exists()){
						return newGFile(filepath);
					}
				}
				else if(app.modal != AnyActivity.Modal.DIALOG_SAVE){
					msg("No image to open.");
					D.e("ERROR no filepath=" + filepath);
				}
			}
		}
		catch(Throwable e){
			// Any failure is printed, shown, and gives null.
			e.printStackTrace();

			msg("Error reading image: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Builds a one-line summary of the intent: action, whether a file was found, flags in hex,
	 * each extra by type, and the data URI. The launch intent is recorded only the first time,
	 * using a stored flag.
	 */
	protected void _logIntent(Intent intent, boolean isHandled) {
		if (intent == null || intent.getAction() == null) return;
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			if(getSettings().getBoolean("store_firstMainIntentLogged",false))
				return;
			else
				saveSetting("store_firstMainIntentLogged", true);
		}
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(_cleanIntentString(intent.getAction()));
			sb.append(" (");
			sb.append("found=" + isHandled);
			if (intent.getFlags() != 0) {
				sb.append(", flags=" + Integer.toHexString(intent.getFlags()));
			}
			// extras
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sb.append(", extras=[");
				Set<String> keys = extras.keySet();
				int i = 0;
				for (String key : keys) {
					if (i++ > 0) sb.append(", ");
					sb.append(_cleanIntentString(key)).append('=');
					Object obj = extras.get(key);
					if (obj == null || obj instanceof Integer || obj instanceof Boolean) {
						sb.append(_cleanIntentString(obj));
						continue;
					}
					if (obj instanceof String) {
						sb.append('"').append(_cleanIntentString(obj)).append('"');
						continue;
					}
					if (obj instanceof Uri) {
						// Media ids are removed from URIs: a path ending "images/media/42" ends
						// "images/%d" afterwards.
						String replacedPath2String = _cleanIntentString(obj).replaceAll("media/\\d+", "%d");
						sb.append("(Uri) ").append(replacedPath2String);
						continue;
					}
					sb.append("(")
							.append(obj.getClass().getName())
							.append(") ")
							.append(_cleanIntentString(obj));
				}
				sb.append(']');
			}
			// intent data
			if (intent.getData() != null)
				sb.append(", data=" + intent.getData());

			sb.append(')');
		}
		catch(Throwable e){
			handleProcessError(e);
		}
	}

	/**
	 * Shortens the standard prefixes and escapes line breaks: "android.intent.action.VIEW" gives
	 * "aia.VIEW", and a newline becomes the two characters backslash and n. null gives "null".
	 */
	String _cleanIntentString(Object obj) {
		if (obj == null)
			return "" + obj;
		return obj.toString()
				.replaceAll("^android[.]intent[.]extra[.]", "aie.")
				.replaceAll("^android[.]intent[.]action[.]", "aia.")
				.replaceAll("\r\n|\r|\n", "\\\\n");
	}


// MENU CALLBACKS

	protected MenuItem listenRefresh(MenuItem item) {
		// Menu items are bound through listenMainMenuItem, which also catches and reports errors
		// thrown by the action.
		return listenMainMenuItem(item, "Refresh", new Action() {
			@Override
			public void call() {
				if (curTab != null)
					curTab.refresh();
			}
		});
	}

	protected MenuItem listenCancel(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				// Cancel hides itself and shows the search item again.
				mainMenu.findItem(R.id.action_Cancel).setVisible(false);
				mainMenu.findItem(R.id.action_Search).setVisible(true);
			}
		});
	}

	/**
	 * Selects the field text at once and again after 500 ms.
	 */
	protected MenuItem listenSearchSelectAll(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				abs__search_src_text.selectAll();
				abs__search_src_text.postDelayed(new Runnable() {
					@Override
					public void run() {
						abs__search_src_text.selectAll();
					}
				}, 500);
			}
		});
	}

	protected MenuItem listenSearchCopy(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				GFile dir = curTab.getDir();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the current folder path as plain text.
				clipboard.setText(dir.path);
				msg("File path address copied to clipboard");
			}
		});
	}

	protected MenuItem listenSearchPaste(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Replaces the field text with the clipboard text.
				abs__search_src_text.setText(clipboard.getText());
			}
		});
	}


	/**
	 * Closes the current tab; closeDocument opens a fresh one if it was the last.
	 */
	protected MenuItem listenClose(MenuItem item, boolean applyToAll) {
		return listenMainMenuItem(item, "Close", new Action() {
			@Override
			public void call() {
				closeCurrentTab();
			}
		});
	}

	/**
	 * Opens the activity's settings screen.
	 */
	protected MenuItem listenSettings(MenuItem item) {
		return listenMainMenuItem(item, "Settings", new Action() {
			@Override
			public void call() {
				activity.openSettings();
			}
		});
	}

	/**
	 * Prompts for a name and creates the folder in the writable folder for the current location;
	 * names are trimmed, and an empty name or a location with no writable folder is refused.
	 */
	protected MenuItem listenNewFolder(MenuItem item) {
		return listenGridMenuItem(item, "New Folder", new Action() {
			@Override
			public void call() {
				D.w("");
                DialogPrompt.show(ct, t(R.string.t_dialog_create_folder_title), "New folder", false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						name = name.trim();
						boolean isOK = true;
						if (name.length() == 0) {
							msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
							isOK = false;
						}
						else {
							D.w("curTab.getDir().path=" + curTab.getDir().path);
							GFile dstFolder = getWritableFolder(curTab.getDir());
							D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
							if (dstFolder == null) {
								msg(R.string.t_Can_not_save_here);
								isOK = false;
							}
							else {
								// Plain concatenation, so dstFolder.path is expected to end with a
								// separator.
								String path = dstFolder.path + name;
								GFile dstf = newGFile(path);
								curTab.createFolder(dstf);
							}
						}
						return isOK;
					}
				});
			}
		});
	}

	/* Folder in which new items can be created for the given dir, or null if there is none */
	public GFile getWritableFolder(GFile dir) {
		// The virtual roots have nowhere to create items.
		if(dir == dirComputer){
			return null;
		}
		else if(dir == dirNetwork || dir == dirApplications){
			return null;
		}
		else if(dir instanceof LibraryGFile){
			// Created libraries use their first user folder
			GFile ufolder = null;
			// A user library writes into its first user folder.
			List<GFile> ufolders = DirProcessorRunnable.getLibraryUserFolders(this, dir);
			if(ufolders.size() > 0)
				ufolder = ufolders.get(0);
			if(ufolder != null) return ufolder;

			// System libraries
			String type = DirProcessorRunnable.getSystemDirType(dir);
			D.w("type=" + type);
			// A system library writes into the public directory of its type.
			if(type != null){
				File f = Environment.getExternalStoragePublicDirectory(type);
				return new GFile(f, isOnSecondaryStorage(f.getAbsolutePath()), defaultConHolder);
			}

			return null;
		}
		else{
			// Any other folder is its own target.
			return dir;
		}
	}

	/**
	 * Creates a top-level library: parent 0, level 0.
	 */
	protected MenuItem listenNewRootLibrary(MenuItem item) {
		return listenGridMenuItem(item, "New Root Library", new Action() {
			@Override
			public void call() {
				DialogPrompt.show(ct, "Create a library", "New Library", false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						name = name.trim();
						if(name.length() == 0){
							msg("Please fill in the name.");
							return false;
						}
						else {
							ContentValues cv = new ContentValues();
							cv.put(DB.ColLibraries.name_parent_id, 0);
							cv.put(DB.ColLibraries.name_level, 0);
							cv.put(DB.ColLibraries.name_name, name);
							cv.put(DB.ColLibraries.name_path, "library://" + name);
							cv.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
							db.insert("libraries", cv);

							updateLibraryLists();

							msg(R.string.t_Library_created);
							return true;
						}
					}
				});
			}
		});
	}

	protected MenuItem listenPaste(MenuItem item) {
		return listenGridMenuItem(item, "Paste", new Action() {
			@Override
			public void call() {
				// Runs the pending Copy, Cut or Delete into the current folder.
				processFiles();
			}
		});
	}

	/**
	 * Adds one child row per file under the library, with level parent+1 and type FOLDER or FILE
	 * from isDir. The sidebar is rebuilt after each insert.
	 */
	protected void addToLibrary(Integer libraryId, List<GFile> files){
		for(GFile f : files){
			ContentValues cv = new ContentValues();
			Cursor libraryRow = db.getRow("libraries", libraryId.intValue());

			cv.put(DB.ColLibraries.name_parent_id, libraryId);
			cv.put(DB.ColLibraries.name_level, libraryRow.getInt(DB.ColLibraries.index_level) + 1);
			cv.put(DB.ColLibraries.name_name, f.name);
			cv.put(DB.ColLibraries.name_path, f.path);
			cv.put(DB.ColLibraries.name_type, f.isDir ? DB.TYPE.FOLDER : DB.TYPE.FILE);

			libraryRow.close();
			db.insert("libraries", cv);

			updateSidebar();
		}
	}

	protected MenuItem listenGridAddToFavorites(MenuItem item) {
		return listenGridMenuItem(item, "Add To Favorites", new Action() {
			@Override
			public void call() {
				// The Favorites row id is looked up from its values, then the selected grid items
				// are added under it.
				addToLibrary(db.getLibraryRow(db.cvFavorites).getInt(DB.ColLibraries.index_id), gridSelectedItems);

				closeActionMode();
				msg("Shortcut added to favorites");
			}
		});
	}
	protected MenuItem listenGridAddToLibrary(MenuItem item) {
		return listenGridMenuItem(item, "Add To Library", new Action() {
			@Override
			public void call() {
				List<GFile> librarys = new ArrayList<GFile>();
				// Lists libraries only (types LIBRARY and SYSTEM_LIBRARY), recursively, in list
				// view.
				updateLibraryItems(librarys, defaultConHolder, 0, true, "type in("+DB.TYPE.LIBRARY+", "+DB.TYPE.SYSTEM_LIBRARY+")", 1);
				GFileAdapter adapter = new GFileAdapter(activity, null, librarys);

				showListDialog("Libraries", librarys, adapter, new Action1<GFile>() {
					@Override
					public void call(GFile library) {
						// The row id of a GFile is a string and is parsed here.
						int libraryId = Integer.parseInt(library.id);
						addToLibrary(libraryId, gridSelectedItems);
						closeActionMode();
					}
				});
			}
		});
	}

	/**
	 * Prompts for a text file name; an empty name returns false without a message, and a location
	 * without a writable folder shows one.
	 */
	protected MenuItem listenNewTextFile(MenuItem item) {
		return listenGridMenuItem(item, "New Text File", new Action() {
			@Override
			public void call() {
                DialogPrompt.show(ct, t(R.string.t_dialog_new_txt_title), t(R.string.t_dialog_new_txt_name), false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						boolean isOK = false;
						if (name.length() == 0) {
						}
						else {
							GFile dstFolder = getWritableFolder(curTab.getDir());
							D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
							if (dstFolder == null) {
								msg(R.string.t_Can_not_save_here);
							}
							else {
								isOK = true;
								GFile dst = dstFolder.getSubfile(name);
								curTab.createTxtFile(dst);
							}
						}
						return isOK;
					}
				});
			}
		});
	}




    protected MenuItem listenNewConnection(MenuItem item) {
        return listenGridMenuItem(item, "New Connection", new Action() {
            @Override
            public void call() {
                // Opens the connection dialog with empty fields; the last flag is true here and
                // false when editing.
                DialogConnection.show(AnyFragment.this, "", "", "", true);
            }
        });
    }

    protected MenuItem listenViewList(MenuItem item) {
        return listenGridMenuItem(item, "New Folder", new Action() {
            @Override
            public void call() {
                // View, group and sort items pass fixed keys ("list", "tile", "thumb", "name",
                // "parent", "type", "size") to the current tab.
                curTab.setView("list");
            }
        });
    }

    protected MenuItem listenViewTiles(MenuItem item) {
        return listenGridMenuItem(item, "View Tiles", new Action() {
            @Override
            public void call() {
                curTab.setView("tile");
            }
        });
    }

    protected MenuItem listenViewThumbs(MenuItem item) {
        return listenGridMenuItem(item, "View Thumbs", new Action() {
            @Override
            public void call() {
                curTab.setView("thumb");
            }
        });
    }

    protected MenuItem listenGroupName(MenuItem item) {
        return listenGridMenuItem(item, "Group Name", new Action() {
            @Override
            public void call() {
                D.w("");
                // Grouping keys are strings that the document interprets.
                curTab.setGroupBy("name");
            }
        });
    }

    protected MenuItem listenGroupParent(MenuItem item) {
        return listenGridMenuItem(item, "Group Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setGroupBy("parent");
            }
        });
    }

    protected MenuItem listenGroupType(MenuItem item) {
        return listenGridMenuItem(item, "Group Type", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setGroupBy("type");
            }
        });
    }

    protected MenuItem listenGroupSize(MenuItem item) {
        return listenGridMenuItem(item, "Group Size", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setGroupBy("size");
            }
        });
    }

    protected MenuItem listenSortName(MenuItem item) {
        return listenGridMenuItem(item, "Sort Name", new Action() {
            @Override
            public void call() {
                D.w("");
                // Sorting keys are the same strings as the grouping ones.
                curTab.setSortBy("name");
            }
        });
    }

    protected MenuItem listenSortParent(MenuItem item) {
        return listenGridMenuItem(item, "Sort Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setSortBy("parent");
            }
        });
    }

    protected MenuItem listenSortType(MenuItem item) {
        return listenGridMenuItem(item, "Sort Type", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setSortBy("type");
            }
        });
    }

    protected MenuItem listenSortSize(MenuItem item) {
        return listenGridMenuItem(item, "Sort Size", new Action() {
            @Override
            public void call() {
                D.w("");
                curTab.setSortBy("size");
            }
        });
    }

    protected MenuItem listenGridCopy(MenuItem item) {
        return listenGridMenuItem(item, "Copy", new Action() {
            @Override
            public void call() {
                // Marks the selection for DUPLICATE, which also puts the paths on the clipboard;
                // the count comes from gridSelectedItems, which mark_selection leaves filled.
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
                // Marks the selection for MOVE; Paste then moves it into the current folder.
                userAction = UserAction.MOVE;
                mark_selection();
                msg(gridSelectedItems.size() + " items marked for movement");
            }
        });
    }


    /**
     * Deletes after confirmation, by the kind of the first selected item: library rows, saved
     * connections, processes and apps (killed), or files through processFiles.
     */
    protected MenuItem listenGridDelete(MenuItem item) {
        return listenGridMenuItem(item, "Delete", new Action() {
            @Override
            public void call() {
                D.w("");
                userAction = UserAction.DELETE;
                mark_selection();
                // The items stay marked only once the user confirms, so a No leaves none for Paste.
                final List<GFile> toDelete = new ArrayList<>(userMarkedItems);
                userMarkedItems.clear();
                if (gridSelectedItems.size() > 0) {
                    String selectionText = gridSelectedItems.size() > 1 ? gridSelectedItems.size() + " items selected" : gridSelectedItems.get(0).getName();
                    DialogConfirm.show(getActivity(), t(R.string.t_dialog_file_delete_title), t(R.string.t_dialog_file_delete_message, selectionText), new Runnable() {
                        public void run() {
                            // The callback runs later, but gridSelectedItems is still filled
                            // because closeActionMode(false) below does not clear it.
                            if (gridSelectedItems.size() > 0) {
                                GFile tmpFile = gridSelectedItems.get(0);
                                if (tmpFile instanceof LibraryGFile) {
                                    deleteLibraryItems(gridSelectedItems);
                                } else if (tmpFile.isConnection) {
                                    D.w("mMarkedItems.get(0).isConnection=" + tmpFile.isConnection);
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        // Connections are rows in the connections table, deleted
                                        // by id.
                                        db.delete("connections", gridSelectedItems.get(j).id);
                                    }
                                    curTab.refresh();
                                } else if (tmpFile instanceof ProcessGFile) {
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        GFile processGFile = gridSelectedItems.get(j);
                                        if (processGFile instanceof ProcessGFile) {
                                            // Process and app items carry their pid as id and are
                                            // killed by pid and package name.
                                            curTab.killProcess(Integer.parseInt(processGFile.id), ((ProcessGFile) processGFile).packageName);
                                            curTab.refresh();
                                        }
                                    }
                                    curTab.refresh();
                                } else if (tmpFile instanceof AppGFile) {
                                    for (int j = 0; j < gridSelectedItems.size(); j++) {
                                        D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
                                        GFile currentAppGFile = gridSelectedItems.get(j);
                                        if (currentAppGFile instanceof AppGFile) {
                                            curTab.killProcess(Integer.parseInt(currentAppGFile.id), ((AppGFile) currentAppGFile).packageName);
                                            curTab.refresh();
                                        }
                                    }
                                    curTab.refresh();
                                } else {
                                    // userMarkedItems was emptied before the dialog, so the
                                    // confirmed items are restored from the snapshot before
                                    // processFiles runs.
                                    userAction = UserAction.DELETE;
                                    userMarkedItems.clear();
                                    userMarkedItems.addAll(toDelete);
                                    processFiles();
                                }
                            }
                        }
                    });
                }
                // Runs right after the dialog is shown, not after confirmation.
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
                // Closes the strip entry that was long-pressed.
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
                // Kills the process named by the first selected item's host.
                curTab.killProcess(gridSelectedItems.get(0).host);
            }
        });
    }


    protected MenuItem listenTabsUninstal(MenuItem item) {
        return listenTabsMenuItem(item, "Uninstal", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                // Starts the system uninstaller for the package stored in the tab entry's host.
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
                // Opens the system app details for the entry's package.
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

    /**
     * From Gingerbread on uses the details settings action with a package URI; before that the
     * settings class is targeted directly, with "pkg" on Froyo and another extra name below it.
     */
    public void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { //above 2.3
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        startActivity(intent);
    }

    /**
     * Opens the system uninstall screen; if no activity can start, a message is shown.
     */
    public void uninstallProcess(String packageName) {
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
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

                // Clears the selected flags in the current folder first.
                for (Iterator<GFile> iterfilter = curTab.items.iterator(); iterfilter.hasNext(); ) {
                    GFile f = iterfilter.next();
                    f.selected = false;
                }


                for (GFile f : gridSelectedItems) {
                    D.w("listenMultiscreenAdd f.path=" + f.path);
                    // Only folders open, each as a background window.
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
                // Shows the long-pressed document as a window and returns to multi-window mode.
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

    /**
     * Opens a new document through addNewDocAndTab and leaves tabMode as it is.
     */
    protected void multiscreenAddNew() {
        closeActionMode();
        addNewDocAndTab(false, true);
    }

    protected void multiscreenAddNewFullscreen() {
        closeActionMode();
        // select=true makes the new document current in fullscreen mode.
        addNewDocAndTab(true, false);
    }

    protected MenuItem listenTabsMultiscreenRemove(MenuItem item) {
        return listenGridMenuItem(item, "MultiscreenRemove", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);

                closeActionMode();

                // The strip index is used as a document index here.
                AnyDocument doc = tabs.get(curAllTabsIndex);
                minimize(doc);
            }
        });
    }

    /**
     * The flag is cleared before selectPreviousTab so the document is not picked again; then
     * visibility and backgrounds are updated.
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
                // fullscreen=true switches tabMode to FULLSCREEN_WINDOW, showing only this
                // document.
                selectDoc(tabs.get(curAllTabsIndex), true, false);
                msg("Window maximized.");
            }
        });
    }

    protected MenuItem listenGridSelectAll(MenuItem item) {
        return listenGridMenuItem(item, "SelectAll File", new Action() {
            @Override
            public void call() {

                // Toggles: with 5 items of which 2 are selected, 3 get selected and added to
                // gridSelectedItems; when all are already selected the flags of all are cleared.
                int selCount = 0;
                for (int i = 0; i < curTab.items.size(); i++) {
                    GFile currentItem = curTab.items.get(i);
                    if (currentItem.selected == false) {
                        currentItem.selected = true;
                        if (gridSelectedItems.indexOf(currentItem) == -1) gridSelectedItems.add(currentItem);
                        selCount++;
                    }
                }
                // everything was already selected: toggle to deselect all
                if (selCount == 0) {
                    for (int i = 0; i < curTab.items.size(); i++) {
                        GFile currentItem = curTab.items.get(i);
                        currentItem.selected = false;
                    }
                }
                // The list is redrawn and the selection listener runs, which closes the mode when
                // no flag is left.
                curTab.notifyFilesListChanged(false, false);
                if (curTab.onSelectedListener != null)
                    curTab.onSelectedListener.call();

                updateActionBarTitleOnly();
            }
        });
    }

    protected MenuItem listenGridEdit(MenuItem item) {
        return listenGridMenuItem(item, "Edit", new Action() {
            @Override
            public void call() {
                GFile file = gridSelectedItems.get(0);
                closeActionMode();
                // Opens the first item with ACTION_EDIT.
                curTab.openFile(file, false, Intent.ACTION_EDIT, false);
            }
        });
    }

    protected MenuItem listenGridRename(MenuItem item) {
        return listenGridMenuItem(item, "Rename", new Action() {
            @Override
            public void call() {
                final GFile mItem = gridSelectedItems.get(0);
                closeActionMode();
                // Library items use the library rename, saved connections open the connection
                // dialog by id, and anything else gets a rename prompt.
                if (mItem instanceof LibraryGFile) {
                    renameLibraryItem(mItem);
                } else if (mItem.isConnection == true) {
                    if (mItem.id.length() > 0) //received id
                    {
                        DialogConnection.show(AnyFragment.this, "", "", mItem.id, false);
                    }
                } else {
                    if (mItem == null) return;
                    DialogPrompt.show(ct, t(R.string.t_dialog_file_rename_title), mItem.name, false, new Function1<Boolean, String>() {
                        @Override
                        public Boolean run(String s) {
                            Boolean out = true;

                            GFile parent = mItem.getParentFile();

                            // A name equal to the old one, ignoring case, returns true without
                            // renaming.
                            if (s.equalsIgnoreCase(mItem.name))
                                return out;

                            if (s.length() == 0) {
                                msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
                                return false;
                            }

                            final GFile newFile = parent.getSubfile(s);
                            String toPath = newFile.path;
                            D.w("newFile=" + newFile);
                            // Remote targets skip the existence check; a local target that exists
                            // is refused.
                            if (newFile.conType.length() != 0 || !newFile.exists()) {
                                try {
                                    // The result and any error are reported on the UI thread, and
                                    // the prompt returns true either way.
                                    if (mItem.renameTo(toPath)) {
                                        AH.runOnUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                curTab.refresh();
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
                // The MIME type of the first item is used for the whole share.
                String type = Constant.getMIMEType(f);
                // One item goes out with ACTION_SEND, several with ACTION_SEND_MULTIPLE, each with
                // read permission for the receiver.
                if (gridSelectedItems.size() == 1) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);

                    Uri furi = f.getUri(activity);
                    share.putExtra(Intent.EXTRA_STREAM, furi);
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



    // --- Public Methods ---------------------------------------------------------------------

    protected MenuItem listenGridOpenWith(MenuItem miOpenWith) {
        return listenGridMenuItem(miOpenWith, "Open With", new Action() {
            @Override public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                // true asks the document to show an app chooser.
                curTab.openFile(f, true, null, false);
            }
        });
    }

    protected MenuItem listenGridSetDefaultApp(MenuItem miSetDefaultApp) {
        return listenGridMenuItem(miSetDefaultApp, "Set Default App", new Action() {
            @Override public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                // The last flag asks the document to set the chosen app as default.
                curTab.openFile(f, false, null, true);
            }
        });
    }

    protected MenuItem listenGridArchive(MenuItem miArchive) {

        return listenGridMenuItem(miArchive, "Archive", new Action() {
            @Override public void call() {
                final Activity activity = getActivity();
                // Stops when the activity is gone or finishing, since the archiver needs it.
                if (activity == null || activity.isFinishing())
                    return;

                final GFile f = gridSelectedItems.get(0);
                closeActionMode();
                // Only local items (with a File) can be archived; every selected item's File is
                // passed to the archiver.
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
                    // Unzips the first item into its folder through the current tab.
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
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the first item's path as plain text.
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

        return listenGridMenuItem(miOpenLocation, "Open Location", new Action() {
            @Override public void call() {
                D.w("");
                final GFile f = gridSelectedItems.get(0);
                final GFile p;
                // A parentPath with a scheme or starting with "/" is a real folder; anything else
                // opens the computer root.
                if (f.parentPath.indexOf("://") > -1 || f.parentPath.startsWith("/"))
                    p = f.getParentFile();
                else
                    p = dirComputer;
                D.w("selected.parentPath=" + f.parentPath);
                D.w("parent.path=" + p.path);
                // Opens the parent in a new tab with the same view, then scrolls to and selects
                // the item once the folder has loaded without error.
                addNewDocAndTab(p.name,
                        p.path,
                        true, false, true,
                        curTab.viewType, new Runnable2<AnyDocument, Throwable>() {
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
                // Shows the details of the first selected item.
                FileDetailsDialog.show(ct, f);
                closeActionMode();
            }
        });
    }

    protected MenuItem listenMainMenuItem(final MenuItem mi, final String title, final Action action) {
        // The four listen*MenuItem wrappers differ only in the event category; each samples 1 % of
        // clicks.
        return listenMenuItem(mi, "main menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenGridMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "file menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenSidebarMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "sidebar menu", title, action, 0.01f); // 1%
    }

    protected MenuItem listenTabsMenuItem(final MenuItem mi, final String title, final Action action) {
        return listenMenuItem(mi, "tab menu", title, action, 0.01f); // 1%
    }

    /**
     * Errors thrown by the action are reported through handleProcessError; the click is marked as
     * handled in every case.
     */
    protected MenuItem listenMenuItem(final MenuItem mi,
                                      final String eventAction,
                                      final String eventLabel,
                                      final Action action,
                                      final float eventSamplingFrequency) {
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
     * Counts documents whose window flag is set.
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
        // Ids of 0 or less give null; load errors are reported and give null.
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

    /**
     * Walks the tree to clear drawable callbacks and remove child views; AdapterView is skipped
     * because it does not support removeAllViews.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // --- Text formatting --------------------------------------------------------------------

    protected String t(String txt) {
        // Looks the name up as a string resource; an unknown name gives 0, which t(int) rejects
        // with an Error.
        int id = getResources().getIdentifier(txt, "string", getActivity().getPackageName());
        return t(id);
    }

    public String t(int r, String... vars) {
        if (r == 0)
            throw new Error("invalid resourceId=" + r);

        // Loads the string and fills in $1, $2, and so on with vars.
        return replace(getResources().getString(r), vars);
    }

    // replaces $1, $2, ... with the given values
    protected String replace(String t, String... vars) {
        // Example: "$1 of $2" with "3" and "5" gives "3 of 5".
        if (vars.length > 0) {
            for (int i = 0; i < vars.length; i++) {
                t = t.replace("$" + (i + 1),
                        vars[i]);
            }
        }
        return t;
    }

    public int pxFromDp(float df) {
        return activity.pxFromDp(df);
    }

    // --- Progress Bar Management ------------------------------------------------------------------/


    public void onStartProgress(String msg, int maxProgress) {
        // Pushes a new step, sets the bar's maximum and fades the bar and text in at once.
        statusSteps.add(new StatusStep(msg, maxProgress));

        isInProgress = true;
        isProgressCanceled = false;

        _updateStatusText();

        statusProgress.setMax(maxProgress);

        statusView.bringToFront();
        statusView.setVisibility(View.VISIBLE);

        if (statusProgressFader != null)
            statusProgressFader.fadeTo(1f, 0);
        if (statusTextFader != null)
            statusTextFader.fadeTo(1f, 0);
    }

    public void onProgress(String msg, int progress) {
        // msg is not used; the progress goes to the bar and the newest step.
        statusProgress.setProgress(progress);

        if (statusSteps.size() > 0)
            statusSteps.get(statusSteps.size()-1).progress = progress;

        _updateStatusText();
    }

    /**
     * One line per step, oldest first, in lower case, with "(" + Str.progress(progress, max) + ")"
     * once a step has progress: steps "Copying" at 3 of 10 and "Reading" at 0 give two lines, the
     * second only "reading".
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
        // Searches from the newest step and removes that step and all steps after it: ending "B"
        // in [A, B, C] leaves [A] and keeps the bar shown. An unknown label removes nothing.
        if(msg != null) {
            for(int i = statusSteps.size()-1; i >= 0; i--) {
                StatusStep step = statusSteps.get(i);
                if(step.label.equals(msg)) {
                    statusSteps = new ArrayList<StatusStep>(statusSteps.subList(0, i)); // remove C but leave A B
                    break;
                }
            }
            if(statusSteps.size() > 0) { // still has phases
                // keep the loading bar shown
                return;
            }
        } else {
            // null ends every step.
            statusSteps.clear();
        }

        // Reached when no steps remain; both flags reset and the bar and text fade out over 100
        // ms.
        isInProgress = false;
        isProgressCanceled = false;

        if (statusProgressFader != null)
            statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
        if (statusTextFader != null)
            statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
    }

    protected void cancelCurrentProgress() {
        // Only sets the flag; the running work must poll it.
        isProgressCanceled = true;
    }

    // === Settings ==========================================================================================================================

    public void _loadSettings() {
        _loadSettings(true, null);
    }

    /**
     * Reads every setting, writes the default for "tasks_on" once if missing, and pushes the new
     * values to all documents; errors are reported.
     */
    public void _loadSettings(boolean initial, Integer whatsnewOn) {
        try {
            final SharedPreferences se = getSettings();

            settWhatsNewOn = se.getInt("whatsnew_on", 0);
            settShowHidden = se.getBoolean("show_hidden", false);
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
        // commit() writes synchronously.
        final SharedPreferences.Editor se = getSettings().edit();
        se.putBoolean(name, value);
        se.commit();
    }


    public SharedPreferences getSettings() {
        return activity.getSettings();
    }

    // === Error handling ====================================================================================================================

    @Override
    public void handleProcessError(Throwable exc) {
        handleProcessError(exc, null);
    }

    /**
     * Reports the error with a timestamp to analytics, shows a toast unless exiting, and ends the
     * progress when called on the main thread. The toast falls back to the class name when the
     * message is null, empty or "null", e.g. "Error: NullPointerException".
     */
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
            msg("Error: " + ((m == null || m.length() == 0 || m.equals("null")) ? exc.getClass().getSimpleName() : m));

            if (isInProgress && Looper.myLooper() == Looper.getMainLooper())
                onEndProgress();
        }

        // Cleared on every thread, including when the progress bar was not ended.
        isInProgress = false;

    }

    /**
     * Builds a context string for the report; each probe has its own try so a failing probe
     * appends a short error instead of ending the report.
     */
    public String getExceptionInfo(Throwable exc, String info, boolean shortMsg) {
        final StringBuilder sb = new StringBuilder();

        try {

            //* -- main info
            sb.append("[BEFrag]");
            sb.append(" tool=");

            sb.append('-');

            if (info != null)
                sb.append(", extra=" + info);


            //* add nr of docs
            try {
                sb.append(", docs=(" + tabs.size() + ")");
            } catch(Throwable e) {
                ErrorDescriptor.appendShortError(sb, "##docs:", e);
            }

            try {
                //* mem info
                if (exc instanceof OutOfMemoryError) {
                    // For OutOfMemoryError adds total, free and max heap plus the app memory
                    // class.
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
                if (sb.toString().contains("Data recycling could not be completed")
                        || sb.toString().contains("Insufficient free space left on device")) {
                    final StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                    // Each block count is widened to long before multiplying: 3,000,000 blocks of
                    // 4096 bytes is about 12.3 GB, past the int range.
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

            // D.getExceptionInfo combines the exception with the context string.
            return D.getExceptionInfo(exc, sb.toString());
        } catch(Throwable e) {
            ErrorDescriptor.appendShortError(sb, "##", e);
            return sb.toString();
        }
    }

    // === Sidebar ======================================================================================

    protected void updateSidebar() {
        // Rebuilds the items and refits the list height.
        updateSidebar(true);
        _adjustDrawerListHeight();
    }

    // rebuilds the sidebar items from the library items, reloading those first when asked
    protected void updateSidebar(boolean clearList) {
        // The list is cleared in place because sidebarAdapter holds the same object.
        sidebarItems.clear();

        if (clearList)
            updateSidebarLibraryItems();

        for (int i = 0; i < sidebarLibraryItems.size(); i++)
            sidebarItems.add(sidebarLibraryItems.get(i));

        if (sidebarAdapter != null) {
            sidebarAdapter.notifyDataSetChanged();
        }

    }

    /**
     * dp to pixels, rounded: 7 dp at density 3 gives (int) 21.5 = 21.
     */
    public int px(double dp) {
        return (int) (dp * activity.getBaseContext().getResources().getDisplayMetrics().density + 0.5);
    }

    public void updateSidebarLibraryItems() {

        // * construct
        sidebarLibraryItems.clear();

        // Starts at parent 0 and recurses, so the sidebar shows the whole library tree flattened.
        updateLibraryItems(sidebarLibraryItems, defaultConHolder, 0, true, null, 0);
    }

    /**
     * Adds rows under parentId depth-first, each row followed by its own children, ordered by
     * type, order_id and id. Only library rows are descended into, and system-library rows also
     * set the matching dir fields. Errors show a message and keep what was added.
     */
    public void updateLibraryItems(final List<GFile> list, final ConnectionHolder defaultConHolder, final int parentId, final boolean recursive,
                                   final String addSqlCondition, final int viewType) {
        try {
            Cursor c = db.query("SELECT * FROM libraries WHERE parent_id=" + parentId + " " + (
                    addSqlCondition != null ? " and (" + addSqlCondition + ") " : "") + "ORDER BY type, order_id asc, id asc", false);
            // moveToFirst comes before the count check, so an empty cursor skips the loop.
            c.moveToFirst();

            if (c.getCount() > 0) {
                do {
                    GFile fi = GFileFactory.newGItem(this, c, defaultConHolder, viewType);
                    list.add(fi);
                    final int id = c.getInt(DB.ColLibraries.index_id);
                    final String name = c.getString(DB.ColLibraries.index_name);
                    final int type = c.getInt(DB.ColLibraries.index_type);
                    // Matching is by stored name, so renaming a system library would unlink its
                    // dir field; renameLibraryItem refuses system libraries.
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

                    // Folders and files are leaves; only libraries have children here.
                    if (recursive) {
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
        // The same list object is kept and refilled.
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
                    // Column indices follow the SELECT list order.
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
            c.close();
        } catch(Throwable exc) {
            msg("ERROR: unable to load saved connections. If this problem persists, please reinstall this app.");
        }
    }


    /**
     * Loads the connections on first use and returns the first one whose conType and host both
     * match, or null.
     */
    public ConnectionData getConnectionData(String conType, String host) {
        if (mConnections == null)
            reloadConnections();

        for (int i = 0; i < mConnections.size(); i++) {
            ConnectionData cd = mConnections.get(i);
            if (cd.conType.equals(conType) && cd.host.equals(host))
                return cd;
        }

        return null;
    }

    /**
     * Matches by id string; null when no connection has it.
     */
    public ConnectionData getConnection(String sconid) {
        D.i("getConnection(" + sconid + ")");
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

    /**
     * Switching off goes through closeActionMode(false), which keeps gridSelectedItems.
     */
    public void setMultiSelectGrid(boolean on) {
        if (on) {
            gridActionModeActive = true;
            startGridActionMode();
        } else {
            gridActionModeActive = false;
            closeActionMode(false);
        }
    }


    /**
     * Copies the flagged items from gridSelectedItems into userMarkedItems and closes the mode.
     * For DUPLICATE the paths are also put on the clipboard joined by "|", e.g. "/a|/b".
     */
    public void mark_selection ()
    {
        D.w ("mMarkedItems.size()=" + gridSelectedItems.size ());
        userMarkedItems.clear ();
        String s = "";
        for (int i = 0; i < gridSelectedItems.size (); i++)
        {
            GFile li = gridSelectedItems.get (i);
            if (li.selected)
            {
                userMarkedItems.add (li);
                s += (s.length () > 0 ? "|" : "") + li.path;
            }
        }
        setMultiSelectGrid (false);
        D.w ("(2)mMarkedItems.size()=" + gridSelectedItems.size ());
        if (userAction == AnyFragment.UserAction.DUPLICATE)
        {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (s.length () > 0)
            {
                clipboard.setText (s);
            }
        }
    }

    /**
     * Clears the flags while holding the list's monitor and redraws the grid.
     */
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
    /**
     * Clears gridSelectedItems too only when resetMarked is set.
     */
    public void deselect (boolean resetMarked)
    {
        D.i ("");
        if (resetMarked)
            gridSelectedItems.clear ();
        deselectGridItems ();
    }

    public void updateTasks ()
    {
        tabsAppsItems.clear();
    }
    /**
     * Wraps a running process as a grid item with the shared activity manager.
     */
    public GFile getProcessGFile(String packagename, int pid)
    {
        return new ProcessGFile(getActivity(), actMan, packagename, pid, defaultConHolder);
    }

    void tabsAdd (String nameId)
    {
        addNewDocAndTabMaximized();
    }
    /**
     * Clears every folder entry's flag and writes a selected clone of doc's folder at curTabIndex;
     * the clone keeps the flag off the document's own GFile. curTabIndex must already point at
     * doc.
     */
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
                tabsFoldersItems.set (curTabIndex, t);
            }
        }
        tabsUpdate ();
    }
    /**
     * Rebuilds every folder entry from tabs, flagging the one at curTabIndex.
     */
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
            t.selected = i == curTabIndex;
            tabsFoldersItems.add (t);
        }
        tabsUpdate ();
    }
    /**
     * Copies the folder entries into the strip list and appends the progress entry once an
     * operation has run longer than the delay.
     */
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
        // With a start at t, a refresh at t + 1500 ms shows no progress tab; the worker's refresh
        // after its 2000 ms sleep does.
        if (actionInProgress)
        {
            long duration = System.currentTimeMillis() - actionStartedTime;
            D.w ("duration=" + duration);
            if (duration > actionStartedDelayedTabMs) {
                D.w("progress tab displayed");
                tabsAllItems.add(tabProgressItem);
            }
        }
        allTabsAdapter.notifyDataSetChanged();
    }
    /**
     * Strip index to action: a folder entry selects or, when already current and allowed,
     * minimizes; the entry right after the folders is the progress tab while an operation runs;
     * any later index is a process entry.
     */
    protected void tabsSelect (int newIndex, boolean minimizeIfAlreadySelected)
    {
        if (newIndex < tabsFoldersItems.size ()) //dirs tab
        {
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
            // Shows the progress dialog and keeps the progress entry flagged.
            tabProgressItem.selected = true;
            tabsUpdateCurrentTab(curTab);
            userActionDialogProgress.show();
        }
        else //apps/processes tabs
        {
            // Remaining entries are cast to ProcessGFile.
            ProcessGFile newApp = (ProcessGFile) tabsAllItems.get(newIndex);
            switchToProcess(newApp.packageName, newApp.name);
        }
    }
    /**
     * For this app's own package a new maximized tab opens only when the current tab shows the
     * applications root; any other package is launched.
     */
    public void switchToProcess(String packagename, String appName)
    {
        if (packagename.equals(activity.getPackageName()))
        {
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
    /**
     * Shows each document by the current tabMode, colours the current one with the active
     * background and the others with the inactive one, and refreshes each view type.
     */
    protected void updateDocVisibilityAndBkgr()
    {
        for (AnyDocument doc : tabs)
        {
            doc.setVisibility (tabMode == TabMode.FULLSCREEN_WINDOW ? doc == curTab : doc.isWndVisible());
            int attrId = doc == curTab ? R.attr.backgroundActiveColor : R.attr.backgroundInactiveColor;
            doc.getView().setBackgroundColor(AH.getColorFromThemeAttr(ct, attrId));
            doc.updateViewType();
        }
    }
    protected void setCurrentWindowToFullscreen()
    {
        // Stays in this mode until a multi-window action sets it back.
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
            // setCurTab must find the document in tabs; a document that was never added leaves
            // curTabIndex at -1.
            setCurTab(doc);
            if (curTabIndex == -1)
                throw new Error("You can not select a doc before adding it to tabs!");
            // Selecting always makes the window visible again.
            doc.setWindowVisible(true);

            if (fullscreen)
                setCurrentWindowToFullscreen();

            updateDocVisibilityAndBkgr();
            // The strip entry is updated after visibility so the selected flag follows the new
            // current tab.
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

    /**
     * Runs the pending operation on userMarkedItems into the writable folder for the current
     * location, on a worker thread, with one row in the shared progress dialog. The strip shows a
     * progress tab once it has run past actionStartedDelayedTabMs.
     */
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
            // Target for the operation, e.g. the first user folder of a library; null shows an
            // error below.
            final GFile destination = getWritableFolder(curTab.getDir());
            if (destination != null)
            {
                actionInProgress = true;
                actionStartedTime = System.currentTimeMillis();
                D.w ("#action started#");
                // Sleeps for the delay and refreshes the strip on the UI thread so the progress
                // entry can appear.
                new Thread (new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        D.w ("#action started thread#");
                        try
                        {
                            Thread.sleep (actionStartedDelayedTabMs);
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
                                tabsUpdateCurrentTab (curTab);
                            }
                        });
                    }
                }).start ();


                if (userActionDialogProgress == null)
                    userActionDialogProgress = new DialogProgress(this);
                // Each operation gets its own row, which later callbacks update and remove.
                final ProgressGFile gfProgress = userActionDialogProgress.addProcess();
                gfProgress.name = "Loading...";


                // Removes this operation's row, recomputes actionInProgress from the rows left,
                // and refreshes the folder and the strip; end and cancel both run it on the UI
                // thread.
                final Runnable onCancelProcessAction = new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        D.w ("");
                        userActionDialogProgress.removeProcess(gfProgress);
                        userActionDialogProgress.notifyDataSetChanged();
                        actionInProgress = userActionDialogProgress.items.size() > 0;
                        curTab.refresh();
                        tabsUpdateCurrentTab (curTab);
                    }
                };
                // Copied so that clearing userMarkedItems below does not affect the worker.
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
                        // Each new source file resets the row's name, size, icon and ETA.
                        updateProgressDialogAction(gfProgress, 0L, f, status);
                    }

                    @Override
                    public void onEndProgress ()
                    {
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
                        // After detachment no UI work is posted.
                        if (activity == null)
                            return;
                        AH.runOnUI (new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                // Errors from a cancelled holder are not shown.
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
                // A holder per operation, so pausing or cancelling touches only this transfer;
                // byte progress comes in through updateProgress.
                GConnectionHolder ch = new GConnectionHolder(this)
                {
                    @Override
                    public void updateProgress(String op, String status, long total, String details)
                    {
                        // A FAILED update is passed to onError; a user cancel keeps just the
                        // detail text, any other failure gets "Operation failed. " in front.
                        if (status == "FAILED")
                            processFilesRunnable.onError(new Error((details.equals("Operation canceled by user") ? "" : "Operation failed. ") + details));

                        updateProgressDialogAction (gfProgress, total, null, null);
                    }
                };
                processFilesRunnable.setConnectionHolder (ch);
                gfProgress.connHolder = ch;
                // Created here but started only after the dialog callbacks are wired and the
                // dialog is shown.
                final Thread workthread = new Thread (processFilesRunnable);
                // Dialog callbacks in order: cancel all, close the dialog, pause or resume one
                // row, cancel one row.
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
                            // Cancels the holder of every row in the dialog, not only this
                            // operation's.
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
                            tabProgressItem.selected = false;
                            tabsUpdateCurrentTab (curTab);
                        }
                    },
                    new Runnable1<ProgressGFile>()
                    {
                        @Override
                        public void run (ProgressGFile f)
                        {
                            D.w ("");
                            BasicConnection bc = f.connHolder.getBasicCon();
                            // Pausing the shared holder would stall other browsing, so such a row
                            // is treated as a broken state.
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

                            // Toggles: a running row pauses and a paused one resumes.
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
                // Started last, once every callback is set.
                workthread.start ();
            }
            else
            {
                // The message verb is "move" for MOVE, "duplicate" for DUPLICATE and "process"
                // otherwise.
                String verb = userAction == AnyFragment.UserAction.DUPLICATE ? "duplicate" : "process";
                msg("You can not " + (userAction == AnyFragment.UserAction.MOVE ? "move" : verb) + " files here");
            }
            // For MOVE and DELETE the marks are cleared even while the worker still runs, since it
            // works on selFiles.
            if (userAction != AnyFragment.UserAction.DUPLICATE)
                // keep selected files after duplicating
                userMarkedItems.clear();
        }
    }
    /**
     * A non-null srcFile starts a new file on the row. Redraws are throttled to one every 500 ms:
     * calls at t, t+200 and t+600 ms redraw at t and t+600 only. The file data from a skipped call
     * is still kept.
     */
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
        if (time - lastProgressDialogUpdateTimeMs > 500)
        {
            lastProgressDialogUpdateTimeMs = time;
            f.progress = progress;
            f.calcEstimatedTime(ct);
            // Fraction done, e.g. 300 of 1200 bytes gives 0.25; a zero total draws 0.
            drawIcon(tabProgressItem, f.total > 0 ? (float)f.progress / f.total : 0);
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

    /**
     * Redraws the progress tab icon from the base bitmap: a rounded gradient bar whose width
     * follows progress and a centred white percentage, e.g. 0.375 gives "37%".
     */
    void drawIcon (GFile item, float progress)
    {
        if (activity == null)
            return;

        Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.progress_48dp);
        if (src != null)
        {
            // The decoded bitmap is immutable, so a mutable copy is drawn on and the original is
            // recycled.
            Bitmap bmp = src.copy(src.getConfig(), true);
            src.recycle();
            Canvas canvas = new Canvas(bmp);
            float rad = px(1);
            float x = px(0);
            float y = px(7);
            // The bar spans the full height minus 7 dp at top and bottom.
            RectF rectf = new RectF(x, y, (bmp.getWidth() - x) * progress, bmp.getHeight() - px(7));
            Shader shader = new LinearGradient(0, bmp.getWidth(), 0, 0, tabProgressItemStartColor, tabProgressItemEndColor, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            canvas.drawRoundRect(rectf, rad, rad, paint);
            Paint mTextPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(px(14));
            String str = (int)(progress * 100) + "%";
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(str, 0, str.length(), bounds);
            // Centres the text box horizontally and puts the baseline so the text sits near the
            // middle.
            int sx = (bmp.getWidth() - bounds.width()) / 2;
            int sy = (bmp.getHeight() + bounds.height()) / 2;
            canvas.drawText(str, sx, sy, mTextPaint);
            item.icon = new BitmapDrawable(activity.getResources(), bmp);
        }
    }

    public void updateDrivesAndSidebarItems()
    {
        updateDrives();
        // Only an empty sidebar is rebuilt, on the UI thread.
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
    /**
     * Rebuilds every drive list. On Android 11 and later volumes come from StorageManager plus
     * /system and /mnt/runtime as system volumes; earlier, from fixed partitions, AH,
     * StorageOptions, /mnt and a USB path. Each is probed by getDrive, deduplicated by addDrive,
     * summed into driveSystem and grouped into disks.
     */
    public void updateDrives ()
    {
        D.i("");
        mDrives = new ArrayList<>();
        systemDrives = new ArrayList<>();
        disks = new ArrayList<>();
        mAllDrives = new ArrayList<>();
        biggest_total = 0;
        systemUsed = 0;
        systemTotal = 0;
        List<VolumeInfo> volumes = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume storageVolume : storageManager.getStorageVolumes ())
            {
                D.w("#storageVolume=" + storageVolume);
                // A volume that is not mounted, such as a removed card, has no directory.
                if (storageVolume.getDirectory() == null)
                    continue;
                String label = storageVolume.getDescription(activity);
                String path = storageVolume.getDirectory().getAbsolutePath();
                Boolean defaultVolume = storageVolume.isPrimary();
                String state = storageVolume.getState();
                // Volumes from StorageManager are marked as drives.
                VolumeInfo v = new VolumeInfo(label, path, defaultVolume, state, true);
                volumes.add(v);
            }
            // Added as system volumes so their size counts toward driveSystem.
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
            // /data is marked as a drive, but getDrive routes it to dirApplications.
            VolumeInfo data = new VolumeInfo ("/data", true);
            volumes.add (data);

            try
            {
                // A failure here only loses the volumes AH would report.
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
            if (files != null)
                for (File f : files)
                    volumes.add (new VolumeInfo (f.getAbsolutePath (), true));
            volumes.add (new VolumeInfo ("/sdcard/usbStorage", true));

        }


        for (int i = 0; i < volumes.size (); i++)
            getDrive(volumes.get(i));

        // "/storage" has no "usb" in it, so getDrivesFromPath returns at once for this call.
        getDrivesFromPath ("/storage", 0);

        // Dedup happens here: the first of each same-path or same-size group wins.
        for (GFile i : mAllDrives)
            addDrive(i);

        // Root entry for the summed system volumes; its label differs on Android 11 and later.
        driveSystem = new GFile(
                "/", false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? t(R.string.t_Internal_system_storages) : t(R.string.t_System_Disks), true, defaultConHolder, true, R.attr.systemIcon);
        driveSystem.progress = systemUsed;
        driveSystem.total = systemTotal;
        mDrives.add(driveSystem);

        // With sett_realhdd_on the bars share the largest total as scale; otherwise each drive is
        // scaled by its own total.
        for (int i = 0; i < mDrives.size(); i++)
            mDrives.get(i).biggest_total = sett_realhdd_on ? biggest_total : mDrives.get(i).total;

        // Real disks
        GFile allDisks = new GFile("/", true, defaultConHolder);
        // First disk entry: primary volumes and driveSystem are summed into it.
        disks.add (allDisks);


        for (GFile drive : mDrives)
        {
            // Example: a 64 GB primary volume and 8 GB of system volumes give one disk of 72 GB; a
            // removable card gets its own disk.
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


	protected enum MenuType{
		MainMenu,
		LayerMenu,
		OptionsMenu
	}


	class FilterOptionData
	{
		public int id;
		public SeekBar seek;

		public FilterOptionData(int id, SeekBar seek)
		{
			this.id = id;
			this.seek = seek;
		}
	}


	public enum MSG
	{
		onProgress,
		onEndProgress,
		onError,
		onStartProgress
	}


	/**
	 * Thumb columns are ITEM_THUMB_WIDTH dp wide, all other views 145 dp; a null view type throws.
	 */
	public int getColumnWidth(String viewType)
	{
		if (viewType == null)
			throw new Error("viewType=" + viewType);

		if (viewType.equals("thumb"))
			return AH.px(ct, ITEM_THUMB_WIDTH);
		else if (viewType.equals("tile"))
			return AH.px(ct, 145);
		else
			// list | detail
			return AH.px(ct, 145);
	}

	/**
	 * false here; handleBackPressed checks it first.
	 */
	protected boolean isDrawerOpened()
	{
		return false;
	}

	protected void closeDrawer()
	{
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Builds the loader for a document's folder; error receives the document and any failure.
	 */
	public DirProcessorRunnable getNewDirProcessor(AnyDocument data, GFile file, Runnable2<AnyDocument, Throwable> error)
	{
		return new DirProcessorRunnable(data, file, error);
	}

	/**
	 * True when a drive that needs document-file permissions is a path prefix of path;
	 * updateDrives must have run, or an Error is thrown.
	 */
	public boolean isOnSecondaryStorage(String path)
	{
		if (mDrives == null)
			throw new Error("invalid state: mDrives=" + mDrives);
		for (GFile drive : mDrives)
			if (drive.needsDocumentFilePermissions && path.startsWith(drive.path))
				return true;

		return false;
	}

	protected boolean isWritable(String dir)
	{
		File file = new File(dir);
		// Tests write access for this process through File.canWrite.
		return file.canWrite();
	}

	protected void getDrive(VolumeInfo volumeInfo)
	{
		// Top-level volumes start at depth 0 with no forced name.
		getDrive(volumeInfo, 0, "");
	}

	/**
	 * reads the size of a volume and adds it to the list of drives
	 */
	protected void getDrive(VolumeInfo volumeInfo, int depth, String forcedName)
	{
		// Any failure, such as a path StatFs cannot read, skips the volume silently.
		try
		{
			StatFs stat = new StatFs(volumeInfo.path);

			long available;
			long total;
			// From API 18 bytes are read directly; earlier, blockSize is a long so block counts
			// multiply without int overflow, e.g. 4096 by 1,000,000 gives 4,096,000,000.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				available = stat.getFreeBytes();
				total = stat.getTotalBytes();
			} else
			{
				long blockSize = stat.getBlockSize();
				available = blockSize * stat.getFreeBlocks();
				total = blockSize * stat.getBlockCount();
			}
			long used = total - available;

			// /data fills the applications root instead of a drive and counts toward
			// biggest_total.
			if (volumeInfo.path.equals("/data"))
			{
				GFile dirDrive = dirApplications;
				dirDrive.progress = used;
				dirDrive.total = total;
				dirDrive.name = t(R.string.t_Installed_applications);
				dirDrive.parentPath = "Applications";
				dirDrive.parentName = "Applications";
				biggest_total = Math.max(biggest_total, dirDrive.total);
			} else if (total > 0)
			{
				// drive
				if (volumeInfo.isNonSystemDrive && !isWritable(volumeInfo.path) && !pathContainsFolder(volumeInfo.path, "storage")
						&& !pathContainsFolder(volumeInfo.path, "sdcard") && !pathContainsFolder(volumeInfo.path, "usb"))
					volumeInfo.isNonSystemDrive = false;

				// A drive that is not writable and has no "storage", "sdcard" or "usb" folder in
				// its path has just been demoted: "/mnt/secure" becomes a system volume,
				// "/storage/emulated/0" stays a drive.
				if (volumeInfo.isNonSystemDrive)
				{
					// The second argument is true only when the volume is known not to be primary.
					GFile dirDrive = new GFile(volumeInfo.path, volumeInfo.primary != null && !volumeInfo.primary, defaultConHolder);
					dirDrive.setIsDrive(true);
					dirDrive.progress = used;
					dirDrive.total = total;
					dirDrive.parentPath = "Drives";
					dirDrive.parentName = "Drives";
					dirDrive.iconAttrId = R.attr.diskIcon;
					dirDrive.isPrimaryVolume = volumeInfo.primary != null ? volumeInfo.primary : false;

					if (volumeInfo.name != null)
						dirDrive.name = volumeInfo.name;
					else
					{
						if (forcedName.length() > 0)
							dirDrive.name = forcedName;
						else
							dirDrive.name = t(R.string.t_Removable_Disk);
						// Primary volumes and "/mnt/sdcard" are named Local Disk, overriding a
						// forced name.
						if ((volumeInfo.primary != null && volumeInfo.primary) || volumeInfo.path.equals("/mnt/sdcard"))
							dirDrive.name = t(R.string.t_Local_Disk);
					}

					mAllDrives.add(dirDrive);
				} else
				{
					// A system volume is recorded and also scanned for USB folders below it.
					GFile dirDrive = new GFile(volumeInfo.path, volumeInfo.primary != null && !volumeInfo.primary, defaultConHolder);
					dirDrive.isNonSystemDrive = false;
					dirDrive.progress = used;
					dirDrive.total = total;
					mAllDrives.add(dirDrive);

					getDrivesFromPath(volumeInfo.path, depth);
				}
			}

		} catch (Throwable t)
		{
			// volumes that can't be read are skipped
		}
	}

	/**
	 * Adds a drive unless one with the same path or size is already listed; system volumes go to
	 * systemDrives and into the system sums instead.
	 */
	protected void addDrive(GFile newDrive)
	{
		boolean exists = driveExists(newDrive, mDrives);

		if (!exists)
		{
			if (newDrive.isNonSystemDrive)
			{
				biggest_total = Math.max(biggest_total, newDrive.total);
				mDrives.add(newDrive);
			} else
			{
				// System volumes are checked against systemDrives separately.
				exists = driveExists(newDrive, systemDrives);
				if (!exists)
				{
					D.w("adding system drive: " + newDrive.path + ", " + GFileAdapter.fileSize(newDrive.total));
					systemDrives.add(newDrive);
					systemUsed += newDrive.progress;
					systemTotal += newDrive.total;
				}
			}
		}
	}

	/**
	 * Matches whole path segments: "/mnt/usb" and "/a/sdcard/b" match, "/mnt/usbdisk" does not.
	 */
	boolean pathContainsFolder(String path, String folder)
	{
		return (path.endsWith("/" + folder) || path.contains("/" + folder + "/"));
	}

	void getDrivesFromPath(String path, final int depth)
	{
		// At most three levels below the starting volume are scanned.
		if (depth >= 3)
			return;
		// Only paths containing "usb" in any case are scanned.
		if (path.toLowerCase(Locale.US).indexOf("usb") == -1)
			return;

		File[] files = new File(path).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Each child is probed as a drive named after its folder with a capital first
				// letter.
				getDrive(new VolumeInfo(file.getAbsolutePath(), true), depth + 1, Str.capitalize(file.getName()));
			}
		}
	}

	/**
	 * Duplicate when the path is equal, or when totals are equal and used space differs by at most
	 * 1 MiB (1048576 bytes): two mounts of one card differing by 4 KB count as one.
	 */
	private boolean driveExists(GFile newDrive, List<GFile> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			GFile curDrive = list.get(i);
			long free = Math.abs(curDrive.progress - newDrive.progress);
			if (curDrive.path.equals(newDrive.path) || (curDrive.total == newDrive.total && free <= 1048576)) // 1MB diff
				return true;
		}

		return false;
	}

	/**
	 * @return always 0 if the connType value isn't found
	 */
	public int getConTypeValueIndex(String connType)
	{
		// Linear search by exact match; an unknown type gives index 0, the first entry.
		for (int i = 0; i < connTypesValues.length; i++)
		{
			String value = connTypesValues[i];
			if (value.equals(connType))
				return i;
		}
		return 0;
	}

	/**
	 * Called at the end of onCreateView, once views, sidebar and connections exist.
	 */
	protected abstract void initCustomListeners();

	protected boolean isSearchAction()
	{
		return false;
	}

	protected void onWhatsNewClosed()
	{
		// Starts the current tab's first load.
		curTab.onFirstRefresh();
	}

	// fits the sidebar list height to its items
	protected void _adjustDrawerListHeight()
	{
		// Nothing to fit after detachment.
		if (activity == null)
			return;

		if (sidebarItems != null)
		{
			ViewGroup.LayoutParams params = sidebarListView.getLayoutParams();
			View firstItem = sidebarListView.getChildAt(0);
			if (firstItem != null)
			{
				int itemHeight = firstItem.getHeight();
				int dividerHeight = sidebarListView.getDividerHeight();
				// The first row's height is used for all rows: 6 rows of 48 px with a 2 px divider
				// give 6 × 50 − 2 = 298 px.
				params.height = sidebarItems.size() * (itemHeight + dividerHeight) - dividerHeight;
				sidebarListView.setLayoutParams(params);
			}
		}
		sidebarAdapter.notifyDataSetChanged();
	}

	/**
	 * The base class's strip over documents; a click selects the document at that position and
	 * larger positions are ignored. No long press is wired.
	 */
	@Override
	protected TabsAdapter<AnyDocument> getNewTabAdapter()
	{
		return new ActionBarTabsAdapter<>(tabs, tabsHaveIcons, activity, menuToolbar, new Action1<Integer>()
		{
			@Override
			public void call(Integer pos)
			{
				D.w("position=" + pos);
				if (pos < tabs.size())
					selectDoc(tabs.get(pos), false);
			}

		}, null);
	}



	/**
	 * Action mode for the new-tab button: one item adds a windowed document, the other a
	 * fullscreen one.
	 */
	protected final class NewTabActionMode extends ActionModeListener
	{
		public NewTabActionMode(ActionModeCompat mode)
		{
			super(mode, "newTab");
		}


		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.menu_newtab, menu);

			MenuItem item;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenTabsMultiscreenAddNew(item);

			item = menu.findItem(R.id.action_Fullscreen);
			listenTabsMultiscreenAddNewFullscreen(item);

			return true;
		}

		// Called to refresh the CAB
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// false tells the platform the menu was not changed.
			return false; // Return false if nothing is done
		}

		// Called when the user clicks a save button or presses enter
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// nothing
			return true;
		}

	};


	/**
	 * Action mode for a long-pressed strip entry, bound to curAllTabsIndex: window items for
	 * folder tabs, app items for process entries.
	 */
	protected final class TabsActionMode extends ActionModeListener
	{
		public TabsActionMode(ActionModeCompat mode)
		{
			super(mode, "tabs");
		}


		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.menu_tabs, menu);

			MenuItem item;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenTabsMultiscreenAdd(item);

			item = menu.findItem(R.id.action_MultiscreenRemove);
			listenTabsMultiscreenRemove(item);

			item = menu.findItem(R.id.action_Fullscreen);
			listenTabsFullscreen(item);

			item = menu.findItem(R.id.action_Properties);
			listenTabsProperties(item);

			item = menu.findItem(R.id.action_Uninstal);
			listenTabsUninstal(item);

			item = menu.findItem(R.id.action_Close);
			listenTabsClose(item);

			// allow showing only visible windows
			boolean isTabItem = curAllTabsIndex < tabsFoldersItems.size();
			// Entries past the folder tabs have no document, so only the app items apply to them.
			AnyDocument tabData = isTabItem ? tabs.get(curAllTabsIndex) : null;
			getMultiWindowsOpened();
			// Example: a visible window in MULTI_WINDOWS shows Remove and Fullscreen but not Add;
			// a hidden window shows Add and Fullscreen; the fullscreen one shows only Add.
			boolean isHidden = isTabItem && !tabData.isWndVisible();
			boolean isWindowed = isTabItem && tabData.isWndVisible() && tabMode != TabMode.FULLSCREEN_WINDOW;
			boolean isFullscreen = isTabItem && tabData.isWndVisible() && tabMode == TabMode.FULLSCREEN_WINDOW;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenRemove);
			item.setVisible(isTabItem && !isHidden && !isFullscreen);

			item = menu.findItem(R.id.action_MultiscreenAdd);
			item.setVisible(isTabItem && !isWindowed);

			// disable applying fullscreen for maximized windows
			item = menu.findItem(R.id.action_Fullscreen);
			item.setVisible(isTabItem && !isFullscreen);

			item = menu.findItem(R.id.action_Properties);
			// Properties and Uninstall appear only for process entries.
			item.setVisible(!isTabItem);

			item = menu.findItem(R.id.action_Uninstal);
			item.setVisible(!isTabItem);

			return true;
		}

		// Called to refresh the CAB
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			return false; // Return false if nothing is done
		}

		// Called when the user clicks a save button or presses enter
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return true;
		}

	}

	protected void _unsetClickListener(int i)
	{
	}

	protected void actionAutocrop()
	{
	}

	void restartLayersActionModeIfLayerSelected()
	{

	}

	void updateToolColor(int toolColor)
	{
	}

	/**
	 * Default written by _loadSettings when "tasks_on" is missing; subclasses may return another.
	 */
	protected boolean getDefaultSettingTasksOn()
	{
		return false;
	}

	/**
	 * Action mode for grid selections; the menu depends only on the first selected item.
	 */
	protected final class GridActionMode extends ActionModeListener {
		public GridActionMode(ActionModeCompat mode)
		{
			super(mode, "grid");
		}

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// With nothing selected the mode does not open.
			if (gridSelectedItems.size() == 0)
			{
				A.sendDebugEvent("GridActionMode onCreateActionMode", "gridSelectedItems.size=0");
				return false;
			}

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();

			// don't allow all actions for processes
			if ((gridSelectedItems.get(0) instanceof AppGFile) || (gridSelectedItems.get(0) instanceof ProcessGFile))
			{
				// Apps and processes get the reduced menu: details, uninstall and a hidden close.
				inflater.inflate(R.menu.menu_grid_memory, menu);

				MenuItem item;

				item = menu.findItem(R.id.action_ProcessProperties);
				listenGridProcessProperties(item);

				item = menu.findItem(R.id.action_Uninstal);
				listenGridUninstal(item);

				item = menu.findItem(R.id.action_Close);
				listenGridClose(item);
				item.setVisible(false);

				return true;
			}

			inflater.inflate(R.menu.menu_grid, menu);

			MenuItem item;

			// All flags come from the first selected item, so a mixed selection uses the menu of
			// whichever item is first.
			boolean isConnItem = gridSelectedItems.get(0).isConnection;
			boolean isDriveItem = gridSelectedItems.get(0).isDrive;
			boolean isZipItem = gridSelectedItems.get(0).extention.equals("zip");
			boolean isDirItem = gridSelectedItems.get(0).isDir;
			boolean isSQLiteItem = gridSelectedItems.get(0) instanceof LibraryGFile;
			boolean modalOpen = app.modal != AnyActivity.Modal.NONE;

			// common options
			item = menu.findItem(R.id.action_Copy);
			listenGridCopy(item);
			item.setVisible(!isDriveItem);

			item = menu.findItem(R.id.action_Cut);
			listenGridCut(item);
			item.setVisible(!isDriveItem);

			item = menu.findItem(R.id.action_Delete);
			listenGridDelete(item);
			// Delete and Rename stay available for library items even when they are marked as
			// drives.
			item.setVisible(isSQLiteItem || !isDriveItem);

			item = menu.findItem(R.id.action_SelectAll);
			listenGridSelectAll(item);

			item = menu.findItem(R.id.action_Archive);
			listenGridArchive(item);
			item.setVisible(!isConnItem && !isDriveItem);

			item = menu.findItem(R.id.action_Extract);
			listenGridExtract(item);
			item.setVisible(!isConnItem && !isDriveItem && isZipItem);

			item = menu.findItem(R.id.action_AddToFavorites);
			listenGridAddToFavorites(item);
			item.setVisible(!isSQLiteItem);

			item = menu.findItem(R.id.action_AddToLibrary);
			listenGridAddToLibrary(item);
			item.setVisible(!isSQLiteItem);

			item = menu.findItem(R.id.action_Edit);
			listenGridEdit(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_Rename);
			listenGridRename(item);
			item.setVisible(isSQLiteItem || !isDriveItem);

			item = menu.findItem(R.id.action_Share);
			listenGridShare(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_OpenWith);
			listenGridOpenWith(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_SetDefaultApp);
			listenGridSetDefaultApp(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_CopyLink);
			listenGridCopyLink(item);

			item = menu.findItem(R.id.action_SetFolderIcon);
			listenGridSetFolderIcon(item);
			item.setVisible(!isConnItem && isDirItem);

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenGridMultiscreenAdd(item);
			// Opening folders as new windows is hidden while the activity serves as a modal
			// dialog.
			item.setVisible(isDirItem && !modalOpen);

			item = menu.findItem(R.id.action_OpenLocation);
			listenGridOpenLocation(item);
			item.setVisible(true);

			item = menu.findItem(R.id.action_Properties);
			listenGridProperties(item);

			return true;
		}
	}

}
