package com.zalvotec.AnyFileManager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.Manager.ManagerActivity;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would, works its screen and reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected ActivityController<? extends ManagerActivity> controller;
    protected ManagerActivity activity;
    protected AnyFragment fragment;

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the main screen and waits until its first window shows Computer */
    protected ManagerActivity start() {
        return start(Robolectric.buildActivity(ManagerActivity.class));
    }

    protected ManagerActivity start(ActivityController<? extends ManagerActivity> c) {
        return start(c, true);
    }

    protected ManagerActivity start(ActivityController<? extends ManagerActivity> c, boolean drawerLearned) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("drawer_learned", drawerLearned).commit();
        controller = c;
        activity = c.setup().get();
        fragment = activity.fragContent;
        waitFor(() -> doc() != null && !fragment.isInProgress);
        return activity;
    }

    /** A storage volume of 1000 blocks, 400 of them used, that shows a temporary folder */
    protected File addDisk(String label) throws IOException {
        File root = tmp.newFolder(label);
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(label, root, label, UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        ShadowStatFs.registerStats(root, 1000, 600, 600);
        return root;
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    protected AnyDocument doc() {
        return fragment.curTab;
    }

    /** Lets the UI thread and the background threads work until the condition holds */
    protected void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Opens the folder in the current window and waits until it shows */
    protected void open(GFile dir) {
        doc().open(dir);
        waitFor(() -> !fragment.isInProgress);
    }

    protected GridView grid() {
        return (GridView) ((ViewGroup) doc().getView()).getChildAt(0);
    }

    protected int position(String name) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++)
            if (grid().getAdapter().getItem(i) instanceof GFile && ((GFile) grid().getAdapter().getItem(i)).name.equals(name))
                return i;
        throw new AssertionError(name + " not in " + itemNames());
    }

    protected void tap(String name) {
        grid().performItemClick(null, position(name), 0);
        shadowOf(getMainLooper()).idle();
    }

    protected void longTap(String name) {
        AdapterView.OnItemLongClickListener l = grid().getOnItemLongClickListener();
        l.onItemLongClick(grid(), null, position(name), 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the item of the toolbar's menu */
    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.menuToolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the item of the open action mode's menu */
    protected void actionMenu(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Types the text into the prompt that is open and taps OK */
    protected void answerPrompt(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the item of the grid action mode's menu */
    protected void gridMenu(int id) {
        actionMenu(fragment.gridActionModeListener.actionMode.getMenu(), id);
    }

    /** The first lines of the texts that the view's children show */
    protected static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            while (v instanceof ViewGroup && !(v instanceof TextView))
                v = ((ViewGroup) v).getChildAt(0);
            texts.add(((TextView) v).getText().toString().split("\n")[0]);
        }
        return texts;
    }

    protected ViewGroup tabStrip() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs_strip)).getChildAt(0);
    }

    /** The names of the tabs, without the "+" tab */
    protected List<String> tabNames() {
        List<String> names = texts(tabStrip());
        return names.subList(0, names.size() - 1);
    }

    /** The rows of the sidebar, also those scrolled out of the screen */
    protected List<String> sidebarNames() {
        ListView list = activity.findViewById(R.id.drawerList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return names;
    }

    /** What the current window's grid shows, headers included, also rows scrolled out of the screen */
    protected List<String> itemNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Object row = grid().getAdapter().getItem(i);
            names.add(row instanceof GFile ? ((GFile) row).name : "[" + row + "]");
        }
        return names;
    }
}
