/*
 * Stateless static helpers. Each method wraps one Android call on a Context or Activity, covering
 * display, resources, theme attributes, preferences, the main thread and storage paths, and
 * converts the raw result into a plain value.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Android helpers.
 */
public class AH {
    public static DisplayMetrics getDefaultDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void msg(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    /** 0 when there is no resource of that name and type */
    public static int getResourceId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static void runOnUI(Runnable r) {
        // Each call makes a new Handler on the main looper, so r runs later even when the caller
        // is already on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Cuts s to at most max characters, the last one a dot: shrink("selected", 5) is "sele." */
    public static String shrink(String s, int max) {
        // When s is longer than max, max must be at least 1: with max 0, substring(0, -1) throws.
        return s.length() <= max ? s : s.substring(0, max - 1) + ".";
    }

    public static void saveSetting(Context ctx, String name, boolean value) {
        // apply returns at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(name, value).apply();
    }

    /** The resource id that the current theme gives the attribute */
    public static int getCurrentThemeAttrRid(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        // When the theme lacks the attribute, tv stays zeroed and 0 is returned.
        ctx.getTheme().resolveAttribute(attr, tv, true);
        return tv.resourceId;
    }

    public static int getColorFromThemeAttr(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, tv, true);
        // data is a colour only when the attribute resolves to a colour value.
        return tv.data;
    }

    /** The storage roots of the app's external files folders, e.g. /storage/emulated/0 */
    public static ArrayList<VolumeInfo> getVolumesInfo(Context ctx) {
        ArrayList<VolumeInfo> volumes = new ArrayList<>();
        // Entries are null for volumes that are not available, so they are skipped.
        for (File f : ctx.getExternalFilesDirs(null))
            if (f != null) {
                String path = f.getAbsolutePath();
                // "/storage/emulated/0/Android/data/pkg/files" is cut to "/storage/emulated/0"; a
                // path without that part, or starting with it, is kept whole.
                int i = path.indexOf("/Android/data/");
                // Each volume found here is marked isNonSystemDrive true, with name, primary and
                // state left null.
                volumes.add(new VolumeInfo(i > 0 ? path.substring(0, i) : path, true));
            }
        return volumes;
    }

    public static int px(Context ctx, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5 = 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
