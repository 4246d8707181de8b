package com.zalvotec.Manager;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotec.AnyFileManager.document.AnyDocument;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would and reads its screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<? extends ManagerActivity> controller;
    protected ManagerActivity activity;
    protected ManagerFragment fragment;

    /** Starts the main screen and waits until its first window shows Computer */
    protected ManagerActivity start() {
        return start(Robolectric.buildActivity(ManagerActivity.class));
    }

    protected ManagerActivity start(ActivityController<? extends ManagerActivity> c) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("drawer_learned", true).commit();
        controller = c;
        activity = c.setup().get();
        fragment = activity.fragContent;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return doc() != null && !doc().items.isEmpty();
            }
        });
        return activity;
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

    protected List<String> tabNames() {
        return texts((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs_strip)).getChildAt(0));
    }

    /** The rows of the sidebar, also those scrolled out of the screen */
    protected List<String> sidebarNames() {
        ListView list = activity.findViewById(R.id.drawerList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return names;
    }

    /** What the current window's grid shows */
    protected List<String> itemNames() {
        return texts((GridView) ((ViewGroup) doc().getView()).getChildAt(0));
    }
}
