/*
 * Robolectric tests for the window tab strip, the action modes on it, the drawer and the Back key.
 * The strip's last child is the "+" button; fragment.tabs and tabsFoldersItems hold one entry per
 * window. Tapping the current tab minimizes its window. A long tap opens an action mode whose menu
 * depends on which windows are visible. Back closes, in order, the drawer, the fullscreen player
 * and the grid action mode, then goes up a folder.
 */
package com.zalvotec.AnyFileManager.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.Manager.ManagerActivity;
import com.zalvotec.Manager.ManagerActivityPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppTest {
    void tapTab(int i) {
        tabStrip().getChildAt(i).performClick();
        // Idling runs the work the click posted, so window state can be asserted right after.
        shadowOf(getMainLooper()).idle();
    }

    Menu longTapTab(int i) {
        tabStrip().getChildAt(i).performLongClick();
        shadowOf(getMainLooper()).idle();
        // A long tap starts the tabs action mode, and its menu is returned for actionMenu.
        return fragment.tabsActionModeListener.actionMode.getMenu();
    }

    /** Taps "+" and picks the kind of new window */
    void newWindow(int id) {
        // The last strip child is "+"; the chosen id decides whether the new window is shown
        // fullscreen or beside the others. The wait lasts until the new window's document has
        // items.
        tapTab(tabStrip().getChildCount() - 1);
        actionMenu(fragment.newTabActionModeListener.actionMode.getMenu(), id);
        waitFor(() -> !doc().items.isEmpty());
    }

    boolean shown(int window) {
        return fragment.tabs.get(window).getView().getVisibility() == View.VISIBLE;
    }

    int background(View v) {
        // A background that is not a ColorDrawable counts as 0, the value an unmarked tab is
        // expected to have.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    @Test
    public void tabBarMarksTheCurrentWindowSelectsAndMinimizes() {
        start();
        newWindow(R.id.action_MultiscreenAdd);
        assertEquals(Arrays.asList("Computer", "Computer"), tabNames());
        int active = AH.getColorFromThemeAttr(activity, R.attr.backgroundActiveColor);
        // The new window's tab gets the active colour and the old one loses it.
        assertEquals(active, background(tabStrip().getChildAt(1)));
        assertEquals(0, background(tabStrip().getChildAt(0)));
        assertTrue(shown(0) && shown(1));
        tapTab(0);
        assertEquals(0, fragment.curTabIndex);
        assertEquals(active, background(fragment.tabs.get(0).getView()));
        // Tapping the already current tab minimizes it and moves the current index to the other
        // window; minimizing the last visible one is refused.
        tapTab(0);
        assertFalse(shown(0));
        assertEquals(1, fragment.curTabIndex);
        tapTab(1);
        assertEquals("Can not minimize last visible window", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(1));
    }

    @Test
    public void tabsActionModeOffersWhatTheWindowsStateAllows() {
        start();
        newWindow(R.id.action_MultiscreenAdd);
        Menu menu = longTapTab(0);
        assertEquals("Computer", fragment.tabsActionModeListener.actionMode.getTitle().toString());
        // With both windows shown, the menu offers Remove and Fullscreen but not Add or
        // Properties.
        assertTrue(menu.findItem(R.id.action_MultiscreenRemove).isVisible() && menu.findItem(R.id.action_Fullscreen).isVisible());
        assertFalse(menu.findItem(R.id.action_MultiscreenAdd).isVisible() || menu.findItem(R.id.action_Properties).isVisible());
        actionMenu(menu, R.id.action_Fullscreen);
        assertTrue(shown(0) && !shown(1));
        menu = longTapTab(1);
        assertTrue(menu.findItem(R.id.action_MultiscreenAdd).isVisible());
        actionMenu(menu, R.id.action_MultiscreenAdd);
        assertTrue(shown(0) && shown(1));
        actionMenu(longTapTab(0), R.id.action_MultiscreenRemove);
        assertTrue(!shown(0) && shown(1));
        actionMenu(longTapTab(1), R.id.action_Close);
        assertEquals(1, fragment.tabs.size());
        // Closing a window also drops its entry from tabsFoldersItems.
        assertEquals(1, fragment.tabsFoldersItems.size());
    }

    @Test
    public void newWindowsOpenAndClosingTheLastOpensAnother() {
        start();
        newWindow(R.id.action_Fullscreen);
        assertTrue(!shown(0) && shown(1));
        fragment.tabs.get(0).open(fragment.dirNetwork);
        // The strip names only change after tabsUpdateAllTabs.
        fragment.tabsUpdateAllTabs();
        assertEquals(Arrays.asList("Network", "Computer"), tabNames());
        newWindow(R.id.action_MultiscreenAdd);
        fragment.closeDocument(fragment.tabs.get(1));
        // Closing window 1 of three leaves Network and the third window's Computer.
        assertEquals(Arrays.asList("Network", "Computer"), Arrays.asList(fragment.tabsFoldersItems.get(0).name, fragment.tabsFoldersItems.get(1).name));
        menu(R.id.action_close);
        menu(R.id.action_close);
        AnyDocument last = doc();
        menu(R.id.action_close);
        assertEquals(1, fragment.tabs.size());
        // Closing the last window leaves one window, but with a new document rather than the
        // closed one.
        assertNotSame(last, doc());
    }

    @Test
    public void drawerButtonsOpenFoldersAndCloseTheDrawer() {
        // Started this way, the main activity begins with the drawer open.
        start(Robolectric.buildActivity(ManagerActivity.class), false);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(fragment.isDrawerOpened());
        activity.findViewById(R.id.action_network).performClick();
        settle(drawer);
        assertFalse(fragment.isDrawerOpened());
        waitFor(() -> doc().getDir() == fragment.dirNetwork);
        activity.findViewById(R.id.actionOpen).performClick();
        // The Open button goes to Computer, and the New Tab button adds a second window.
        assertTrue(doc().getDir() == fragment.dirComputer);
        activity.findViewById(R.id.actionNewTab).performClick();
        assertEquals(2, fragment.tabs.size());
    }

    @Test
    public void pickerActivityDoesNotOpenTheDrawerAtStart() {
        start(Robolectric.buildActivity(ManagerActivityPopup.class), false);
        assertFalse(fragment.isDrawerOpened());
    }

    void settle(DrawerLayout drawer) {
        for (int i = 0; i < 100 && fragment.isDrawerOpened(); i++) {
            // computeScroll advances the drawer's animation; at most 100 rounds are run until it
            // reports closed.
            drawer.computeScroll();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void backClosesTheDrawerThePlayerAndTheActionModeThenGoesUp() throws Exception {
        addDisk("Card");
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(fragment.handleBackPressed());
        settle(drawer);
        assertFalse(fragment.isDrawerOpened());
        fragment.beMediaPlayer.toggleFullScreen(true);
        assertTrue(fragment.handleBackPressed());
        assertFalse(fragment.beMediaPlayer.isMediaFullscreen);
        longTap("Card");
        // Back consumes the key while the grid action mode is on and ends it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(null, fragment.gridActionModeListener.actionMode);
        tap("Card");
        waitFor(() -> doc().getDir().name.equals("Card"));
        activity.onBackPressed();
        waitFor(() -> doc().getDir() == fragment.dirComputer);
        // Going up from Card to Computer must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longBackExitsAndTheActivityHandsOnItsEvents() {
        start();
        // A long press on Back finishes the activity.
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabIndexesPastTheWindowsAreTheProgressTab() {
        start();
        fragment.actionInProgress = true;
        fragment.userActionDialogProgress = new DialogProgress(fragment);
        // With one window and an action in progress, index 1 lies past the windows, so selecting
        // it marks the progress tab and shows the progress dialog.
        fragment.tabsSelect(1, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(fragment.tabProgressItem.selected);
    }
}
