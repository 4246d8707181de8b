/*
 * One Robolectric check of the first screen: a single Computer tab marked with the theme's active
 * background colour, the six default libraries in the sidebar, and the grid holding storages,
 * Applications and libraries.
 */
package com.zalvotec.AnyFileManager.activity;

import android.graphics.drawable.ColorDrawable;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void mainScreenShowsTheMarkedComputerTabTheLibrariesAndTheComputerItems() {
        start();
        assertEquals(Arrays.asList("Computer"), tabNames());
        assertEquals(AH.getColorFromThemeAttr(activity, R.attr.backgroundActiveColor), ((ColorDrawable) tabStrip().getChildAt(0).getBackground()).getColor());
        assertEquals(Arrays.asList("Pictures", "Music", "Videos", "Downloads", "Documents", "Favorites"), sidebarNames());
        List<String> items = texts(grid());
        assertTrue(items.toString(), items.containsAll(Arrays.asList("Internal system storages", "Applications", "Favorites", "Pictures")));
    }
}
