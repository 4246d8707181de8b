package com.solvelin.appsupport.adapter.item;

import android.content.Context;

import com.solvelin.appsupport.runnables.Function1;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme that the settings offer: the name of its style, the name shown and its kind of
 * preview.
 */
public class ThemeInfo {
    public static final List<ThemeInfo> themes = new ArrayList<>();

    /** The kind of preview of themes in the material style */
    public static final String materialPreviewAction = "material";

    /** Fills themes with the base themes */
    public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
        @Override
        public String run(Context ct) {
            themes.clear();
            themes.add(new ThemeInfo("Light", "Light", materialPreviewAction));
            themes.add(new ThemeInfo("DarkBar", "Dark", materialPreviewAction));
            return null;
        }
    };

    public final String id;
    public final String name;
    public final String preview;

    public ThemeInfo(String id, String name, String preview) {
        this.id = id;
        this.name = name;
        this.preview = preview;
    }
}
