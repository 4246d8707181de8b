package com.zalvotec.AnyFileManager.activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base fragment that holds the folder tabs (AnyDocument), the options menu, the search bar and the
 * grid, tabs and new-tab action modes.
 */
abstract public class AnyFragment extends TabbedBaseContentFragment<
        AnyDocument, AnyApplication,
        AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements
        SeekBar.OnSeekBarChangeListener {

    EditText abs__search_src_text;

    public DB db = null;

    public ConnectionHolder defaultConHolder;
    public GFile dirComputer;

    public String defaultView = "tile";
    public String startView = "tile";

    public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();

    public List<GFile> gridSelectedItems = new ArrayList<GFile>();
    public boolean gridActionModeActive = false;

    protected ActionModeListener newTabActionModeListener;
    /** listener for tabs mode */
    protected ActionModeListener tabsActionModeListener;
    public ActionModeListener gridActionModeListener;
    protected SearchView searchView;
    protected ViewGroup tabsHolder;
    public String searchQuery = "";
    public boolean searchBarIsOpened = false;
    protected ActivityResultData postponedActivityResultData = null;
    protected ArrayList<GFile> tabsAllItems = new ArrayList<GFile>();
    protected TabsAdapter<GFile> allTabsAdapter = null;
    protected int curAllTabsIndex = -1;
    GFile startFolder = null;

    /**
     * Parses a comma list such as "1,x,3" into [1, 3]. Each bad entry goes to handleProcessError
     * and is skipped. No trimming is done, so "1, 2" loses the " 2".
     */
    protected List<Integer> readLayers(String pos) {
        List<Integer> num = new ArrayList<Integer>();
        for (String zS : pos.split(",")) {
            try {
                int z = Integer.parseInt(zS);
                num.add(z);
            } catch (Throwable e) {
                handleProcessError(e);
            }
        }
        return num;
    }

    protected void showIE(boolean adjustIfLayerSelected) {
        if (curTab != null) {
            D.w("setting visible to Visible");
            curTab.setVisibility(true);
            // The tab is refreshed only when asked; otherwise it is just made visible.
            if (adjustIfLayerSelected) {
                curTab.refresh();
            }
        }
    }

    @Override
    protected void updateActionBar() {
        allTabsAdapter.notifyDataSetChanged();
    }

    protected void setViewLayoutParams(View v, int width, int height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // A view with no LayoutParams yet is left unchanged.
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            v.setLayoutParams(lp);
        }
    }

    public AnyDocument addNewDocAndTabMaximized() {
        return addNewDocAndTab("", null, true, false, false);
    }

    public AnyDocument addNewDocAndTab(boolean select, boolean selectWindow) {
        return addNewDocAndTab( //title+url
                "", null, true, select, selectWindow);
    }

    protected AnyDocument addNewDocAndTab(String title, String filePath,
            boolean alsoAdd, boolean select, boolean selectWindow) {
        return addNewDocAndTab(title, filePath, alsoAdd, select, selectWindow,
                defaultView, null);
    }

    protected AnyDocument addNewDocAndTab(String title, String filePath,
            boolean alsoAdd, boolean select, boolean selectWindow, String view,
            Runnable2<AnyDocument, Throwable> onAdded) {
        // Picks the folder in this order: an explicit path, then startFolder (which also forces
        // startView), then the current tab's folder, then dirComputer.
        GFile f = null;
        if (filePath != null) {
            f = GFileFactory.createFromPath(this, db, filePath, this.defaultConHolder);
        } else if (startFolder != null) {
            f = startFolder;
            view = startView;
        } else if (curTab != null) {
            f = curTab.dir;
        } else {
            f = dirComputer;
        }
        // Every branch can still give null, so a tab is never created without a folder.
        if (f == null) throw new Error("f=" + f + " for filePath=" + filePath);

        // Appended in the same call that adds the document to tabs, so both lists grow together
        // for tabs made here.
        tabsFoldersItems.add(f);

        final AnyDocument newDoc = addNewDocOnly(title, filePath, alsoAdd, f, select, selectWindow, view, onAdded);

        updateActionBar();
        // The new document was appended last, so this selects it.
        tabsSelect(tabs.size() - 1, false);

        tabsUpdateCurrentTab(newDoc);
        return newDoc;
    }

    protected AnyDocument addNewDocOnly(String title, String filePath,
            boolean doAdd, final GFile f, boolean select, boolean selectWindow,
            String view, final Runnable2<AnyDocument, Throwable> onAdded) {
        // Callers may bypass addNewDocAndTab, so the folder is checked again here.
        if (f == null) throw new Error("f=" + f);

        final AnyDocument newDoc = new AnyDocument(ct, filePath, this, f,
                view, onAdded);

        // Documents that are not added are hidden before their views are built into tabsHolder.
        if (!doAdd) {
            D.w("setting visible to Gone");
            newDoc.setVisibility(false);
        }
        newDoc.rebuildViews(this.tabsHolder);

        tabs.add(newDoc);

        newDoc.onFocusedListener = new Runnable() {
            @Override
            public void run() {
                // Reselects only when no tab is current (-1) or another tab is current, so
                // focusing the current tab does not redo selectDoc and the path update.
                if (curTabIndex == -1 || newDoc != tabs.get(curTabIndex)) {
                    selectDoc(newDoc, false);
                    updateFolderPath();
                }
            }
        };
        newDoc.setOnDirChangeListener(new Action() {
            @Override
            public void call() {
                tabsUpdateCurrentTab(newDoc);
                updateFolderPath();
            }
        });
        newDoc.setOnSelectedListener(new Action() {
            @Override
            public void call() {
                // getSelectedNum is 0 whenever action mode is closed. Any selection change that
                // leaves nothing selected therefore closes the mode.
                int grSelNum = getSelectedNum(curTab.items);
                if (grSelNum <= 0) {
                    D.w("close am");
                    closeActionMode();
                }
            }
        });
        newDoc.setOnSearchModeChangedListener(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean on) {
                if (!on) hideKeyboard();
            }
        });
        if (doAdd) {
            if (select)
                selectDoc(newDoc, true, false);
            else
                selectDoc(newDoc, false, false);
        } else {
            // A document that is not added can still have its window shown, and the visibility and
            // background are updated to match.
            if (selectWindow) {
                newDoc.setWindowVisible(true);
                updateDocVisibilityAndBkgr();
            }
        }
        return newDoc;
    }

    public int getSelectedNum(List<GFile> items) {
        int c = 0;
        // Items flagged selected are not counted unless action mode is open.
        if (actionModeCompat.isActionModeOpened()) {
            for (GFile item : items) {
                if (item.selected) c++;
            }
        }
        return c;
    }

    protected void openActionMode() {
        if (curTab != null) {
            startGridActionMode();
        }
    }

    public View findViewByName(String name) {
        int id = getResources().getIdentifier(name, "id",
                ct.getPackageName());
        // getIdentifier returns 0 for an unknown name.
        if (id == 0)// not found
            return null;
        return this.findViewById(id);
    }

    public float fitZoom(int imageHeight, int imageWidth, int fitHeight,
            int fitWidth) {
        // Scale that fits the whole image inside the box, keeping aspect. Height comes before
        // width. Example: image 1000x2000 in 500x500 gives min(0.5, 0.25) = 0.25. A zero image
        // side gives Infinity from the float division.
        return Math.min((float) fitHeight / (float) imageHeight, (float)
                fitWidth / (float) imageWidth);
    }

    public int filterR(String filt) {
        // "Sepia" becomes "effect_sepia_128". Locale.US keeps the lowercasing the same on every
        // device locale (for example, Turkish dotless i).
        return getDrawableId("effect_"
                + filt.toLowerCase(Locale.US) + "_128");
    }

    public int bigFrameR(String sty) {
        return getDrawableId("frame_" + sty.toLowerCase(Locale.US));
    }

    public int stickerR(String sty) {
        return getDrawableId("sticker_" + sty.toLowerCase(Locale.US));
    }

    public int getDrawableId(String trgIm) {
        return AH.getResourceId(ct, trgIm, "drawable");
    }

    public int getStyleId(String styleName) {
        return AH.getResourceId(ct, styleName, "style");
    }

    void requestFocusWithoutKeyboard(View v) {
        v.requestFocus();
        hideKeyboard(v);
    }

    public void msg(int resId) {
        msg(t(resId));
    }

    public void msg(final String message) {
        D.w("message=" + message);
        D.printCallers(3);
        // On the main thread the message is shown at once. From other threads it is posted to the
        // UI thread.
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
            // list() returns null if DCIM is not a readable directory. Names come in the order
            // list() gives, so "first" means first in that order.
            String[] names = dcim.list();
            if (names != null) {
                for (String name : names) {
                    File file = new File(dcim.getAbsolutePath() + File.separator + name);
                    if (file.isFile() && !file.isHidden()) {
                        return dcim;
                    }
                }
                // Only reached when DCIM directly holds no visible file.
                for (String name : names) {
                    File file = new File(dcim.getAbsolutePath() + File.separator + name);
                    if (file.isDirectory() && !file.isHidden()) {
                        return file;
                    }
                }
            }
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
    }

    protected void hideKeyboard(View v) {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected String extractFilename(String path) {
        // "a/b/c.txt" gives "c.txt". A path with no separator is returned as is. A trailing
        // separator gives "".
        int lastSep = path.lastIndexOf(File.separator);
        if (lastSep > -1) {
            path = path.substring(lastSep + 1);
        }
        return path;
    }

    protected Drawable themeToggle(String base, boolean active) {
        // themeToggle("star", true) asks themeDrw for "star_on".
        return themeDrw(base + (active ? "_on" : "_off"));
    }

    protected Drawable themeDrwBkg(String base) {
        // The dark-bar themes take the "_light" variant for backgrounds. themeDrw does the same
        // for the light themes.
        if (((AnyApplication) app).settTheme
                .equals("DarkBar")
                || ((AnyApplication) app).settTheme
                .equals("DarkBarStyled"))
            return getResourceDrawable(getDrawableId(base + "_light"));
        return themeDrw(base);
    }

    protected Drawable themeDrw(String name) {
        if (((AnyApplication) app).settTheme.equals("Light")
                || ((AnyApplication) app).settTheme
                .equals("LightStyled"))
            return getResourceDrawable(getDrawableId(name + "_light"));
        return getResourceDrawable(getDrawableId(name));
    }

    @Override
    protected void inflateMenu() {
        // Nothing is inflated until the fragment has an activity.
        if (activity == null) return;
        ((AnyActivity<?, ?>) activity).getMenuInflater().inflate(
                getMenuResource(), menu_2);
        setMainMenuListeners((AnyActivity<?, ?>) activity);
        initSearchView();
    }

    protected int getMenuResource() {
        D.w();
        return R.menu.menu_document;
    }

    @Override
    protected void onInitFinished() {
        super.onInitFinished();
        tabsActionModeListener = new TabsActionMode(actionModeCompat);
        newTabActionModeListener = new NewTabActionMode(actionModeCompat);
        gridActionModeListener = new GridActionMode(actionModeCompat);
        // Makes sure at least one tab exists once init is done.
        if (tabs.size() == 0) {
            addNewDocAndTabMaximized();
        }
        // A result that arrived before init wins over the launch intent. It is cleared so it is
        // handled only once.
        if (postponedActivityResultData != null) {
            _processActivityResult(postponedActivityResultData.requestCode,
                    postponedActivityResultData.resultCode, postponedActivityResultData.data);
            postponedActivityResultData = null;
        } else {
            _processIntent(getIntent());
        }
    }

    public void setMainMenuListeners(AnyActivity<?, ?> activity) {
        if (activity == null) throw new Error("activity=" + activity);
        AnyActivity.Modal modal = ((AnyApplication) app).modal;
        AnyActivity.Modal noneModal = AnyActivity.Modal.NONE;
        listenRefresh(menu_2.findItem(R.id.action_Refresh));
        MenuItem cancelItem = menu_2.findItem(R.id.action_Cancel);
        listenCancel(cancelItem);
        // Cancel starts hidden.
        cancelItem.setVisible(false);
        listenSearchSelectAll(menu_2.findItem(R.id.action_SearchSelectAll));
        listenSearchCopy(menu_2.findItem(R.id.action_SearchCopy));
        listenSearchPaste(menu_2.findItem(R.id.action_SearchPaste));
        listenNewFolder(menu_2.findItem(R.id.action_NewFolder));
        listenNewRootLibrary(menu_2.findItem(R.id.action_NewLibrary));
        listenPaste(menu_2.findItem(R.id.action_Paste));
        listenNewTextFile(menu_2.findItem(R.id.action_NewTextFile));
        listenNewConnection(menu_2.findItem(R.id.action_NewConnection));
        listenViewList(menu_2.findItem(R.id.action_ViewList));
        listenViewTiles(menu_2.findItem(R.id.action_ViewTiles));
        listenViewThumbs(menu_2.findItem(R.id.action_ViewThumbs));
        listenGroupName(menu_2.findItem(R.id.action_GroupName));
        listenGroupParent(menu_2.findItem(R.id.action_GroupParent));
        listenGroupType(menu_2.findItem(R.id.action_GroupType));
        listenGroupSize(menu_2.findItem(R.id.action_GroupSize));
        listenSortName(menu_2.findItem(R.id.action_SortName));
        listenSortParent(menu_2.findItem(R.id.action_SortParent));
        listenSortType(menu_2.findItem(R.id.action_SortType));
        listenSortSize(menu_2.findItem(R.id.action_SortSize));
        listenClose(menu_2.findItem(R.id.action_close), true);
    }

    public void toast(String text) {
        AH.msg(activity, text);
    }

    public void toast(int resId) {
        toast(((AnyActivity<?, ?>) activity).getResources().getString(resId));
    }

    protected void updateFolderPath() {
        if (searchView != null && curTab != null && !curTab.searchOn)
            searchView.setQuery(curTab != null && curTab.getDir() != null ? curTab.getDir().path : "", false);
    }

    protected void initSearchView() {
        searchView = WH.initSearchView(activity,
                (WH.SearchViewState) ((AnyActivity<?, ?>) activity).state, R.id.action_Search,
                new WH.OnSearchListener() {
                    @Override
                    public void onSearch(String search, Boolean submitedByUser) {
                        D.w("search=" + search);
                        D.w("submitedByUser=" + submitedByUser);
                        if (search != null) {
                            // A lone "*" is passed on as an empty query.
                            search(search.equals("*") ? "" : search);
                        }
                    }
                }, new WH.OnToggleVisibilityListener() {
                    @Override
                    public void onToggleVisibility(Boolean visible) {
                        D.w("visible=" + visible);
                        toggleSearchBar(visible);
                        if (!visible) {
                            // Closing the search bar also turns search off in the current tab.
                            curTab.setSearchAndRefresh(false);
                        }
                    }
                });
        abs__search_src_text = (EditText) searchView.findViewById(R.id.search_src_text);
    }

    protected void toggleSearchBar(boolean searchBarIsOpened) {
        this.searchBarIsOpened = searchBarIsOpened;
        // Search options show only while the search bar is open. Folder, paste and view menus show
        // only while it is closed.
        menu_2.findItem(R.id.search_options).setVisible(searchBarIsOpened);
        menu_2.findItem(R.id.action_NewFolder).setVisible(!searchBarIsOpened);
        menu_2.findItem(R.id.action_Paste).setVisible(!searchBarIsOpened);
        menu_2.findItem(R.id.menu_options_View).setVisible(!searchBarIsOpened);
        menu_2.findItem(R.id.menu_options).setVisible(!searchBarIsOpened);
        if (searchBarIsOpened) {
            updateFolderPath();
            abs__search_src_text.selectAll();
        }
    }

    /** Digs the text field out of the SearchView's child layouts; null if the layout differs. */
    protected AutoCompleteTextView _getSearchViewTextView(SearchView view) {
        try {
            // Relies on the child order 0, 2, 1, 0 inside SearchView. Any other layout throws and
            // yields null.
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
        boolean isPath = searchQuery.indexOf("/") > -1 || searchQuery.indexOf("://") > -1;
        if (curTab == null) {
            AH.msg(activity, "Search error. Try again.");
            A.sendDebugEvent("AnyFragment.search() curTab =" + String.valueOf(curTab), "trace=" + D.getTrace());
            return;
        }
        if (isPath) {
            curTab.openFolderAndCloseSearch(searchQuery);
        } else {
            // Stored on the fragment, where getSearchQuery returns it, before the tab refreshes
            // its search.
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

    void startGridActionMode() {
        startActionMode(gridActionModeListener);
    }

    protected void startTabsActionMode() {
        // Fails before the mode starts, so no action mode is opened with a title it cannot read.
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

    protected void startActionMode(ActionModeListener listener) {
        D.w("");
        // However the mode is closed, this goes through closeActionMode(false). Grid items get
        // deselected, but gridSelectedItems is kept.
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
     * The mode is finished only if open. Deselecting and clearing the active flag always happen.
     * always=true also empties gridSelectedItems.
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

    void onCloseActionMode() {
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.closeActionMode();
        } else {
            D.e("curMode is null");
        }
        updateActionBar();
        restartLayersActionModeIfLayerSelected();
    }

    public boolean dispatchKeyEvent(KeyEvent key) {
        // Back is taken only on key-up while action mode is open. Otherwise false lets the event
        // pass on.
        if (actionModeCompat.isActionModeOpened() && key.getKeyCode() ==
                KeyEvent.KEYCODE_BACK &&
                key.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPressed();
        }
        return false;
    }

    public void showBrowseResourcePopup(GFile file) {
        A.sendBehaviorEvent("folder icon dialog", "open", false, 0.1f);
        // The analytics event is still sent when nothing is selected.
        if (gridSelectedItems.size() == 0) return;
        curTab.firstSelectedItem = gridSelectedItems.get(0);

        Intent i = new Intent(activity, BrowseUrlActivity.class);
        i.putExtra("title", "Fill in the icon URL");
        i.putExtra("url", "https://www.google.com/search?tbm=isch&q="
                + extractName(file.name)
                + "&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1");
        // Request code 8 identifies this result when it comes back.
        startActivityForResult(i, 8);
    }
}
