/*
 * Loads the settings screen and fills its theme list from ThemeInfo.themes, which the initialiser
 * must fill first; a subclass can supply another initialiser.
 */
package com.zalvotec.AnyFileManager.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;

/**
 * The settings that the fragment's _loadSettings reads, and the theme.
 */
public class AnyPreferenceActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getThemesInitialiser().run(this);
        // Two arrays of equal length: ids[i] is the value saved for a theme and names[i] is the
        // label shown for that same theme.
        String[] ids = new String[ThemeInfo.themes.size()], names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ThemeInfo.themes.get(i).id;
            names[i] = ThemeInfo.themes.get(i).name;
        }
        // The preferences resource must declare a ListPreference with the key "theme" for this
        // cast and lookup.
        ListPreference theme = (ListPreference) findPreference("theme");
        theme.setEntryValues(ids);
        theme.setEntries(names);
    }

    /** Fills ThemeInfo.themes with the themes to offer */
    protected Function1<String, Context> getThemesInitialiser() {
        return ThemeInfo.themesListInitialiser;
    }
}
