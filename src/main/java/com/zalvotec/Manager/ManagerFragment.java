/*
 * Main fragment of the Manager screen, built on AnyFragment. The base class inflates main_frag,
 * and then _initDrawer wires the activity's drawer buttons: open devices, new tab and network. It
 * also chooses drawables by theme, handles two custom intent actions and request codes 257 and
 * 258, and supplies ManagerDirProcessorRunnable for directory listings. mDrawer is set only in
 * onCreateView. The multiscreen, sidebar and closeDrawer overrides call closeDrawers on it, so
 * they depend on the view having been created.
 */
package com.zalvotec.Manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.Manager.helpers.DrawerHelper;
import com.zalvotec.debug.D;

public class ManagerFragment extends AnyFragment {

    ///// fields
    DrawerLayout mDrawer;
    int filterCategoriesStartId;
    protected Spinner languageSpinner;

    public ManagerFragment() {
        D.i("this=" + this);
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.main_frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        D.i("");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        D.i("");
        super.onCreateView(inflater, container, savedInstanceState);

        _initDrawer();

        // fragRootLayout is expected to be set by the base onCreateView.
        return fragRootLayout;
    }

    @Override
    protected void initCustomListeners() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        D.i("");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for 257 and 258 are passed on only when the result is RESULT_OK. A cancelled
        // result for those codes is dropped rather than sent to the base class.
        switch (requestCode) {
            case 257:
            case 258:
                if (resultCode == Activity.RESULT_OK)
                    _processIntent(data, requestCode);
                break;
            default:
                super._processActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void _processIntent(Intent intent) {
        D.w("");
        if (intent == null)
            return;

        // Starts a drawing using the passed WIDTH and HEIGHT, or the display size when they are
        // missing.
        if ("com.zalvotec.PhotoEditor.action.NEW".equals(intent.getAction())) {

            String action = intent.getStringExtra("START_ACTION_CUSTOM");
            if ("stickers_collections".equals(action)) {
                Action stickersCollectionsAction = new Action() {
                    @Override
                    public void call() {
                    }
                };
            }

            DisplayMetrics metrics = AH.getDefaultDisplayMetrics(activity);
            int width = intent.getIntExtra("WIDTH", metrics.widthPixels);
            int height = intent.getIntExtra("HEIGHT", metrics.heightPixels);
            // START_ACTION_CUSTOM "just_draw" skips opening a new maximised document and tab.
            boolean justDraw = "just_draw".equals(intent.getStringExtra("START_ACTION_CUSTOM"));

            if (!justDraw) // if this value is true, we don't want to add a new drawing here
                addNewDocAndTabMaximized();

            return;
        } else if ("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT".equals(intent.getAction())) {
            // call the activity result
            // have to pass the original requestCode
            _processActivityResult(intent.getIntExtra("requestCode", 0), intent.getIntExtra("resultCode", 0), (Intent) intent.getParcelableExtra("intent"));
            return;
        }
        // Any other action goes to the base handling.
        super._processIntent(intent);

    }

    @Override
    protected Drawable themeDrwBkg(String drwId) {
        // The DarkBar theme uses the "_light" drawable for backgrounds. Every other theme goes
        // through themeDrw.
        if (app.settTheme.equals("PhotoEditor.Theme.DarkBar"))
            return getResourceDrawable(getDrawableId(drwId + "_light"));
        else
            return themeDrw(drwId);
    }

    /**
     * Will return the _colored or _light version, depending on the current theme
     */
    @Override
    protected Drawable themeDrw(String drwId) {
        Drawable res = null;
        if (app.settTheme.equals(ManagerThemeInfo.THEME_PAPER) ||
                app.settTheme.equals(ManagerThemeInfo.THEME_HEARTS)) {
            // Example: under Hearts, drwId "ic_open" tries "ic_open_colored" first and then
            // "ic_open_light". This branch returns without falling back to super.
            res = getResourceDrawable(getDrawableId(drwId + "_colored"));
            if (res == null) // the colored version was not found, so we fallback to the light one
                res = getResourceDrawable(getDrawableId(drwId + "_light"));
            return res;
        } else if (app.settTheme.equals("Light.Manager"))
            return getResourceDrawable(getDrawableId(drwId + "_light"));
        // Reached only for themes not matched above, so res is still null here and the base
        // drawable is used.
        if (res == null)
            res = super.themeDrw(drwId); // default

        return res;
    }

    protected ListItem _createEffectsListItem(String text, Drawable icon, View.OnClickListener
            onClickListener) {
        // The icon is optional. A null icon leaves the item without an icon.
        ListItem i = new ListItem(ct);
        i.setText(text);
        if (icon != null)
            i.setIcon(icon);
        i.setOnClickListener(onClickListener);
        return i;
    }

    @Override
    protected void startActionMode(ActionModeListener actionModeListener) {
        super.startActionMode(actionModeListener);
        // Runs after the base call, so the effects bar sees the updated action mode state.
        _updateEffectsBarVisibility();
    }

    @Override
    protected void closeActionMode() {
        super.closeActionMode();
        _updateEffectsBarVisibility();
    }

    protected void _updateEffectsBarVisibility() {
    }

    // START for AnyFM

    @Override
    public void _loadSettings() {
        // Delegates to the overload with false and null.
        _loadSettings(false, null);
    }


    ///// multiscreen

    @Override
    protected void multiscreenAddNew() {
        // Closes the drawer before the new screen is added.
        mDrawer.closeDrawers();
        super.multiscreenAddNew();
    }

    @Override
    protected void multiscreenAddNewFullscreen() {
        mDrawer.closeDrawers();
        super.multiscreenAddNewFullscreen();
    }


	///// drawer

    void _initDrawer() {
        // Looks on the activity, because the drawer layout sits outside the fragment's own view.
        // Throws an Error when it is absent.
        mDrawer = (DrawerLayout) findDrawerViewById(R.id.drawer_layout);
        if (mDrawer == null)
            throw new Error("mDrawer=" + mDrawer);

        // The three buttons are looked up inside mDrawer. Each click logs the choice, closes the
        // drawer and then acts.
        Button actionOpen = (Button) mDrawer.findViewById(R.id.actionOpen);
        actionOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHelper.logDrawerSelected("devices", "editor");
                mDrawer.closeDrawers();
                // Opens the devices root in the current tab.
                curTab.open(dirComputer);
            }
        });

        // new tab
        Button actionNewTab = (Button) mDrawer.findViewById(R.id.actionNewTab);
        actionNewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHelper.logDrawerSelected("new tab", "editor");
                mDrawer.closeDrawers();
                addNewDocAndTabMaximized();
            }
        });

        // network
        Button actionNetwork = (Button) mDrawer.findViewById(R.id.action_network);
        actionNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerHelper.logDrawerSelected("network", "editor");
                mDrawer.closeDrawers();
                curTab.open(dirNetwork);
            }
        });
    }

    @Override
    protected void initViewVars() {
        D.w("");
        super.initViewVars();

        // Also taken from the activity. A missing drawerList throws an Error.
        sidebarListView = (ListView) findDrawerViewById(com.zalvotec.Manager.R.id.drawerList);
        D.w("sidebarListView=" + sidebarListView);
        if (sidebarListView == null)
            throw new Error("sidebarListView=" + sidebarListView);
    }

    protected View findDrawerViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    protected void sidebarOpen(GFile file) {
        mDrawer.closeDrawers();

        super.sidebarOpen(file);
    }

    @Override
    protected boolean isDrawerOpened() {
        // Asks the activity's drawer fragment rather than mDrawer.
        return activity.fragDrawer.isDrawerOpen();
    }

    @Override
    protected void closeDrawer() {
        mDrawer.closeDrawers();
    }

    // END

    @Override
    public DirProcessorRunnable getNewDirProcessor(AnyDocument doc, GFile file, Runnable2<AnyDocument, Throwable> onDirProcessedListener) {
        // Directory listings for this app are produced by ManagerDirProcessorRunnable.
        return new ManagerDirProcessorRunnable(doc, file, onDirProcessedListener);
    }
}
