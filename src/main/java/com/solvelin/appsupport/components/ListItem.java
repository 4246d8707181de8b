/*
 * A TextView set up as a one-line row, vertically centred, whose icon is placed at its start by
 * setIcon.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A one-line list entry: an icon before its text.
 */
public class ListItem extends TextView {
    public ListItem(Context context) {
        super(context);
        // 8 dp in pixels, truncated: density 1.5 gives 12. The same value also spaces the icon
        // from the text.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setCompoundDrawablePadding(pad);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine();
    }

    public void setIcon(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
