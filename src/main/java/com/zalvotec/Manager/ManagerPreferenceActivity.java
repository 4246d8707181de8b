/*
 * Preference screen that supplies ManagerThemeInfo's initialiser, so the theme list includes the
 * Manager Paper and Hearts themes.
 */
package com.zalvotec.Manager;

import android.content.Context;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.activity.AnyPreferenceActivity;

public class ManagerPreferenceActivity extends AnyPreferenceActivity {
    @Override
    protected Function1<String, Context> getThemesInitialiser() {
        return ManagerThemeInfo.themesListInitialiser;
    }
}
