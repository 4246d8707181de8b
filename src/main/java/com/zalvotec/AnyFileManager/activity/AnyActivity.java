package com.zalvotec.AnyFileManager.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.AnyFileManager.R;

/**
 * The main screen: the content fragment beside the drawer. Its key events, new intents and
 * activity results go to the content fragment.
 */
public abstract class AnyActivity<F extends AnyFragment, D extends AnyDrawerFragment> extends TabbedContentBaseActivity<F, D> {
    /** How the app was started: as itself, or to pick a file to open or to save to */
    public enum Modal {
        NONE, DIALOG_OPEN, DIALOG_SAVE
    }

    /** The intent action that asks for a file to save to; its extra "filepath" is the suggested file */
    public static final String ACTION_SAVE = "com.zalvotec.AnyFileManager.action.SAVE";
    static final String DEFAULT_THEME = "Light";
    static final int REQUEST_SETTINGS = 9;

    public WH.SearchViewState state = new WH.SearchViewState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AnyApplication app = (AnyApplication) getApplication();
        String action = getIntent().getAction();
        app.modal = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action) ? Modal.DIALOG_OPEN
                : ACTION_SAVE.equals(action) ? Modal.DIALOG_SAVE : Modal.NONE;
        app.settTheme = getSettings().getString("theme", DEFAULT_THEME);
        setTheme(AH.getResourceId(this, app.settTheme, "style"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initFragments(savedInstanceState, R.id.container, R.id.drawer);
    }

    /** Offers to open the new window beside the others or alone */
    @Override
    public void onNewTab() {
        fragContent.startNewTabActionMode();
    }

    public String string(int resId) {
        return getString(resId);
    }

    public String getActionbarTitle() {
        return getTitle().toString();
    }

    /** Opens the settings; the fragment loads them again when they close */
    public void openSettings() {
        startActivityForResult(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(getPackageName()), REQUEST_SETTINGS);
    }

    public int pxFromDp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return fragContent.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return fragContent.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    /** Back is the fragment's first; when it takes nothing the app goes back as usual. */
    @Override
    public void onBackPressed() {
        if (!fragContent.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fragContent.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS)
            fragContent._loadSettings();
        else
            fragContent.onActivityResult(requestCode, resultCode, data);
    }
}
