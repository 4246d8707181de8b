package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.solvelin.appsupport.runnables.Function1;

public class DialogPrompt {
    /**
     * Asks for a text. OK hands it to onOk, and the dialog closes only when onOk returns true, so
     * a refused text can be corrected.
     */
    public static void show(Context ctx, String title, String initialValue, boolean multiline, final Function1<Boolean, String> onOk) {
        final EditText input = new EditText(ctx);
        input.setSingleLine(!multiline);
        input.setText(initialValue);
        input.selectAll();
        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.TRUE.equals(onOk.run(input.getText().toString())))
                    dialog.dismiss();
            }
        });
    }
}
