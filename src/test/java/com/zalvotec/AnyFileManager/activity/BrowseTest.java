/*
 * Tests browsing one temporary volume named Card that holds a Docs tree, notes.txt and a hidden
 * file. The areas covered are opening folders and going back, opening a file by type, view modes
 * and thumbnails, sorting and grouping, search, the drive list on Computer, and the status bar.
 * The app starts on Computer, so most tests tap Card first. They then wait on itemNames, because
 * listings load off the UI thread and reach the grid only after the looper has run.
 */
package com.zalvotec.AnyFileManager.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.widget.SearchView;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTest {
    File disk;

    /**
     * The files are written before start so that the first listing of Card sees them. .hidden
     * stays out of listings until the show_hidden preference is set.
     */
    @Before
    public void setUp() throws Exception {
        disk = addDisk("Card");
        write(disk, "Docs/report.txt", "report");
        write(disk, "Docs/sub/deep.txt", "deep");
        write(disk, "notes.txt", "notes");
        write(disk, ".hidden", "");
        start();
    }

    @Test
    public void opensFoldersGoesBackAndRefreshes() throws Exception {
        tap("Card");
        waitFor(() -> itemNames().contains("Docs"));
        tap("Docs");
        waitFor(() -> itemNames().contains("report.txt"));
        // Opening a folder replaces the window's folder rather than adding a tab, so the single
        // tab is named after the folder just opened.
        assertEquals(Arrays.asList("Docs"), tabNames());
        // The search field mirrors the current folder as a path with a trailing slash.
        assertEquals(new File(disk, "Docs").getPath() + "/", ((SearchView) fragment.searchView).getQuery().toString());
        write(disk, "Docs/new.txt", "");
        menu(R.id.action_Refresh);
        waitFor(() -> itemNames().contains("new.txt"));
        // handleBackPressed returns true while there is an earlier folder: Docs goes back to Card,
        // then Card goes back to Computer, where Applications shows. At Computer nothing is left,
        // so it returns false.
        assertTrue(fragment.handleBackPressed());
        waitFor(() -> itemNames().contains("notes.txt"));
        assertFalse(itemNames().contains(".hidden"));
        // _loadSettings rereads the preferences and reloads the listing, which is what makes
        // .hidden appear without leaving the folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_hidden", true).commit();
        fragment._loadSettings();
        waitFor(() -> itemNames().contains(".hidden"));
        assertTrue(fragment.handleBackPressed());
        waitFor(() -> itemNames().contains("Applications"));
        assertFalse(fragment.handleBackPressed());
    }

    @Test
    public void opensAFileInTheAppForItsType() {
        tap("Card");
        waitFor(() -> itemNames().contains("notes.txt"));
        tap("notes.txt");
        // The tap is expected to start a view intent whose MIME type comes from the .txt
        // extension.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
    }

    @Test
    public void switchesViewsAndShowsThumbsOfImages() throws Exception {
        // A real PNG is written so a thumbnail can be decoded. Text files get no icon in thumbnail
        // view, as the last assertion checks.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(disk, "photo.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap("Card");
        waitFor(() -> itemNames().contains("photo.png"));
        menu(R.id.action_ViewList);
        assertEquals(fragment.getColumnWidth("list"), grid().getRequestedColumnWidth());
        menu(R.id.action_ViewThumbs);
        // Thumbnails are decoded in the background, so the test waits for the icon instead of
        // checking it straight away.
        waitFor(() -> ((GFile) grid().getAdapter().getItem(position("photo.png"))).icon != null);
        assertEquals(fragment.getColumnWidth("thumb"), grid().getRequestedColumnWidth());
        assertEquals(null, ((GFile) grid().getAdapter().getItem(position("notes.txt"))).icon);
    }

    @Test
    public void groupsUnderHeadersAndSortsFoldersFirst() throws Exception {
        // Sizes in Card are now notes.txt 5 bytes, a.txt 7 and big.bin 10. Sorting by size puts
        // the folder first and then the files from smallest to largest.
        write(disk, "big.bin", "0123456789");
        write(disk, "a.txt", "0123456");
        tap("Card");
        waitFor(() -> itemNames().contains("big.bin"));
        menu(R.id.action_SortSize);
        assertEquals(Arrays.asList("Docs", "notes.txt", "a.txt", "big.bin"), itemNames());
        menu(R.id.action_GroupType);
        // Type groups use the upper-case extension, or Folder, as the header, and are ordered by
        // header. Inside the TXT group the size order stays: notes.txt (5) before a.txt (7).
        assertEquals(Arrays.asList("[BIN]", "big.bin", "[Folder]", "Docs", "[TXT]", "notes.txt", "a.txt"), itemNames());
        menu(R.id.action_GroupName);
        menu(R.id.action_SortName);
        // Name groups take the first letter, upper-cased, so Docs falls under D between big.bin
        // and notes.txt.
        assertEquals(Arrays.asList("[A]", "a.txt", "[B]", "big.bin", "[D]", "Docs", "[N]", "notes.txt"), itemNames());
    }

    @Test
    public void searchesNamesInSubfoldersAndOpensTypedPaths() {
        tap("Card");
        waitFor(() -> itemNames().contains("Docs"));
        MenuItem search = ((Toolbar) activity.findViewById(R.id.menuToolbar)).getMenu().findItem(R.id.action_Search);
        search.expandActionView();
        shadowOf(getMainLooper()).idle();
        SearchView view = (SearchView) search.getActionView();
        EditText field = view.findViewById(R.id.search_src_text);
        // Expanding search pre-fills the current folder's path fully selected, so typed text
        // replaces it.
        assertEquals(disk.getPath() + "/", field.getText().toString());
        assertTrue(field.getSelectionStart() == 0 && field.getSelectionEnd() == field.length());
        // "DEEP" finds Docs/sub/deep.txt, so the search ignores case and looks into subfolders.
        view.setQuery("DEEP", true);
        waitFor(() -> itemNames().equals(Arrays.asList("deep.txt")));
        // "*" matches Docs, report.txt, sub, deep.txt and notes.txt, which makes 5 rows. .hidden
        // is left out because show_hidden is off in this test.
        view.setQuery("*", true);
        waitFor(() -> itemNames().size() == 5);
        // While search is open, this action copies the searched folder's path, not a result.
        menu(R.id.action_SearchCopy);
        assertEquals(disk.getPath() + "/", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Collapsing search brings back the plain listing of Card.
        search.collapseActionView();
        waitFor(() -> itemNames().equals(Arrays.asList("Docs", "notes.txt")));
        search.expandActionView();
        // A typed path is opened as a folder instead of being searched for as a name.
        view.setQuery(disk.getPath() + "/Docs", true);
        waitFor(() -> itemNames().contains("report.txt"));
        search.collapseActionView();
        assertEquals(Arrays.asList("Docs"), tabNames());
    }

    /** No cell of the grid is drawn over another */
    void assertCellsApart() {
        // Idles first so that layout has run. Each pair of children is compared once (j < i), and
        // a failure message gives the cell texts and the two indexes.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < grid().getChildCount(); i++)
            for (int j = 0; j < i; j++) {
                View a = grid().getChildAt(i), b = grid().getChildAt(j);
                assertFalse(texts(grid()) + " " + i + " " + j, Rect.intersects(new Rect(a.getLeft(), a.getTop(), a.getRight(), a.getBottom()),
                        new Rect(b.getLeft(), b.getTop(), b.getRight(), b.getBottom())));
            }
    }

    /**
     * The fixed 640x400 dp screen gives each view mode a known size, so overlapping cells would
     * show up.
     */
    @Test
    @Config(qualifiers = "w640dp-h400dp")
    public void computerListsTheDrivesWithTheirUsedAndTotalBytes() {
        // An unmounted volume is added before the refresh to check that the mounted drives are
        // still listed.
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "Removed", new File("/mnt/removed"), "Removed", UserHandle.getUserHandleForUid(0), "unmounted").build());
        menu(R.id.action_Refresh);
        waitFor(() -> !fragment.isInProgress);
        assertTrue(texts(grid()).containsAll(Arrays.asList("Card", "Internal system storages", "Applications")));
        for (int view : new int[]{R.id.action_ViewThumbs, R.id.action_ViewList, R.id.action_ViewTiles, R.id.action_GroupType}) {
            menu(view);
            waitFor(() -> !fragment.isInProgress);
            assertCellsApart();
        }
        GFile card = (GFile) grid().getAdapter().getItem(position("Card"));
        // With ShadowStatFs's 4096-byte blocks, 1000 blocks make 4,096,000 bytes, or 3.906 MB,
        // shown as 3.91 MB. The 400 used blocks make 1,638,400 bytes, or 1.5625 MB, shown as 1.56
        // MB.
        assertEquals("Card\n1.56 MB / 3.91 MB", ((TextView) ((ViewGroup) grid().getAdapter().getView(position("Card"), null, grid())).getChildAt(0)).getText().toString());
        assertTrue(card.isDrive);
    }

    @Test
    public void statusBarStacksStepsAndShowsReadingErrors() {
        // Progress steps stack. The status shows each open step lower-cased, with a count on the
        // step that reported progress, and isInProgress stays true until the outer step ends as
        // well.
        fragment.onStartProgress("Copy", 10);
        fragment.onStartProgress("Read", 10);
        fragment.onProgress("Read", 3);
        assertEquals("copy\nread (3/10)", fragment.statusText.getText().toString());
        fragment.onEndProgress("Read");
        assertTrue(fragment.isInProgress);
        fragment.onEndProgress("Copy");
        assertFalse(fragment.isInProgress);
        // A folder that does not exist is expected to show an error toast and an empty grid while
        // still leaving a step to go back from.
        open(fragment.newGFile(disk.getPath() + "/missing/"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Can not read " + disk.getPath() + "/missing/", ShadowToast.getTextOfLatestToast());
        assertTrue(itemNames().isEmpty());
        assertTrue(fragment.handleBackPressed());
        waitFor(() -> itemNames().contains("notes.txt"));
    }
}
