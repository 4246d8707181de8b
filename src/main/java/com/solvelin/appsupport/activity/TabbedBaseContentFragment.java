package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows documents in tabs under a toolbar with a menu. Its layout has the
 * toolbar menuToolbar.
 */
public abstract class TabbedBaseContentFragment<Doc extends Closeable, App extends Application, A extends Activity> extends Fragment {
    public A activity;
    public App app;
    public Context ct;
    public View fragRootLayout;
    protected Toolbar menuToolbar;
    protected Menu mainMenu;
    public ActionModeCompat actionModeCompat;

    public List<Doc> tabs = new ArrayList<>();
    public Doc curTab;
    /** index of curTab in tabs, -1 when curTab is not there */
    public int curTabIndex = -1;
    protected TabsAdapter<Doc> tabsAdapter;
    protected boolean tabsHaveIcons = true;

    protected boolean exiting = false;
    /** true once the view of this fragment is ready */
    public boolean initialised = false;
    /** true once onInitFinished ran, which is only once, however often the view is rebuilt */
    protected boolean initialisedFirstTime = false;

    public abstract int getFragmentLayoutId();

    /** A new document for the path, not yet in tabs */
    protected abstract Doc getNewTab(TabbedBaseContentFragment<Doc, App, A> f, String absPath);

    /** Opens a new document in its own tab */
    public abstract Doc addNewDocument();

    public abstract void selectDocument(Doc doc);

    protected abstract TabsAdapter<Doc> getNewTabAdapter();

    protected abstract void registerForDrag(View view);

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (A) activity;
        app = (App) activity.getApplication();
        ct = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initialised = false;
        fragRootLayout = inflater.inflate(getFragmentLayoutId(), container, false);
        createView(inflater, container);
        return fragRootLayout;
    }

    /** Sets the toolbar, its menu and the tabs adapter */
    protected void createView(LayoutInflater inflater, ViewGroup container) {
        menuToolbar = fragRootLayout.findViewById(R.id.menuToolbar);
        mainMenu = menuToolbar.getMenu();
        tabsAdapter = getNewTabAdapter();
        registerForDrag(menuToolbar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainMenu.clear();
        inflateMenu();
        initialised = true;
        if (!initialisedFirstTime) {
            initialisedFirstTime = true;
            onInitFinished();
        }
    }

    /** Fills mainMenu */
    protected void inflateMenu() {
    }

    /** Runs once, when the first view is ready */
    protected void onInitFinished() {
        updateActionBar();
    }

    protected void updateActionBar() {
        tabsAdapter.notifyDataSetChanged();
    }

    protected void setCurTab(Doc doc) {
        curTab = doc;
        curTabIndex = tabs.indexOf(doc);
    }

    public void closeCurrentTab() {
        closeDocument(curTab);
    }

    /** Closes the document and, when it was the current one, selects another */
    public void closeDocument(Doc doc) {
        tabs.remove(doc);
        try {
            doc.close();
        } catch (IOException e) {
            handleProcessError(e);
        }
        if (doc == curTab) {
            setCurTab(null);
            if (tabs.size() > 0)
                selectPreviousTab();
        } else
            setCurTab(curTab);
    }

    protected void selectPreviousTab() {
        setCurTab(tabs.get(tabs.size() - 1));
    }

    public void handleProcessError(Throwable exc) {
        exc.printStackTrace();
    }
}
