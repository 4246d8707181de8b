/*
 * Robolectric tests for the libraries shown in the sidebar and the grid: system libraries, user
 * libraries with a level kept in the libraries table, Favorites, and the sidebar's action mode.
 * Before each test, setUp adds a disk "Card" holding Songs/song.mp3 and a.txt, then starts the
 * app. tapSidebar clicks a library by name and waits until it is open and loaded. selectInSidebar
 * builds a selection in action mode. level reads the stored depth of a library by name.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.ListView;

import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.zalvotec.AnyFileManager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibrariesTest extends AppTest {
    File disk;

    @Before
    public void setUp() throws Exception {
        disk = addDisk("Card");
        write(disk, "Songs/song.mp3", "");
        write(disk, "a.txt", "a");
        start();
    }

    ListView sidebar() {
        return activity.findViewById(R.id.drawerList);
    }

    void tapSidebar(String name) {
        // The position comes from the visible names, so the name must be in the sidebar; otherwise
        // indexOf gives -1.
        sidebar().performItemClick(null, sidebarNames().indexOf(name), 0);
        waitFor(() -> doc().getDir().name.equals(name) && !fragment.isInProgress);
    }

    /** Long-taps the first name, then taps the others, in the sidebar's action mode */
    ActionModeListener selectInSidebar(String... names) {
        ListView list = sidebar();
        // The long click starts action mode on the first name, and plain clicks then add the other
        // names. The idle lets the mode settle before its listener is returned.
        list.getOnItemLongClickListener().onItemLongClick(list, null, sidebarNames().indexOf(names[0]), 0);
        for (int i = 1; i < names.length; i++)
            list.performItemClick(null, sidebarNames().indexOf(names[i]), 0);
        shadowOf(getMainLooper()).idle();
        return fragment.actionModeCompat.getActionModeListener();
    }

    int level(String name) {
        // The name must exist in the table, because the single row is read without checking
        // moveToFirst; the cursor is closed by try-with-resources.
        try (Cursor c = fragment.db.getReadableDatabase().rawQuery("SELECT level FROM libraries WHERE name=?", new String[]{name})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void opensSystemLibrariesAndSavesNewFoldersInThem() {
        // The Pictures library maps to the public Pictures directory, created here so it exists.
        // The library shows that folder as its only item, with a trailing slash in its path.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        tapSidebar("Pictures");
        assertEquals(Arrays.asList("Pictures"), itemNames());
        assertEquals(pictures.getPath() + "/", doc().items.get(0).path);
        menu(R.id.action_NewFolder);
        answerPrompt("Holiday");
        // A new folder made while in the library is created inside the real Pictures directory.
        waitFor(() -> new File(pictures, "Holiday").isDirectory());
    }

    @Test
    public void createsLibrariesAndSubLibrariesAtTheirLevels() {
        menu(R.id.action_NewLibrary);
        answerPrompt("");
        // An empty library name is refused with a toast.
        assertEquals("Please fill in the name.", ShadowToast.getTextOfLatestToast());
        answerPrompt("Work");
        waitFor(() -> sidebarNames().contains("Work"));
        actionMenu(selectInSidebar("Work").actionMode.getMenu(), R.id.action_NewSubLibrary);
        answerPrompt("Plans");
        // System libraries come first and Favorites last of the defaults; user libraries follow,
        // with a sub-library right after its parent.
        assertEquals(Arrays.asList("Pictures", "Music", "Videos", "Downloads", "Documents", "Favorites", "Work", "Plans"), sidebarNames());
        // Top-level libraries have level 0 and sub-libraries level 1.
        assertEquals(0, level("Work"));
        assertEquals(1, level("Plans"));
    }

    @Test
    public void addsSelectedItemsToFavoritesAndToLibraries() {
        tap("Card");
        waitFor(() -> itemNames().contains("Songs"));
        longTap("Songs");
        gridMenu(R.id.action_AddToFavorites);
        // Adding to Favorites places Songs right after Favorites (index 6) at level 1.
        assertEquals("Favorites", sidebarNames().get(5));
        assertEquals("Songs", sidebarNames().get(6));
        assertEquals(1, level("Songs"));
        longTap("a.txt");
        gridMenu(R.id.action_AddToLibrary);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.openwith_apps)).performItemClick(null, 2, 0);
        // Choosing entry 2 in the library dialog's list puts a.txt at sidebar index 3, right after
        // Videos.
        assertEquals("a.txt", sidebarNames().get(3));
        tapSidebar("Favorites");
        assertEquals(Arrays.asList("Songs"), itemNames());
        tap("Songs");
        waitFor(() -> itemNames().contains("song.mp3"));
    }

    @Test
    public void sidebarActionModeRefusesSystemAndNonEmptyLibraries() {
        // System libraries refuse both delete and rename with toasts.
        actionMenu(selectInSidebar("Pictures").actionMode.getMenu(), R.id.action_Delete);
        assertEquals("Can not delete system library.", ShadowToast.getTextOfLatestToast());
        actionMenu(selectInSidebar("Pictures").actionMode.getMenu(), R.id.action_Rename);
        assertEquals("Can not rename a system library", ShadowToast.getTextOfLatestToast());
        actionMenu(selectInSidebar("Favorites").actionMode.getMenu(), R.id.action_NewSubLibrary);
        answerPrompt("Inner");
        // Once Favorites holds the sub-library "Inner", deleting it is refused as non-empty.
        actionMenu(selectInSidebar("Favorites").actionMode.getMenu(), R.id.action_Delete);
        assertEquals("Can not delete non-empty library.", ShadowToast.getTextOfLatestToast());
        actionMenu(selectInSidebar("Inner").actionMode.getMenu(), R.id.action_Rename);
        answerPrompt("Outer");
        ActionModeListener mode = selectInSidebar("Outer");
        actionMenu(mode.actionMode.getMenu(), R.id.action_SelectAll);
        // Select All checks 7 rows: the six default libraries plus Outer.
        assertEquals(7, sidebar().getCheckedItemCount());
        // With system and non-empty libraries in the selection Delete removes nothing, so Outer
        // stays; on its own it is deleted.
        actionMenu(mode.actionMode.getMenu(), R.id.action_Delete);
        assertTrue(sidebarNames().contains("Outer"));
        actionMenu(selectInSidebar("Outer").actionMode.getMenu(), R.id.action_Delete);
        assertFalse(sidebarNames().contains("Outer"));
    }

    @Test
    public void sidebarOpensLibrariesInNewWindowsAndCopiesTheirLinks() {
        // Each selected library opens in its own window after Computer, and the drawer closes.
        actionMenu(selectInSidebar("Music", "Videos").actionMode.getMenu(), R.id.action_MultiscreenAdd);
        assertEquals(Arrays.asList("Computer", "Music", "Videos"), tabNames());
        assertFalse(fragment.isDrawerOpened());
        actionMenu(selectInSidebar("Music").actionMode.getMenu(), R.id.action_CopyLink);
        assertEquals("library://Music", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void renamesAndDeletesLibraryItemsFromTheGrid() {
        longTap("Favorites");
        gridMenu(R.id.action_Rename);
        // Renaming from the grid shows the new name and, after Delete, the library is gone from
        // the sidebar too.
        answerPrompt("Best");
        waitFor(() -> itemNames().contains("Best"));
        longTap("Best");
        gridMenu(R.id.action_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !itemNames().contains("Best"));
        assertFalse(sidebarNames().contains("Best"));
    }
}
