/*
 * An action mode tied to a ListView and its adapter. The checks live in the ListView's checked
 * positions, which getSelectedItems maps back to adapter items. When the mode is destroyed, the
 * list is returned to no-choice mode before the base class frees the compat's slot.
 */
package com.solvelin.appsupport.components.actionbar;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The action mode of a list whose items are checked while it is open.
 */
public abstract class ListActionModeListener extends ActionModeListener {
    final ListView listView;
    final BaseAdapter adapter;
    /** unchecking the last item closes the mode */
    final boolean closeWhenEmpty;

    public ListActionModeListener(ActionModeCompat compat, String name, ListView listView, BaseAdapter adapter, boolean closeWhenEmpty) {
        super(compat, name);
        this.listView = listView;
        this.adapter = adapter;
        this.closeWhenEmpty = closeWhenEmpty;
    }

    public <T> List<T> getSelectedItems(Class<T> type) {
        List<T> selected = new ArrayList<>();
        // Null when the list is in CHOICE_MODE_NONE, and it may hold false entries for positions
        // that were unchecked.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++)
            if (checked.valueAt(i))
                selected.add(type.cast(adapter.getItem(checked.keyAt(i))));
        return selected;
    }

    public void selectAll() {
        // This only checks items in multiple choice mode, which the long press that starts this
        // mode sets.
        for (int i = 0; i < adapter.getCount(); i++)
            listView.setItemChecked(i, true);
        adapter.notifyDataSetChanged();
    }

    public void closeListActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The choices are cleared and the adapter refreshed so that rows drop their checked look
        // before the close is reported by super.
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        adapter.notifyDataSetChanged();
        super.onDestroyActionMode(mode);
    }
}
