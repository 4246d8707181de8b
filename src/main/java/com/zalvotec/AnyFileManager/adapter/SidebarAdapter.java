/*
 * Lists the given library files by name and icon, one ListItem per row, reusing recycled rows. A
 * row is marked if its file's selected flag is set or, once rebuildViews has supplied the list
 * view, if that view reports the row as checked. Calling rebuildViews again redraws every row with
 * the current checks.
 */
package com.zalvotec.AnyFileManager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solvelin.appsupport.components.ListItem;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

import java.util.List;

/**
 * The sidebar's libraries. The opened one, and the ones checked in the list's action mode, are
 * marked.
 */
public class SidebarAdapter extends BaseAdapter {
    final Context ct;
    final List<GFile> items;
    /**
     * Null until rebuildViews is called; until then only the selected flag marks a row.
     */
    ListView listView;

    public SidebarAdapter(Context ct, List<GFile> items) {
        this.ct = ct;
        this.items = items;
    }

    /** Shows the items in this list view */
    public void rebuildViews(ListView listView) {
        this.listView = listView;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row this adapter makes is a ListItem, so a recycled view can be cast back to one.
        ListItem item = convertView != null ? (ListItem) convertView : new ListItem(parent.getContext());
        GFile f = items.get(position);
        item.setText(f.name);
        item.setIcon(f.getIcon(parent.getContext()));
        boolean marked = f.selected || listView != null && listView.isItemChecked(position);
        item.setBackgroundColor(marked ? parent.getContext().getResources().getColor(R.color.selected_item, null) : 0);
        return item;
    }
}
