/*
 * Builds an edit form in code, prefilled from the saved connection when editing, or from the given
 * name and host when new. On OK it writes a row to the connections table, reloads the fragment's
 * connections and refreshes each tab showing the Network folder. The OK listener is attached after
 * show() so that a missing host keeps the dialog open.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.document.AnyDocument;

/**
 * Edits a saved connection: a new one, or the one of the id.
 */
public class DialogConnection {
    public static void show(final AnyFragment fragment, String name, String host, final String connectionId, final boolean isNew) {
        // For a new connection cd stays null, and every field falls back to the arguments or to
        // fixed defaults.
        ConnectionData cd = isNew ? null : fragment.getConnection(connectionId);
        LinearLayout form = new LinearLayout(fragment.ct);
        form.setOrientation(LinearLayout.VERTICAL);
        final Spinner type = new Spinner(fragment.ct);
        type.setAdapter(new ArrayAdapter<>(fragment.ct, android.R.layout.simple_spinner_dropdown_item, fragment.connTypesValues));
        form.addView(type);
        final EditText nameField = field(form, "Name", cd != null ? cd.name : name);
        final EditText hostField = field(form, "Host:port", cd != null ? cd.host : host);
        final EditText userField = field(form, "User", cd != null ? cd.user : "");
        final EditText passField = field(form, "Password", cd != null ? cd.pass : "");
        passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText folderField = field(form, "Remote folder", cd != null ? cd.remoteFolder : "/");
        // A new connection keeps the first type in connTypesValues.
        if (cd != null)
            type.setSelection(fragment.getConTypeValueIndex(cd.conType));
        // domain and prefix have no fields; they carry over unchanged from the saved row, or are
        // empty for a new one.
        final String domain = cd != null ? cd.domain : "", prefix = cd != null ? cd.prefix : "";
        final AlertDialog dialog = new AlertDialog.Builder(fragment.ct)
                .setTitle(isNew ? "New connection" : "Edit connection")
                .setView(form)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Setting the button's listener after show() replaces the one AlertDialog installs, so the
        // dialog no longer closes by itself and an early return keeps the form open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = hostField.getText().toString().trim();
                if (host.length() == 0) {
                    fragment.msg("Please fill in the host.");
                    return;
                }
                String folder = folderField.getText().toString().trim();
                // Ensures one leading and one trailing slash: "pub" becomes "/pub/" and "/pub/"
                // stays. An empty entry becomes "//", which is stored as "/".
                folder = (folder.startsWith("/") ? "" : "/") + folder + (folder.endsWith("/") ? "" : "/");
                ContentValues cv = new ContentValues();
                // An empty name falls back to the host.
                cv.put("name", nameField.getText().length() > 0 ? nameField.getText().toString() : host);
                cv.put("domain", domain);
                cv.put("conType", (String) type.getSelectedItem());
                cv.put("prefix", prefix);
                cv.put("host", host);
                cv.put("user", userField.getText().toString());
                cv.put("pass", passField.getText().toString());
                cv.put("remoteFolder", folder.equals("//") ? "/" : folder);
                if (isNew)
                    fragment.db.insert("connections", cv);
                else
                    fragment.db.update("connections", connectionId, cv);
                fragment.reloadConnections();
                // Only tabs showing the Network folder list the connections, so only they are read
                // again.
                for (AnyDocument doc : fragment.tabs)
                    if (doc.getDir().equals(fragment.dirNetwork))
                        doc.refresh();
                dialog.dismiss();
            }
        });
    }

    /**
     * Adds a single-line field with the hint and the start value to the form, and returns it for
     * reading on OK.
     */
    static EditText field(LinearLayout form, String hint, String value) {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setSingleLine();
        field.setText(value);
        form.addView(field);
        return field;
    }
}
