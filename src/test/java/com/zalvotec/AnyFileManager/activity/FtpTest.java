package com.zalvotec.AnyFileManager.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.Manager.ManagerActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class FtpTest extends AppTest {
    FtpServer server;
    File remote, disk;
    String host;

    @Before
    public void setUp() throws Exception {
        // The tests expect /pub to list "sub" before "a.txt", and the refresh test later adds
        // c.txt to pub/sub.
        remote = tmp.newFolder("remote");
        write(remote, "pub/a.txt", "remote a");
        write(remote, "pub/sub/b.txt", "b");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so host is only valid after start() has bound
        // the listener.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(remote.getPath());
        // Write permission is needed because the paste and delete tests change files under the
        // user's home.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The cast reaches the "default" listener, whose port is the one bound by start().
        host = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
        disk = addDisk("Card");
        write(disk, "local.txt", "local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fills the connection dialog that is open and taps OK */
    void answerConnection(String name, String host, String password) {
        // The form's child 0 is not an input, so the five values go into children 1 to 5 in this
        // order: name, host, user, password, remote folder. Any change to the dialog's field order
        // breaks this helper. The user is always "user" and the folder is always "/pub".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        String[] values = {name, host, "user", password, "/pub"};
        for (int i = 0; i < values.length; i++)
            ((EditText) form.getChildAt(i + 1)).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click, such as the toast or the
        // saved connection, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    void openNetwork() {
        open(fragment.dirNetwork);
        // Waits for the network listing to finish loading, so item names can be read right away.
        waitFor(() -> !fragment.isInProgress);
    }

    /** Starts, saves the server as "Home" and opens it */
    void openHome() {
        start();
        menu(R.id.action_NewConnection);
        answerConnection("Home", host, "pass");
        openNetwork();
        tap("Home");
    }

    @Test
    public void savesEditsListsAndDeletesConnections() {
        start();
        menu(R.id.action_NewConnection);
        // An empty host is refused with a toast, and the next answer fills whatever dialog is now
        // the latest one.
        answerConnection("Home", "", "pass");
        assertEquals("Please fill in the host.", ShadowToast.getTextOfLatestToast());
        answerConnection("Home", host, "pass");
        assertEquals("Home", fragment.mConnections.get(0).name);
        // The folder was typed as "/pub" but is stored as "/pub/". Lookup is by scheme and host,
        // so an unknown port gives null.
        assertEquals("/pub/", fragment.getConnectionData("ftp", host).remoteFolder);
        assertNull(fragment.getConnectionData("ftp", "127.0.0.1:1"));
        openNetwork();
        assertEquals(Arrays.asList("Home"), itemNames());
        longTap("Home");
        // Rename reopens the same connection dialog, filled here with a new name.
        gridMenu(R.id.action_Rename);
        answerConnection("Work", host, "pass");
        waitFor(() -> itemNames().equals(Arrays.asList("Work")));
        longTap("Work");
        gridMenu(R.id.action_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> itemNames().isEmpty() && !fragment.isInProgress);
        // Deleting from the grid also removes the row from the connections table.
        assertEquals(0, fragment.db.getInt("SELECT count(*) FROM connections"));
    }

    @Test
    public void browsesAServerAndShowsAFailedLogin() throws Exception {
        openHome();
        waitFor(() -> itemNames().equals(Arrays.asList("sub", "a.txt")));
        tap("sub");
        waitFor(() -> itemNames().equals(Arrays.asList("b.txt")));
        write(remote, "pub/sub/c.txt", "c");
        // c.txt was written behind the app's back, so it only appears after Refresh; the expected
        // size 2 is b.txt plus c.txt.
        menu(R.id.action_Refresh);
        waitFor(() -> itemNames().size() == 2);
        assertTrue(fragment.handleBackPressed());
        waitFor(() -> itemNames().contains("a.txt"));
        // Puts a wrong value in the "pass" column of the saved row. reloadConnections rereads the
        // table, so the next login uses it.
        fragment.db.update("connections", fragment.mConnections.get(0).id, values("pass", "wrong"));
        fragment.reloadConnections();
        // The folder is opened directly with a fresh connection holder, and the failed login must
        // show an error toast while the connection stays listed.
        open(new GFile("ftp://" + host + "/pub/", false, new GConnectionHolder(fragment)));
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: Wrong user or password"));
        openNetwork();
        assertEquals(Arrays.asList("Home"), itemNames());
    }

    static ContentValues values(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return cv;
    }

    @Test
    public void copiesFromAndToTheServerThroughTheProcessOwnHolder() throws Exception {
        openHome();
        waitFor(() -> itemNames().contains("a.txt"));
        longTap("a.txt");
        gridMenu(R.id.action_Copy);
        open(fragment.newGFile(disk.getPath()));
        // The copied a.txt is processed into the local disk, and the progress item shows the copy
        // ran on its own holder, not the fragment's default one.
        fragment.processFiles();
        ProgressGFile process = fragment.userActionDialogProgress.items.get(0);
        assertTrue(process.connHolder != fragment.defaultConHolder);
        waitFor(() -> itemNames().contains("a.txt"));
        assertEquals("remote a", new String(Files.readAllBytes(new File(disk, "a.txt").toPath())));
        longTap("local.txt");
        gridMenu(R.id.action_Copy);
        // Pasting in the other direction goes through the default holder's connection.
        open(new GFile("ftp://" + host + "/pub/", false, fragment.defaultConHolder));
        menu(R.id.action_Paste);
        waitFor(() -> itemNames().contains("local.txt"));
        assertEquals("local", new String(Files.readAllBytes(new File(remote, "pub/local.txt").toPath())));
        // After both copies the server must settle at exactly one open login.
        waitFor(() -> logins() == 1);
        // Two processes are added by hand: one with its own holder and one sharing the default
        // holder, to test the pause button on each row.
        ProgressGFile own = fragment.userActionDialogProgress.addProcess(), shared = fragment.userActionDialogProgress.addProcess();
        own.connHolder = new GConnectionHolder(fragment);
        shared.connHolder = fragment.defaultConHolder;
        fragment.userActionDialogProgress.show();
        pauseButton(0).performClick();
        assertTrue(own.connHolder.isPaused());
        pauseButton(0).performClick();
        assertFalse(own.connHolder.isPaused());
        // A click on the shared-holder row is expected to throw, and the shared holder must stay
        // unpaused.
        try {
            pauseButton(1).performClick();
            fail();
        } catch (Error e) {
            assertFalse(shared.connHolder.isPaused());
        }
    }

    int logins() {
        // The current login number comes from the server's statistics, not from anything in the
        // app.
        return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentLoginNumber();
    }

    @Test
    public void deletesAFolderAndWhatItHoldsFromTheServer() {
        openHome();
        waitFor(() -> itemNames().contains("sub"));
        longTap("sub");
        gridMenu(R.id.action_Delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> itemNames().equals(Arrays.asList("a.txt")));
        // Deleting "sub" must remove the folder and the b.txt inside it from the server's disk.
        assertFalse(new File(remote, "pub/sub").exists());
    }

    View pauseButton(int process) {
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Builds row view number process from the dialog's adapter and takes child 0 of the row's
        // child 2, so this depends on the row layout.
        return ((ViewGroup) ((ViewGroup) list.getAdapter().getView(process, null, list)).getChildAt(2)).getChildAt(0);
    }

    @Test
    public void streamsRemoteAndLocalFilesOverHttp() throws Exception {
        start();
        // Each getServerPath call here passes a last argument equal to the file's byte length: 5
        // for "local", 8 for "remote a", 5 for "night".
        assertEquals("local", read(fragment.getServerPath("", "", disk.getPath() + "/local.txt", 5)));
        try {
            // A request naming the ftp scheme with no host is answered with HTTP 400.
            // URL.openStream reports that as an IOException whose message holds the code.
            read("http://127.0.0.1:7649/8/ftp");
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("400"));
        }
        // The activity is torn down and started again before the FTP half of the test.
        controller.pause().stop().destroy();
        start();
        menu(R.id.action_NewConnection);
        // The connection must be saved before a server path for that host can be read.
        answerConnection("Home", host, "pass");
        assertEquals("remote a", read(fragment.getServerPath("ftp", host, "/pub/a.txt", 8)));
        write(remote, "pub/Night Drive.mp3", "night");
        // A file name with a space must still stream correctly.
        assertEquals("night", read(fragment.getServerPath("ftp", host, "/pub/Night Drive.mp3", 5)));
        write(remote, "pub/song.mp3", "");
        // Segment "0" matches the empty song's length. The URL is registered with
        // ShadowMediaPlayer (1000 ms long, no preparation delay) so the player can prepare it.
        String url = "http://127.0.0.1:7649/0/ftp/" + host + "/pub/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openNetwork();
        tap("Home");
        waitFor(() -> itemNames().contains("song.mp3"));
        tap("song.mp3");
        // Tapping the remote song opens the built-in player panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player).getVisibility());
        controller.pause().stop().destroy();
        // Destroying the activity must release every FTP session, so the login count falls back to
        // 0.
        waitFor(() -> logins() == 0);
    }

    static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body and decodes it with the platform default charset.
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void playsMediaInThePlayerAndResumesAfterTheViewIsRebuilt() throws Exception {
        File song = write(disk, "song.mp3", "");
        // A 60-second entry lets the player prepare the empty local file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Starting with a VIEW intent for the file opens the player and shows the file's folder,
        // "Card".
        start(Robolectric.buildActivity(ManagerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))));
        View panel = activity.findViewById(R.id.media_player);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());
        assertEquals("Card", doc().getDir().name);
        // Fullscreen gives the panel MATCH_PARENT height and hides the toolbar, and Back is then
        // consumed.
        activity.findViewById(R.id.media_fullscreen).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.menuToolbar).getVisibility());
        assertTrue(fragment.handleBackPressed());
        // After recreation the test's fragment must be the new activity's fragContent with the
        // preview still on; the close button then turns it off.
        controller.recreate();
        activity = controller.get();
        assertTrue(fragment == activity.fragContent && fragment.beMediaPlayer.isMediaPreviewOn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player).getVisibility());
        activity.findViewById(R.id.media_close).performClick();
        assertFalse(fragment.beMediaPlayer.isMediaPreviewOn);
    }
}
