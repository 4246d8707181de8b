/*
 * Keeps the running operations as ProgressGFile items and shows them in one reusable dialog.
 * Callers add an item with addProcess and update its fields. They call notifyDataSetChanged to
 * redraw, then removeProcess and dismissIfNoProcesses when it ends. The four callbacks given to
 * init handle the buttons and must be set before the dialog is shown.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.ProgressGFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The running file operations, each with its file, progress and time left, and buttons to pause
 * or resume and to cancel it.
 */
public class DialogProgress {
    final AnyFragment fragment;
    /**
     * The adapter reads this same list; after any change, notifyDataSetChanged keeps the rows in
     * step.
     */
    public final List<ProgressGFile> items = new ArrayList<>();
    Runnable onCancelAll, onHide;
    /**
     * Called with the row's item when its Pause or Cancel button is tapped.
     */
    Runnable1<ProgressGFile> onPause, onCancel;
    AlertDialog dialog;
    /**
     * Each getView builds a new row without reusing convertView, so each row's buttons capture
     * that row's current item.
     */
    final BaseAdapter adapter = new BaseAdapter() {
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
            final ProgressGFile p = items.get(position);
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            ListItem name = new ListItem(parent.getContext());
            // The time left in info, e.g. "(… , 6 s)", is added only when there is some.
            name.setText(p.name + (p.info != null && p.info.length() > 0 ? " (" + p.info + ")" : ""));
            row.addView(name);
            ProgressBar bar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            // Percent of bytes done: 25 of 100 gives 25. It stays 0 while the total is still 0 or
            // unknown.
            bar.setProgress(p.total > 0 ? (int) (p.progress * 100 / p.total) : 0);
            row.addView(bar);
            LinearLayout buttons = new LinearLayout(parent.getContext());
            Button pause = new Button(parent.getContext());
            // The label follows the connection holder's paused state; an item without a holder
            // always shows Pause.
            pause.setText(p.connHolder != null && p.connHolder.isPaused() ? "Resume" : "Pause");
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing or resuming is left to the callback; the label changes only on the
                    // next redraw.
                    onPause.run(p);
                }
            });
            buttons.addView(pause);
            Button cancel = new Button(parent.getContext());
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel.run(p);
                }
            });
            buttons.addView(cancel);
            row.addView(buttons);
            return row;
        }
    };

    public DialogProgress(AnyFragment fragment) {
        this.fragment = fragment;
    }

    public void init(Runnable onCancelAll, Runnable onHide, Runnable1<ProgressGFile> onPause, Runnable1<ProgressGFile> onCancel) {
        this.onCancelAll = onCancelAll;
        this.onHide = onHide;
        this.onPause = onPause;
        this.onCancel = onCancel;
    }

    /**
     * The new item is listed, but it is not drawn until notifyDataSetChanged.
     */
    public ProgressGFile addProcess() {
        ProgressGFile p = new ProgressGFile();
        items.add(p);
        return p;
    }

    public void removeProcess(ProgressGFile p) {
        items.remove(p);
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void show() {
        // Built once and reused, so show can be called again while operations run without stacking
        // dialogs.
        if (dialog == null) {
            ListView list = new ListView(fragment.ct);
            list.setAdapter(adapter);
            dialog = new AlertDialog.Builder(fragment.ct)
                    .setTitle("File operations")
                    .setView(list)
                    .setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            onHide.run();
                        }
                    })
                    .setNegativeButton("Cancel all", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            onCancelAll.run();
                        }
                    })
                    .create();
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Keeps the built dialog, so a later show reuses it.
     */
    public void dismissIfNoProcesses() {
        if (items.isEmpty() && dialog != null)
            dialog.dismiss();
    }
}
