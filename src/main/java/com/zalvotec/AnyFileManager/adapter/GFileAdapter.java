package com.zalvotec.AnyFileManager.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows files: in a document as its view type and groups say, under a header for each group, or
 * as a plain list when there is no document. A drive shows a bar of its used bytes.
 */
public class GFileAdapter extends BaseAdapter {
    final Context ct;
    final AnyDocument doc;
    final List<GFile> items;
    /** the items, each group led by its header */
    final List<Object> rows = new ArrayList<>();

    public GFileAdapter(Context ct, AnyDocument doc, List<GFile> items) {
        this.ct = ct;
        this.doc = doc;
        this.items = items;
        buildRows();
    }

    public static String fileSize(long size) {
        return Str.octetUnits(size, 3);
    }

    void buildRows() {
        rows.clear();
        String group = "";
        for (GFile f : items) {
            String g = doc != null ? doc.groupOf(f) : "";
            if (!g.equals(group))
                rows.add(group = g);
            rows.add(f);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(GFile f) {
        return rows.indexOf(f);
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position) instanceof GFile;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (!isEnabled(position)) {
            TextView header = convertView != null ? (TextView) convertView : new ListItem(context);
            header.setTypeface(null, Typeface.BOLD);
            header.setText((String) rows.get(position));
            return fitCell(header, (ListItem) header);
        }
        GFile f = (GFile) rows.get(position);
        LinearLayout v = (LinearLayout) convertView;
        if (v == null) {
            v = new LinearLayout(context);
            v.setOrientation(LinearLayout.VERTICAL);
            ListItem item = new ListItem(context);
            item.setSingleLine(false);
            item.setMaxLines(3);
            v.addView(item);
            v.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
        }
        ListItem item = (ListItem) v.getChildAt(0);
        ProgressBar bar = (ProgressBar) v.getChildAt(1);
        String info = f.info;
        if (f.total > 0) {
            boolean free = doc != null && doc.fragment.sett_show_free_space;
            info = fileSize(free ? f.total - f.progress : f.progress) + (free ? " free of " : " / ") + fileSize(f.total);
            bar.setMax((int) (f.biggest_total >> 20));
            bar.setProgress((int) (f.progress >> 20));
        } else if (info == null && f.isFile())
            info = fileSize(f.fileSize);
        bar.setVisibility(f.total > 0 ? View.VISIBLE : View.GONE);
        item.setText(info == null || info.length() == 0 ? f.name : f.name + "\n" + info);
        item.setTypeface(null, f.isDir ? Typeface.BOLD : Typeface.NORMAL);
        Drawable icon = f.getIcon(context);
        if (doc != null && "thumb".equals(doc.viewType))
            item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        else
            item.setIcon(icon);
        v.setBackgroundColor(f.selected ? context.getResources().getColor(R.color.selected_item, null) : 0);
        return fitCell(v, item);
    }

    /**
     * GridView starts each row under the last cell of the row before, not under its tallest, so
     * in a grid of columns every cell, header or item, is as high as the tallest can be: three
     * lines of text over the drive bar (16 dp), under the thumb and its gap in "thumb".
     */
    View fitCell(View cell, ListItem item) {
        if (doc != null && !"list".equals(doc.viewType))
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    item.getLineHeight() * 3 + item.getPaddingTop() + item.getPaddingBottom() + AH.px(ct, 16
                            + ("thumb".equals(doc.viewType) ? AnyFragment.ITEM_THUMB_ICON_HEIGHT + 8 : 0))));
        return cell;
    }
}
