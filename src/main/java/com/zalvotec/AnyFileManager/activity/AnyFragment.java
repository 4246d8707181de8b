package com.zalvotec.AnyFileManager.activity;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.server.NanoHTTPD;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AnyFragment
        extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
        implements SeekBar.OnSeekBarChangeListener
{


    class StatusStep
    {
        public String label;
        public int progress, maxProgress;

        public StatusStep(String label, int maxProgress)
        {
            this.label = label;
            this.maxProgress = maxProgress;
        }

        public String toString()
        {
            return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
        }
    }


    public enum UserAction
    {
        NONE,
        MOVE,
        DUPLICATE,
        DELETE
    }


    public enum TabMode
    {
        MULTI_WINDOWS,
        FULLSCREEN_WINDOW
    }


    public final static int ITEM_PADDING = 2;
    public final static int ITEM_THUMB_HEIGHT = 68;
    public final static int ITEM_THUMB_ICON_HEIGHT = 53;
    public final static int ITEM_THUMB_ICON_WIDTH = 95;
    public final static int ITEM_THUMB_WIDTH = 99;
    public final static int SOUND_OPEN_FOLDER = 1;


    private static int
            tabProgressItemStartColor = Color.argb(0x96, 0x63, 0x99, 0x6C),
            tabProgressItemEndColor = Color.argb(0x96, 0x4A, 0xE5, 0x35);


    EditText abs__search_src_text;
    public ActivityManager actMan;
    public BeMediaPlayer beMediaPlayer;
    protected RelativeLayout body;
    protected Button btnSave;
    public String[] connTypesValues;
    public ConnectionHolder defaultConHolder;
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
    Thread.UncaughtExceptionHandler mDefaultHandler;
    public RelativeLayout mainLayout;
    public MenuItem mnuLayerChangeText;
    protected ActionModeListener newTabActionModeListener;
    public RelativeLayout rootLayout;
    protected SearchView searchView;
    public boolean settShowHidden;
    public int settWhatsNewOn;
    public boolean sett_realhdd_on;
    public boolean sett_show_free_space;
    protected ListView sidebarListView;
    PersistentAlphaAnimation statusFader;
    protected ProgressBar statusProgress;
    PersistentAlphaAnimation statusProgressFader;
    protected TextView statusText;
    PersistentAlphaAnimation statusTextFader;
    protected View statusView;
    GConnectionHolder streamingConLis;
    NanoHTTPD streamingNanoHttpd;
    protected GFile tabProgressItem;
    protected ActionModeListener tabsActionModeListener;
    protected ViewGroup tabsHolder;
    protected EditText txtFilename;
    public boolean use_builtin_player;
    public DialogProgress userActionDialogProgress;
    public DB db = null;
    public List<ConnectionData> mConnections = null;
    public List<GFile> mDrives = null;
    public List<GFile> systemDrives = null;
    public List<GFile> disks = null;
    public List<GFile> mAllDrives = null;
    public GFile driveSystem = null;
    public String defaultView = "tile";
    public String startView = "tile";
    public List<GFile> sidebarLibraryItems = new ArrayList<>();
    public ArrayList<GFile> tabsFoldersItems = new ArrayList<>();
    public List<GFile> gridSelectedItems = new ArrayList<>();
    public boolean gridActionModeActive = false;
    public UserAction userAction = UserAction.NONE;
    public String searchQuery = "";
    public boolean searchBarIsOpened = false;
    public volatile boolean isInProgress = false;
    public volatile boolean isProgressCanceled = false;
    protected ActivityResultData postponedActivityResultData = null;
    protected SidebarAdapter sidebarAdapter = null;
    protected List<GFile> sidebarItems = new ArrayList<>();
    protected ArrayList<GFile> tabsAppsItems = new ArrayList<>();
    protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
    protected TabsAdapter<GFile> allTabsAdapter = null;
    protected int curAllTabsIndex = -1;
    protected List<GFile> userMarkedItems = new ArrayList<>();
    protected boolean backKeyLongPressed = false;
    String streamingHost = "127.0.0.1";
    int streamingPort = 7649;
    GFile startFolder = null;
    String saveFilename = "";
    long systemUsed = 0L;
    long systemTotal = 0L;
    long biggest_total = 0L;
    TabMode tabMode = TabMode.MULTI_WINDOWS;
    boolean actionInProgress = false;
    long actionStartedTime = 0L;
    long actionStartedDelayedTabMs = 2000L;
    List<StatusStep> statusSteps = new ArrayList<>();
    long lastProgressDialogUpdateTimeMs = 0L;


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


    Action1<Integer> onTabLongSelectFunc = new Action1<Integer>()
    {
        @Override
        public void call(Integer index)
        {
            D.w("index=" + index);
            if (index >= tabsAllItems.size())
                throw new Error("invalid index=" + index + ", while tabsAllItems.size()=" + tabsAllItems.size());
            if (actionModeCompat.isActionModeOpened())
                closeActionMode();
            curAllTabsIndex = index;
            if (curAllTabsIndex >= tabsAllItems.size())
                throw new Error("invalid activeTabIndex=" + curAllTabsIndex + ", while tabsAllItems.size()=" + tabsAllItems.size());
            startTabsActionMode();
        }
    };


    public static boolean isNativeImageFormat(String filename)
    {
        if (filename.length() < 3)
            return true;
        String ext = filename.substring(filename.length() - 3).toLowerCase(Locale.US);
        if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp"))
            return true;
        return false;
    }


    @TargetApi(11)
    public static void setTextIsSelectable(EditText et)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            et.setTextIsSelectable(true);
    }


    static void showImageActivityChooser(AnyActivity ctx, int requestCode, int stringRes)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ctx.startActivityForResult(Intent.createChooser(intent, ctx.string(stringRes)), requestCode);
    }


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



    public static int px2dp(Context ctx, double pix)
    {
        double density = ctx.getResources().getDisplayMetrics().density;
        return (int)(pix * density + 0.5);
    }


    public static String getCurrentLauncherPackageName(Context ctx)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((resolveInfo != null) && (resolveInfo.activityInfo != null))
            return resolveInfo.activityInfo.packageName;
        return null;
    }


    public View findViewById(int id)
    {
        return fragRootLayout.findViewById(id);
    }

    // Fragments have no getPackageManager(), so delegate to the host activity
    PackageManager getPackageManager()
    {
        return ((AnyActivity)activity).getPackageManager();
    }

    //    Fragments have no getWindowManager(), so delegate to the host activity
    WindowManager getWindowManager()
    {
        return ((AnyActivity)activity).getWindowManager();
    }

    //    Fragments have no getAssets(), so delegate to the host activity
    AssetManager getAssets()
    {
        return ((AnyActivity)activity).getAssets();
    }

    //    Fragments have no getSystemService(), so delegate to the host activity
    Object getSystemService(String name)
    {
        return ((AnyActivity)activity).getSystemService(name);
    }


    @Override
    protected AnyDocument getNewTab(TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> f, String absPath)
    {
        throw new Error("Must call addNewDocAndTab() instead");
    }

    @Override
    public AnyDocument addNewDocument()
    {
        return addNewDocAndTab(false, true);
    }

    @Override
    public void selectDocument(AnyDocument doc)
    {
        D.w("Deprecated.");
    }


    protected void _fixActionBarTiledBkg()
    {
        if (Build.VERSION.SDK_INT < 14)
        {
            TypedValue tv = new TypedValue();
            ((AnyActivity)activity).getTheme().resolveAttribute(R.attr.actionBarStyle, tv, true);
            TypedArray a = ((AnyActivity)activity).getTheme().obtainStyledAttributes(tv.resourceId, new int[] { R.attr.background });
            Drawable d = a.getDrawable(0);

            a.recycle();

            if (d instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable)d;
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                menuToolbar.setBackgroundDrawable(bd);
            }
        }
    }


    protected void sidebarOpen(final GFile f)
    {
        A.sendBehaviorEvent("sidebar", f.name + ": " + f.path, false, 0.01f);
        curTab.open(f);
        deselectGridItems();
        f.selected = true;
        sidebarAdapter.notifyDataSetChanged();
    }


    void renameLibraryItem(final GFile f)
    {
        if (f == null)
            return;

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
                if (newName.length() == 0)
                    return false;
                ContentValues cv = new ContentValues();
                cv.put("name", newName);
                cv.put("path", f.path);
                db.update("libraries", f.id, cv);
                updateLibraryLists();
                return true;
            }

        });
    }


    void deleteLibraryItems(List<GFile> files)
    {
        for (GFile f : files)
        {
            Cursor cur = db.query("SELECT * FROM libraries WHERE parent_id=" + f.id);
            if (cur.getCount() > 0)
            {
                msg("Can not delete non-empty library.");
                return;
            }
            cur.close();
            cur = db.query("SELECT * FROM libraries WHERE id=" + f.id);
            int libType = cur.getInt(DB.ColLibraries.index_type);
            cur.close();
            if (libType == DB.TYPE.SYSTEM_LIBRARY || libType == DB.TYPE.SYSTEM_FOLDER)
            {
                msg("Can not delete system library.");
                return;
            }
            db.delete("libraries", f.id);
        }
        updateLibraryLists();
    }

    void updateLibraryLists()
    {
        updateSidebar();
        for (AnyDocument doc : tabs)
            if (doc.getDir().equals(dirComputer))
                doc.refresh();
    }


    public GFile newGFile(String absPath)
    {
        return new GFile(absPath, isOnSecondaryStorage(absPath), defaultConHolder);
    }


    private void initModalData()
    {
        Intent intent = ((AnyActivity)activity).getIntent();
        if (((AnyApplication)app).modal == AnyActivity.Modal.DIALOG_SAVE)
        {
            String absPath = intent.getStringExtra("filepath");
            if (absPath != null && !absPath.equals(""))
            {
                updateDrives();
                GFile f = newGFile(absPath);
                if (!f.exists())
                {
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

        if (((AnyApplication)app).modal != AnyActivity.Modal.NONE)
        {
            defaultView = "list";
            startView = "list";
            if (intent != null)
                if ("image/*".equals(intent.getType()))
                {
                    startView = "thumb";
                    if (startFolder == null)
                        startFolder = dirPictures;
                }
        }
    }





    protected void initTabAdapter()
    {
        D.w("");
        allTabsAdapter = new ActionBarTabsAdapter<>(tabsAllItems, true, true, true, true,
                (TabbedContentBaseActivity)activity,
                menuToolbar, onTabSelectFunc, onTabLongSelectFunc);
    }



    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container)
    {
        super.createView(inflater, container);
        initViewVars();
    }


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
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                D.w("");
                A.sendBehaviorEvent("Save Bar", "Save");
                if (txtFilename.getText().length() == 0)
                {
                    msg(t(R.string.t_Please_enter_the_new_file_name));
                    return;
                }
                GFile curFile = ((AnyDocument)curTab).getDir();

                // a library has no real folder; save next to its first item instead
                if (curFile instanceof LibraryGFile)
                {
                    if (((AnyDocument)curTab).items.size() > 0)
                        curFile = ((AnyDocument)curTab).items.get(0).getParentFile();
                    else
                    {
                        msg(R.string.t_Can_not_save_here);
                        return;
                    }
                }
                GFile f2 = curFile.getSubfile(txtFilename.getText().toString());
                f2.isDir = false;
                if (f2.path.endsWith(GFile.s))
                    f2.path = f2.path.substring(0, f2.path.length() - GFile.s.length());
                if (curFile.file != null && curFile.file.exists())
                {
                    ((AnyDocument)curTab).openStandardLocalFileNow(f2, false, null, false);
                }

                else
                    AH.msg(activity, F.t(ct, R.string.t_You_can_not_save_here));
            }

        });

        beMediaPlayer = new BeMediaPlayer(this);
        beMediaPlayer.initViewVars(activity, fragRootLayout, menuToolbar);

        initTabAdapter();
    }


    public boolean isMediaFile(GFile f)
    {
        return f.extention.equals("mp3") || f.extention.equals("mp4") || f.extention.equals("avi")
                || f.extention.equals("mpg") || f.extention.equals("mpeg") || f.extention.equals("mkv")
                || f.extention.equals("m2ts") || f.extention.equals("wmv") || f.extention.equals("vob")
                || f.extention.equals("3gp") || f.extention.equals("ts");
    }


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


    public String getServerPath(String conType, String host, String path, long fileSize)
    {
        if (streamingNanoHttpd == null)
        {
            try
            {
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
                e.printStackTrace();
            }
        }
        if (conType.length() == 0)
            conType = "file";
        return "http://" + streamingHost + ":" + streamingPort
                + "/" + fileSize + "/" + conType + "/" + host + path;
    }


    @TargetApi(11)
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
                    ClipData dragData = new ClipData(((AnyActivity)activity).getLocalClassName(),
                            clipDescription, new ClipData.Item("Drag & Drop"));
                    dragData.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
                    return v.startDrag(dragData, new View.DragShadowBuilder(), null, 0);
                }
            });
        }
    }


    protected void deselect_all_views(LinearLayout container, View v)
    {
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View vv = container.getChildAt(i);
            vv.setSelected(vv == v);
        }
    }


}
