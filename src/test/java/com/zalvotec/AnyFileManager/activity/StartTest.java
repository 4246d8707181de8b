package com.zalvotec.AnyFileManager.activity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void mainScreenShowsComputerTabTheLibrariesAndTheComputerItems() {
        start();
        assertEquals(Arrays.asList("Computer"), tabNames());
        assertEquals(Arrays.asList("Pictures", "Music", "Videos", "Downloads", "Documents", "Favorites"), sidebarNames());
        List<String> items = texts(grid());
        assertTrue(items.toString(), items.containsAll(Arrays.asList("Internal system storages", "Applications", "Favorites", "Pictures")));
    }
}
