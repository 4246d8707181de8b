/*
 * Shows a yes/no alert dialog. Yes runs the given callback, and either button closes the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogConfirm {
    /** Asks the question; onConfirm runs only on yes */
    public static void show(Activity activity, String title, String message, final Runnable onConfirm) {
        // No null check is made on onConfirm, so callers must pass one.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread from the button's click.
                        onConfirm.run();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
