/*
 * Base callback that ActionModeCompat starts. The compat stores the mode in actionMode, and when
 * the system destroys the mode this class clears it, frees the compat's slot and then tells the
 * optional closed listener.
 */
package com.solvelin.appsupport.components.actionbar;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.runnables.Runnable2;

/**
 * The callback of one kind of action mode. actionMode is set while the mode is open.
 */
public abstract class ActionModeListener implements ActionMode.Callback {
    public ActionMode actionMode;
    private final ActionModeCompat compat;
    private final String name;
    /**
     * Receives this listener and true each time the mode is destroyed.
     */
    private Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;

    public ActionModeListener(ActionModeCompat compat, String name) {
        this.compat = compat;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setOnClosedActionModeListener(Runnable2<ActionModeListener, Boolean> listener) {
        onClosedActionModeListener = listener;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the system that the menu was not changed.
        return false;
    }

    /** The menu items have their own click listeners */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first, so isActionModeOpened is already false while the compat and the closed
        // listener run.
        actionMode = null;
        compat.onActionModeClosed(this);
        if (onClosedActionModeListener != null)
            onClosedActionModeListener.run(this, true);
    }
}
