package com.solvelin.appsupport.adapter.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Shows a list of items as tabs.
 */
public interface TabsAdapter<T> {
    /** What a tab shows of an item; other items show their toString() */
    interface Item {
        String getName();

        Drawable getIcon(Context ct);

        boolean isSelected();
    }

    /** Rebuilds the tabs from the items */
    void notifyDataSetChanged();

    /** Makes these tabs the ones that the toolbar shows */
    void activateTabs();
}
