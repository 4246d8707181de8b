/*
 * Holds the listener of the action mode that the activity started last. ActionModeListener stores
 * the mode it gets and calls onActionModeClosed when the mode is destroyed, which empties this
 * slot. prepareListViewForMultiSelect wires a ListView so that a long press switches it to
 * multiple choice and starts its ListActionModeListener here. While that mode is open, taps toggle
 * checks instead of opening items.
 */
package com.solvelin.appsupport.components.actionbar;

import android.app.Activity;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Opens one action mode at a time in the activity.
 */
public class ActionModeCompat {
    public interface OnListItemClickListener<T> {
        void onListItemClick(T item);
    }

    final Activity activity;
    /**
     * Null until a mode is started, and again after the current mode is destroyed.
     */
    ActionModeListener actionModeListener;

    public ActionModeCompat(Activity activity) {
        this.activity = activity;
    }

    public boolean isActionModeOpened() {
        // The listener alone is not enough: it is set even when the mode failed to start, and then
        // its actionMode is null.
        return actionModeListener != null && actionModeListener.actionMode != null;
    }

    public ActionModeListener getActionModeListener() {
        return actionModeListener;
    }

    /** A mode whose onCreateActionMode returns false does not open. */
    public void startActionMode(ActionModeListener listener, boolean floating, boolean closeCurrent) {
        // The old listener's close only clears the slot while it is still the current one, so a
        // late close cannot drop the new listener set below.
        if (closeCurrent && isActionModeOpened())
            closeActionMode();
        actionModeListener = listener;
        // startActionMode returns null when onCreateActionMode refuses, which leaves
        // isActionModeOpened false.
        listener.actionMode = activity.startActionMode(listener, floating ? ActionMode.TYPE_FLOATING : ActionMode.TYPE_PRIMARY);
    }

    public void closeActionMode() {
        if (isActionModeOpened())
            actionModeListener.actionMode.finish();
    }

    void onActionModeClosed(ActionModeListener listener) {
        // A close from a listener that was already replaced leaves the newer one in place.
        if (actionModeListener == listener)
            actionModeListener = null;
    }

    /**
     * A click on the list opens its item, a long click checks it and starts the list action mode,
     * in which clicks check and uncheck items.
     */
    public <T> void prepareListViewForMultiSelect(final OnListItemClickListener<T> onClick, final ListActionModeListener listener) {
        final ListView listView = listener.listView;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple choice mode the ListView has already toggled the check before
                // calling this, so the adapter only has to redraw the rows.
                if (listener.actionMode == null)
                    onClick.onListItemClick((T) listView.getItemAtPosition(position));
                else {
                    ((BaseAdapter) listener.adapter).notifyDataSetChanged();
                    // The count is taken after the toggle, so unchecking the last checked row
                    // gives 0.
                    if (listener.closeWhenEmpty && listView.getCheckedItemCount() == 0)
                        listener.closeListActionMode();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While a mode is open, the long press is left unconsumed.
                if (listener.actionMode != null)
                    return false;
                // setItemChecked does nothing in CHOICE_MODE_NONE, so the choice mode must change
                // first.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setItemChecked(position, true);
                // closeCurrent is true, so any other open mode is finished before the list mode
                // starts.
                startActionMode(listener, false, true);
                return true;
            }
        });
    }
}
