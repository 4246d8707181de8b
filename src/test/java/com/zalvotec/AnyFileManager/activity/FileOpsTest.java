/*
 * Tests file operations on a Card volume that holds a.txt, Dir/inner.txt and an empty folder named
 * Other. Most tests work through the grid's action mode: a long tap selects an item and opens the
 * mode, further taps add to the selection, and gridMenu works the mode's menu. Prompts are
 * answered through the latest alert dialog. Results are checked on disk, in toasts, in the
 * clipboard, in started intents, and in the grid once background work has reloaded it. One test
 * drives FilesProcessorRunnable and GConnectionHolder directly to check pausing and cancelling.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.FilesProcessorRunnable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileOpsTest extends AppTest {
    File disk;

    /**
     * Each test starts inside Card with its listing loaded, so long taps and taps find the rows.
     */
    @Before
    public void setUp() throws Exception {
        disk = addDisk("Card");
        write(disk, "a.txt", "hello");
        write(disk, "Dir/inner.txt", "inner");
        new File(disk, "Other").mkdir();
        start();
        tap("Card");
        waitFor(() -> itemNames().contains("a.txt"));
    }

    /**
     * Copy actions are expected to leave plain-text file paths on the clipboard, which this reads
     * back.
     */
    String clipboard() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void createsFoldersAndTextFilesWhereFilesCanBeSaved() {
        menu(R.id.action_NewFolder);
        // A name made only of a space counts as empty and is refused with a toast.
        answerPrompt(" ");
        assertEquals("Please fill in the name.", ShadowToast.getTextOfLatestToast());
        answerPrompt("Made");
        waitFor(() -> itemNames().contains("Made"));
        menu(R.id.action_NewTextFile);
        answerPrompt("todo.txt");
        waitFor(() -> itemNames().contains("todo.txt"));
        assertTrue(new File(disk, "Made").isDirectory() && new File(disk, "todo.txt").isFile());
        menu(R.id.action_NewTextFile);
        // The name is taken, so creating the file fails with an error toast. a.txt keeps its 5
        // bytes of "hello" instead of being emptied.
        answerPrompt("a.txt");
        waitFor(() -> ("Error: Can not create " + disk + "/a.txt").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, new File(disk, "a.txt").length());
        // Computer is not a folder files can be saved in; getWritableFolder returns null for it in
        // the last test as well.
        open(fragment.dirComputer);
        menu(R.id.action_NewFolder);
        answerPrompt("x");
        assertEquals("Can not save here", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesInPlaceAndRefusesATakenName() {
        longTap("a.txt");
        gridMenu(R.id.action_Rename);
        answerPrompt("b.txt");
        waitFor(() -> itemNames().contains("b.txt"));
        assertTrue(new File(disk, "b.txt").exists());
        longTap("b.txt");
        gridMenu(R.id.action_Rename);
        // Renaming onto an existing name is refused even when that name belongs to a folder.
        answerPrompt("Dir");
        assertEquals("A file with the same name already exists here", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheSelectionAfterConfirmation() {
        longTap("a.txt");
        gridMenu(R.id.action_Delete);
        // After the delete is cancelled nothing has been copied or cut, so Paste answers with a
        // toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        menu(R.id.action_Paste);
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        longTap("Dir");
        tap("a.txt");
        // The title counts both selected items and sums the 5 bytes of a.txt.
        assertEquals("2 sele., 5 B+", fragment.gridActionModeListener.actionMode.getTitle().toString());
        gridMenu(R.id.action_Delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 items selected?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The files leave the disk first; the grid updates only after the reload, hence the second
        // wait.
        waitFor(() -> !new File(disk, "Dir").exists() && !new File(disk, "a.txt").exists());
        waitFor(() -> !itemNames().contains("a.txt"));
    }

    @Test
    public void copiesWithANewNameAndMovesOnPaste() throws Exception {
        longTap("a.txt");
        gridMenu(R.id.action_Copy);
        // Copy puts the file's path on the clipboard. processFiles then pastes it into the same
        // folder.
        assertEquals(new File(disk, "a.txt").getPath(), clipboard());
        // The paste queues one item in the progress dialog. Since a.txt is taken, the copy is
        // named "a (2).txt", and the queue is empty once it ends.
        fragment.processFiles();
        assertEquals(1, fragment.userActionDialogProgress.items.size());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> itemNames().contains("a (2).txt"));
        assertEquals("hello", new String(Files.readAllBytes(new File(disk, "a (2).txt").toPath())));
        assertTrue(fragment.userActionDialogProgress.items.isEmpty());
        // Cut followed by Paste in another folder moves Dir with its content and removes the
        // source.
        longTap("Dir");
        gridMenu(R.id.action_Cut);
        tap("Other");
        waitFor(() -> doc().getDir().name.equals("Other"));
        menu(R.id.action_Paste);
        waitFor(() -> itemNames().contains("Dir"));
        assertTrue(new File(disk, "Other/Dir/inner.txt").exists());
        assertFalse(new File(disk, "Dir").exists());
    }

    @Test
    public void pauseHoldsAndCancelStopsAnOperationThroughItsHolder() throws Exception {
        // The holder is created by hand and given to the runnable so the test can pause, resume
        // and cancel it directly.
        GConnectionHolder holder = new GConnectionHolder(fragment);
        // The flag is an array so that the anonymous class can set it from a method body.
        final boolean[] ended = {false};
        FilesProcessorRunnable copy = new FilesProcessorRunnable(Collections.singletonList(fragment.newGFile(disk + "/a.txt")),
                fragment.newGFile(disk + "/Other/"), AnyFragment.UserAction.DUPLICATE) {
            public void onProgress(GFile f, String status) {
            }

            public void onEndProgress() {
                ended[0] = true;
            }

            public void onError(Throwable e) {
            }
        };
        copy.setConnectionHolder(holder);
        // Pausing before the thread starts makes the worker wait before writing any byte.
        // File.length is 0 both for a missing file and for an empty one.
        holder.pause();
        Thread worker = new Thread(copy);
        worker.start();
        Thread.sleep(300);
        assertEquals(0, new File(disk, "Other/a.txt").length());
        // Resuming lets the copy finish, and join waits at most 5 seconds for it.
        holder.resume();
        worker.join(5000);
        assertEquals(5, new File(disk, "Other/a.txt").length());
        // After cancel, running again must still call onEndProgress, and it must not make the "a
        // (2).txt" that a second DUPLICATE copy would otherwise produce.
        holder.cancel();
        copy.run();
        assertTrue(ended[0]);
        assertFalse(new File(disk, "Other/a (2).txt").exists());
    }

    @Test
    public void progressTabShowsOnlyForLongOperations() {
        // With the start time set to now, no extra tab shows. Once it is moved 3000 ms into the
        // past, a "processing" tab appears.
        fragment.actionInProgress = true;
        fragment.actionStartedTime = System.currentTimeMillis();
        fragment.tabsUpdateCurrentTab(doc());
        assertEquals(Arrays.asList("Card"), tabNames());
        fragment.actionStartedTime -= 3000;
        fragment.tabsUpdateCurrentTab(doc());
        assertEquals(Arrays.asList("Card", "processing"), tabNames());
    }

    @Test
    public void archivesAndExtractsBesideTheZip() throws Exception {
        longTap("Dir");
        gridMenu(R.id.action_Archive);
        // The archive is written beside the folder and keeps the folder as the top entry, with
        // "Dir/" before its files.
        waitFor(() -> itemNames().contains("Dir.zip"));
        try (ZipFile zip = new ZipFile(new File(disk, "Dir.zip"))) {
            assertTrue(zip.getEntry("Dir/") != null && zip.getEntry("Dir/inner.txt") != null);
        }
        // Deleting the file and then extracting restores Dir/inner.txt next to the zip.
        new File(disk, "Dir/inner.txt").delete();
        longTap("Dir.zip");
        gridMenu(R.id.action_Extract);
        waitFor(() -> new File(disk, "Dir/inner.txt").exists());
    }

    @Test
    public void copiesLinksShowsPropertiesOpensLocationsAndSelectsAll() throws Exception {
        longTap("a.txt");
        // Copy link puts the file's path on the clipboard, just as Copy does.
        gridMenu(R.id.action_CopyLink);
        assertEquals(new File(disk, "a.txt").getPath(), clipboard());
        longTap("a.txt");
        gridMenu(R.id.action_Properties);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Name: a.txt\nPath: " + disk + "/a.txt\nSize: 5 B\nDate: "));
        write(disk, "Other/sub/more.txt", "more");
        longTap("Other");
        gridMenu(R.id.action_Properties);
        // A folder's size sums files in its subfolders: the only file, Other/sub/more.txt, holds 4
        // bytes.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\nSize: 4 B\n"));
        open(fragment.dirComputer);
        longTap("Applications");
        gridMenu(R.id.action_Properties);
        // The Applications entry on Computer has no size line.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Size"));
        open(fragment.newGFile(disk.getPath()));
        longTap("a.txt");
        gridMenu(R.id.action_SelectAll);
        // Card now holds Dir, Other and a.txt, so Select all selects all 3.
        assertEquals(3, fragment.gridSelectedItems.size());
        // A second Select all clears the selection and closes the action mode.
        gridMenu(R.id.action_SelectAll);
        assertNull(fragment.gridActionModeListener.actionMode);
        assertFalse(doc().items.get(0).selected || doc().items.get(1).selected || doc().items.get(2).selected);
        // mark_selection copies the selected items, here only the first, into userMarkedItems.
        fragment.gridSelectedItems.get(0).selected = true;
        fragment.mark_selection();
        assertEquals(fragment.gridSelectedItems.subList(0, 1), fragment.userMarkedItems);
        fragment.search("inner");
        waitFor(() -> itemNames().equals(Arrays.asList("inner.txt")));
        longTap("inner.txt");
        // Open location opens the result's folder in a new tab and selects the file there.
        gridMenu(R.id.action_OpenLocation);
        waitFor(() -> doc().getDir().name.equals("Dir") && !doc().items.isEmpty());
        assertEquals(Arrays.asList("Card", "Dir"), tabNames());
        assertTrue(doc().items.get(0).selected);
    }

    @Test
    public void sharesEditsAndOpensWithOtherApps() {
        longTap("a.txt");
        gridMenu(R.id.action_Share);
        // The file is shared through a content URI, not a file path.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        longTap("a.txt");
        // A tap adds Dir to the selection, and sharing two items turns into a send-multiple
        // intent.
        tap("Dir");
        gridMenu(R.id.action_Share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(activity).getNextStartedActivity().getAction());
        longTap("a.txt");
        gridMenu(R.id.action_Edit);
        assertEquals(Intent.ACTION_EDIT, shadowOf(activity).getNextStartedActivity().getAction());
        longTap("a.txt");
        gridMenu(R.id.action_OpenWith);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        longTap("a.txt");
        gridMenu(R.id.action_SetDefaultApp);
        // Setting the default app opens the system resolver for the file.
        assertEquals("com.android.internal.app.ResolverActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensSelectedFoldersInNewWindows() {
        longTap("Dir");
        tap("Other");
        tap("a.txt");
        // Each selected folder opens in its own tab, in order, while the file a.txt is skipped and
        // the action mode closes.
        gridMenu(R.id.action_MultiscreenAdd);
        assertEquals(Arrays.asList("Card", "Dir", "Other"), tabNames());
        assertNull(fragment.gridActionModeListener.actionMode);
    }

    @Test
    public void writableFolderOfEachKindOfFolder() {
        // Computer and Network give null; a local folder is its own writable folder; Pictures maps
        // to a folder whose path ends in /Pictures/.
        assertNull(fragment.getWritableFolder(fragment.dirComputer));
        assertNull(fragment.getWritableFolder(fragment.dirNetwork));
        assertEquals(doc().getDir(), fragment.getWritableFolder(doc().getDir()));
        assertTrue(fragment.getWritableFolder(fragment.dirPictures).path.endsWith("/Pictures/"));
    }
}
