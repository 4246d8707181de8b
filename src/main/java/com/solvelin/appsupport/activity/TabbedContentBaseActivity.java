package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * An activity that shows a tabbed content fragment beside a drawer fragment.
 */
public abstract class TabbedContentBaseActivity<F extends Fragment, D extends Fragment> extends Activity {
    public F fragContent;
    public D fragDrawer;

    protected abstract F newContentFragment();

    protected abstract D newDrawerFragment();

    /** The "+" tab was tapped */
    public abstract void onNewTab();

    /** Adds the drawer, then the content, so the content finds the drawer's views when it starts */
    @SuppressWarnings("unchecked")
    protected void initFragments(Bundle savedInstanceState, int contentContainerId, int drawerContainerId) {
        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            fragDrawer = newDrawerFragment();
            fragContent = newContentFragment();
            fm.beginTransaction().add(drawerContainerId, fragDrawer, "drawer").add(contentContainerId, fragContent, "content").commit();
        } else {
            fragDrawer = (D) fm.findFragmentByTag("drawer");
            fragContent = (F) fm.findFragmentByTag("content");
        }
    }
}
