/*
 * Draws a list of items as a row of ListItem views inside a horizontal scroll strip that lives in
 * a toolbar. The strip is created once per toolbar and found again by its id. Its tag names the
 * adapter that owns it, and notifyDataSetChanged rebuilds only for that owner, so a hidden
 * adapter's refresh leaves the visible tabs alone. Taps and long presses report the tab's index
 * through the two callbacks, and the optional "+" tab calls the activity's onNewTab.
 */
package com.solvelin.appsupport.adapter.tab;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

/**
 * Tabs in a strip inside a toolbar, and a "+" tab that asks the activity for a new one. Several
 * adapters can share a toolbar: the one activated last fills the strip.
 */
public class ActionBarTabsAdapter<T> implements TabsAdapter<T> {
    /**
     * Kept by reference, not copied, so the caller's later changes show at the next rebuild.
     */
    final List<T> items;
    final boolean haveIcons, haveNames, markSelected, haveNewTab;
    final TabbedContentBaseActivity activity;
    final LinearLayout strip;
    final Action1<Integer> onSelect, onLongSelect;

    public ActionBarTabsAdapter(List<T> items, boolean haveIcons, boolean haveNames, boolean markSelected, boolean haveNewTab,
                                TabbedContentBaseActivity activity, Toolbar toolbar, Action1<Integer> onSelect, Action1<Integer> onLongSelect) {
        this.items = items;
        this.haveIcons = haveIcons;
        this.haveNames = haveNames;
        this.markSelected = markSelected;
        this.haveNewTab = haveNewTab;
        this.activity = activity;
        this.onSelect = onSelect;
        this.onLongSelect = onLongSelect;
        // A second adapter on the same toolbar finds the strip made by the first and reuses it
        // instead of adding another scroll view.
        HorizontalScrollView scroll = toolbar.findViewById(R.id.tabs_strip);
        if (scroll == null) {
            scroll = new HorizontalScrollView(activity);
            scroll.setId(R.id.tabs_strip);
            scroll.addView(new LinearLayout(activity));
            toolbar.addView(scroll);
        }
        // The strip is the scroll view's first child, the LinearLayout added above; a view found
        // by the id must hold a LinearLayout there or this cast fails.
        strip = (LinearLayout) scroll.getChildAt(0);
        // A new adapter takes over the strip at once and draws its own tabs.
        activateTabs();
    }

    public ActionBarTabsAdapter(List<T> items, boolean haveIcons, TabbedContentBaseActivity activity, Toolbar toolbar,
                                Action1<Integer> onSelect, Action1<Integer> onLongSelect) {
        // Shows names, marks the selected tab and adds no "+" tab.
        this(items, haveIcons, true, true, false, activity, toolbar, onSelect, onLongSelect);
    }

    @Override
    public void activateTabs() {
        strip.setTag(this);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only the owner of the strip may redraw it; the others return without touching it.
        if (strip.getTag() != this)
            return;
        strip.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final T item = items.get(i);
            // Each listener keeps the position it had at build time, so the tabs must be rebuilt
            // after the list changes or taps report stale indexes.
            final int index = i;
            ListItem tab = new ListItem(activity);
            boolean selected = false;
            // An item that is not an Item shows String.valueOf text, which is "null" for a null
            // element, and gets no icon and no selected mark.
            if (item instanceof Item) {
                if (haveNames)
                    tab.setText(((Item) item).getName());
                if (haveIcons)
                    tab.setIcon(((Item) item).getIcon(activity));
                selected = ((Item) item).isSelected();
            } else
                tab.setText(String.valueOf(item));
            // The background marks a tab only when both hold; with markSelected false, a selected
            // item looks like the others.
            if (markSelected && selected)
                tab.setBackgroundColor(AH.getColorFromThemeAttr(activity, R.attr.backgroundActiveColor));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSelect != null)
                        onSelect.call(index);
                }
            });
            tab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no long-press callback, the long press is left unconsumed.
                    if (onLongSelect == null)
                        return false;
                    onLongSelect.call(index);
                    return true;
                }
            });
            strip.addView(tab);
        }
        // The "+" tab is always added after every item, so it sits last and reports no index.
        if (haveNewTab) {
            ListItem newTab = new ListItem(activity);
            newTab.setText("+");
            newTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onNewTab();
                }
            });
            strip.addView(newTab);
        }
    }
}
