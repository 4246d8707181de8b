/*
 * Robolectric tests for the ways other apps start the manager. They cover the open, image and save
 * pickers launched through ManagerActivityPopup, and PhotoEditor intents that open windows or pass
 * results back. They also cover setting a folder icon from an image long-pressed in the browser,
 * the settings screen and themes, and the helpers that read intents. Before each test, setUp adds
 * a disk "Card" with a.txt and an empty folder Dir. title() reads the toolbar title, used to tell
 * the picker modes apart.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.helper.AH;
import com.sun.net.httpserver.HttpServer;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.Manager.ManagerActivityPopup;
import com.zalvotec.Manager.ManagerPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickerTest extends AppTest {
    File disk;

    @Before
    public void setUp() throws Exception {
        disk = addDisk("Card");
        write(disk, "a.txt", "a");
        new File(disk, "Dir").mkdir();
    }

    String title() {
        return ((Toolbar) activity.findViewById(R.id.menuToolbar)).getTitle().toString();
    }

    @Test
    public void openPickerReturnsTheTappedFile() {
        // GET_CONTENT for any type opens the open-file picker in list view.
        start(Robolectric.buildActivity(ManagerActivityPopup.class, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")));
        assertEquals(AnyActivity.Modal.DIALOG_OPEN, fragment.app.modal);
        assertEquals("Open File", title());
        assertEquals("list", doc().viewType);
        tap("Card");
        waitFor(() -> itemNames().contains("a.txt"));
        tap("a.txt");
        // Tapping a file returns RESULT_OK with a content: URI and finishes the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content", shadowOf(activity).getResultIntent().getData().getScheme());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagePickerOpensThePicturesLibraryInThumbs() {
        // An image PICK starts in the Pictures library with thumbnails.
        start(Robolectric.buildActivity(ManagerActivityPopup.class, new Intent(Intent.ACTION_PICK).setType("image/*")));
        assertEquals("Pictures", doc().getDir().name);
        assertEquals("thumb", doc().viewType);
    }

    @Test
    public void savePickerSelectsTheNameAndReturnsFolderPlusName() {
        // The save intent names the target in the "filepath" extra, so the picker opens its folder
        // and fills in the name.
        Intent save = new Intent(AnyActivity.ACTION_SAVE).putExtra("filepath", disk + "/Dir/photo.jpg");
        start(Robolectric.buildActivity(ManagerActivityPopup.class, save));
        assertEquals("Save File", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSaveAsBar).getVisibility());
        EditText name = activity.findViewById(R.id.txtFilename);
        assertEquals("photo.jpg", name.getText().toString());
        // Only "photo" (characters 0 to 5) is selected, leaving the ".jpg" extension out of the
        // selection.
        assertEquals(0, name.getSelectionStart());
        assertEquals(5, name.getSelectionEnd());
        assertEquals("Dir", doc().getDir().name);
        name.setText("");
        activity.findViewById(R.id.btnSave).performClick();
        // An empty name is refused, and so is saving while the Computer root is open.
        assertEquals("Please enter the new file name", ShadowToast.getTextOfLatestToast());
        name.setText("new.jpg");
        open(fragment.dirComputer);
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("You can not save here", ShadowToast.getTextOfLatestToast());
        open(fragment.newGFile(disk + "/Dir/"));
        activity.findViewById(R.id.btnSave).performClick();
        // From Dir the result's "filepath" is the folder plus the typed name.
        assertEquals(disk + "/Dir/new.jpg", shadowOf(activity).getResultIntent().getStringExtra("filepath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAppsIntentsOpenWindowsAndPassResults() throws Exception {
        start();
        // The NEW action opens a second window, while the "just_draw" custom action leaves the
        // window count at 2.
        activity.onNewIntent(new Intent("com.zalvotec.PhotoEditor.action.NEW"));
        assertEquals(2, fragment.tabs.size());
        activity.onNewIntent(new Intent("com.zalvotec.PhotoEditor.action.NEW").putExtra("START_ACTION_CUSTOM", "just_draw"));
        assertEquals(2, fragment.tabs.size());
        File song = write(disk, "song.mp3", "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(song));
        // While initialised is false, an activity result is only stored in
        // postponedActivityResultData.
        fragment.initialised = false;
        fragment.onActivityResult(257, Activity.RESULT_OK, view);
        assertNotNull(fragment.postponedActivityResultData);
        fragment.initialised = true;
        // The same result delivered through a PASS_ACTIVITY_RESULT intent, with request code,
        // result code and the VIEW intent as extras, opens the song in the player.
        activity.onNewIntent(new Intent("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT")
                .putExtra("requestCode", 257).putExtra("resultCode", Activity.RESULT_OK).putExtra("intent", view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player).getVisibility());
    }

    @Test
    public void setsAFolderIconFromAPickedImage() throws Exception {
        // An 8x8 PNG is served at /icon.png by a JDK HttpServer on a free loopback port, so the
        // icon download stays local.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        start();
        new File(disk, "Movie.Name.2010.720p").mkdir();
        tap("Card");
        waitFor(() -> itemNames().contains("Movie.Name.2010.720p"));
        longTap("Movie.Name.2010.720p");
        gridMenu(R.id.action_SetFolderIcon);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseUrlActivity.class.getName(), browse.getComponent().getClassName());
        // The search query is built from the folder name: "Movie.Name.2010.720p" becomes "Movie
        // Name", with dots turned into spaces and the year and quality dropped.
        assertTrue(browse.getStringExtra("url").contains("q=Movie Name&"));
        String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        // The browser is started with the same intent but a placeholder page; its WebView is the
        // first child of the content view.
        BrowseUrlActivity browser = Robolectric.buildActivity(BrowseUrlActivity.class, browse.putExtra("url", "http://127.0.0.1/page")).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, icon));
        // Long-pressing an image hit returns the image's URL as the browser's result.
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        assertEquals(icon, shadowOf(browser).getResultIntent().getStringExtra("url"));
        // Feeding that result back to the main activity downloads the PNG, and the folder's grid
        // icon becomes a BitmapDrawable.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        waitFor(() -> ((GFile) grid().getAdapter().getItem(position("Movie.Name.2010.720p"))).icon instanceof BitmapDrawable);
        server.stop(0);
    }

    @Test
    public void settingsListThePreferencesAndThemesAndApplyOnReturn() throws Exception {
        // A dot-file that stays hidden until show_hidden is turned on.
        write(disk, ".hidden", "");
        start();
        tap("Card");
        waitFor(() -> itemNames().contains("a.txt"));
        menu(R.id.action_Settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Settings is launched with ACTION_APPLICATION_PREFERENCES, and the preference screen is
        // built from that same intent.
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, settings.getAction());
        ManagerPreferenceActivity prefs = Robolectric.buildActivity(ManagerPreferenceActivity.class, new Intent(settings)).setup().get();
        ListPreference theme = (ListPreference) prefs.findPreference("theme");
        assertArrayEquals(new CharSequence[]{"Light", "DarkBar", "Light.Manager.Paper", "Light.Manager.Hearts"}, theme.getEntryValues());
        for (String key : new String[]{"show_hidden", "realhdd_on", "show_free_space", "use_builtin_player"})
            assertNotNull(key, prefs.findPreference(key));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_hidden", true).commit();
        // Returning from settings applies the changed preference, so the listing reloads and shows
        // .hidden.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(() -> itemNames().contains(".hidden"));
    }

    @Test
    public void chosenThemeAppliesAtStartAndPicksItsDrawables() {
        // The theme is written before start, so it is applied as the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", "Light.Manager.Hearts").commit();
        start();
        assertEquals("Light.Manager.Hearts", fragment.app.settTheme);
        assertEquals(0xFFFFCDD2, AH.getColorFromThemeAttr(activity, R.attr.backgroundActiveColor));
        // themeDrw picks drawables by the current settTheme when called: the Hearts theme has none
        // for "progress_48dp", DarkBar has one.
        assertNull(fragment.themeDrw("progress_48dp"));
        fragment.app.settTheme = "DarkBar";
        assertNotNull(fragment.themeDrw("progress_48dp"));
        assertNotNull(fragment.themeDrwBkg("progress_48dp"));
    }

    @Test
    public void intentRulesAndNames() {
        start();
        // A MAIN intent or a file that does not exist gives null; an existing file is returned by
        // name.
        assertNull(fragment.getIntentFile(new Intent(Intent.ACTION_MAIN)));
        assertNull(fragment.getIntentFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(disk, "missing.txt")))));
        assertEquals("a.txt", fragment.getIntentFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(disk, "a.txt")))).name);
        // The path of a content URI is its path part, whatever the authority.
        assertEquals("/x/y.txt", fragment._getUriFilepath(Uri.parse("content://nobody/x/y.txt")));
        // "android.intent.action.VIEW" shortens to "aia.VIEW", a newline becomes the two
        // characters backslash and n, and null becomes "null".
        assertEquals("aia.VIEW", fragment._cleanIntentString(Intent.ACTION_VIEW));
        assertEquals("a\\nb", fragment._cleanIntentString("a\nb"));
        assertEquals("null", fragment._cleanIntentString(null));
    }
}
