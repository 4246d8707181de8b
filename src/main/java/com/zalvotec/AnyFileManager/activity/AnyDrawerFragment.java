/*
 * Inflates the drawer view and, once the activity exists, hooks the activity's DrawerLayout to
 * record the first time the user opens the drawer. That flag lives in the default shared
 * preferences and is read in onCreate. Together with whether the fragment is being restored, it
 * decides whether the drawer opens by itself.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvotec.AnyFileManager.R;

/**
 * The drawer: its view holds the sidebar, which the content fragment fills. Until the user has
 * once opened the drawer, it opens when the app starts.
 */
public class AnyDrawerFragment extends Fragment {
    static final String PREF_USER_LEARNED_DRAWER = "drawer_learned";

    /**
     * Kept from onAttach because onCreate, which runs after it, needs a context for the
     * preferences.
     */
    protected Activity activity;
    DrawerLayout drawerLayout;
    boolean fromSavedInstanceState, userLearnedDrawer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore, as after rotation, brings a bundle, so the drawer is not opened again then.
        fromSavedInstanceState = savedInstanceState != null;
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer layout belongs to the activity's layout, not this fragment's view, so it can
        // only be looked up once the activity is created.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the first opening writes the preference; later openings change nothing.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        });
        if (canOpenDrawerOnAppStart())
            drawerLayout.openDrawer(Gravity.START);
    }

    public boolean isDrawerOpen() {
        // False until onActivityCreated has found the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected boolean canOpenDrawerOnAppStart() {
        return !userLearnedDrawer && !fromSavedInstanceState;
    }
}
