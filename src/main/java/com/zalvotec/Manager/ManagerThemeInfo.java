/*
 * Defines two extra theme ids and an initialiser that fills ThemeInfo.themes through the base
 * initialiser and then appends Paper and Hearts. The initialiser always returns null.
 */
package com.zalvotec.Manager;

import android.content.Context;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.runnables.Function1;

public class ManagerThemeInfo {
    public final static String THEME_PAPER = "Light.Manager.Paper";
    public final static String THEME_HEARTS = "Light.Manager.Hearts";

    public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
        @Override
        public String run(Context o) {
            // The base initialiser runs first, so the two Manager themes are appended after
            // whatever it has added.
            ThemeInfo.themesListInitialiser.run(o);

            ThemeInfo.themes.add(new ThemeInfo(THEME_PAPER, "Pinky", ThemeInfo.materialPreviewAction));
            ThemeInfo.themes.add(new ThemeInfo(THEME_HEARTS, "Hearts", ThemeInfo.materialPreviewAction));
            return null;
        }
    };
}
