/*
 * Tests the Applications listing against packages and a process registered through Robolectric's
 * shadows. setUp installs two packages whose sourceDir is the same ten-byte file and marks only
 * the player as running with pid 4242. It then starts the app and opens the applications folder.
 * Each test reads the grid or works an item's action menu, and checks what the activity started or
 * asked the activity manager to do.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.solvelin.helpers.Helper;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsTest extends AppTest {
    File apk;

    /**
     * Every package points at apk, so setUp must write that file before the first install. The
     * listing is expected to report the file's size, which is why Notes shows 10 bytes.
     */
    void install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * position throws an AssertionError that lists the shown names when the name is absent, so a
     * missing row fails with a readable message.
     */
    GFile item(String name) {
        return (GFile) grid().getAdapter().getItem(position(name));
    }

    @Before
    public void setUp() throws Exception {
        apk = write(tmp.getRoot(), "base.apk", "0123456789");
        install("org.example.notes", "Notes");
        install("org.example.player", "Player");
        // Only the player has a running process, so it is expected to be listed as a process item
        // while Notes stays an app item.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("org.example.player", 4242, null);
        process.pkgList = new String[]{"org.example.player"};
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        start();
        open(fragment.dirApplications);
    }

    @Test
    public void listsInstalledAndRunningApplications() {
        assertTrue(item("Notes") instanceof AppGFile);
        assertEquals("org.example.notes", item("Notes").host);
        assertEquals(10, item("Notes").fileSize);
        // For a running package the item's id is expected to be the pid as text, here "4242".
        assertTrue(item("Player") instanceof ProcessGFile);
        assertEquals("4242", item("Player").id);
    }

    @Test
    public void appMenuShowsDetailsAndUninstalls() {
        // The long tap opens the grid's action mode, and gridMenu needs that mode's menu. Each
        // menu action below therefore starts with a fresh long tap.
        longTap("Notes");
        gridMenu(R.id.action_ProcessProperties);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:org.example.notes"), details.getData());
        longTap("Player");
        gridMenu(R.id.action_Uninstal);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:org.example.player"), uninstall.getData());
    }

    @Test
    public void killsProcessesAndOpensApps() {
        // The shadow records the package given to killBackgroundProcesses as its background
        // package, so this checks that killProcess goes through that call for the player.
        doc().killProcess(4242, "org.example.player");
        assertEquals("org.example.player", shadowOf(app().getSystemService(ActivityManager.class)).getBackgroundPackage());
        ComponentName main = new ComponentName("org.example.notes", "org.example.notes.Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // A launcher activity must be registered for the package before the tap, or the package
        // manager has no launch intent to resolve.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        tap("Notes");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        // Helper.openApp is expected to start the same launcher component that tapping the app
        // does.
        Helper.openApp(activity, "org.example.notes");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
