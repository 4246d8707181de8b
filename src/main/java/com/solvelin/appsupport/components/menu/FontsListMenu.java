/*
 * Builds a popup font picker. It collects FontInfo entries from the built-in device families, the
 * assets "fonts" folder and the app's own Fonts directory, and shows each row in its own typeface.
 * The FontInfo list is built once per menu and reused. fontNamesList mirrors it index by index and
 * is the same list object the adapter shows, so a row position selects the same entry in both.
 * Tapping a row stores that FontInfo, reports it through OnChangedListener and dismisses the
 * popup. A long tap on any row switches between showing the preview text and showing font names.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontsListMenu extends ListMenu {
    /**
     * Family names that are added as system fonts. They always come first in the list, so they
     * keep indices 0 to 11.
     */
    public static String[] DEVICE_FONT_FAMILIES = {
            "cursive",
            "serif",
            "serif-monospace",
            "monospace",
            "sans-serif-smallcaps",
            "sans-serif-condensed-light",
            "sans-serif-condensed",
            "sans-serif-thin",
            "sans-serif-light",
            "sans-serif-medium",
            "sans-serif",
            "sans-serif-black"
    };


    private static int TAG_FONT_NAME_INDEX = 1;

    /**
     * Receives the FontInfo picked by each row tap, just before the popup is dismissed.
     */
    public interface OnChangedListener {
        public void OnChanged(FontInfo selectedFontInfo);
    }

    ///// fields
    private boolean previewTextOn = true;
    // cache the list of fonts
    private transient List<String> fontNamesList = new ArrayList<String>();
    /**
     * Built lazily by getFontInfosList and then kept for this menu, so getView can match
     * selectedFontInfo by identity.
     */
    List<FontInfo> fontInfoList;
    private transient ArrayAdapter<?> fontListAdapter;
    /**
     * Null until the adapter is first built or a row is tapped. After that it always holds one of
     * the fontInfoList entries.
     */
    FontInfo selectedFontInfo;
    private String previewText;
    String defaultValue;

    public FontsListMenu(String name, int id, String defaultValue, String previewText, OnMenuItemCreatedListener listener, final OnChangedListener onChangedListener) {
        super(name, id, null, listener);

        this.previewText = previewText;
        this.defaultValue = defaultValue;

        ListMenu.OnCreateListListener
                onCreateListener =
                new ListMenu.OnCreateListListener() {
                    // Creates a new adapter on each call. The popup is captured so that a
                    // selection can dismiss it.
                    public ArrayAdapter<?> getAdapter(final ListPopupWindow listPopupWindow) {
                        final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

                            // Only the position is used. Row clicks call this with a null parent
                            // and an id of 0.
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                selectedFontInfo = fontInfoList.get(position);
                                onChangedListener.OnChanged(selectedFontInfo);
                                listPopupWindow.dismiss();

                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        };

                        // Refills fontNamesList in place before the adapter wraps it.
                        getFontNamesList();

                        if (selectedFontInfo == null) {
                            // select the default font, or the first one if it is missing
                            int selectedIndex = getFontNamesList().indexOf(defaultValue); // if not found, it is -1
                            if (selectedIndex == -1)
                                selectedIndex = 0;
                            D.w("selectedIndex=" + selectedIndex);
                            selectedFontInfo = fontInfoList.get(selectedIndex);
                        }

                        // The width is computed before any row exists, from either the preview
                        // text or the longest font name.
                        updatePopupWidth(listPopupWindow);


                        fontListAdapter =
                                new ArrayAdapter<String>(context,
                                        android.R.layout.simple_list_item_multiple_choice, fontNamesList) {
                                    @Override
                                    public View getView(final int position, View convertView, ViewGroup parent) {
                                        // Rows can be recycled views, so every listener and
                                        // display property below is set again for this position.
                                        final CheckedTextView textView = (CheckedTextView) super.getView(position, convertView, parent);

                                        FontInfo fontInfo = getFontInfosList().get(position);
                                        String tagFontName = fontInfo.getName();

                                        // Replaces any listener left on a recycled view, so a tap
                                        // selects this row's own position.
                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onItemSelectedListener.onItemSelected(null, textView, position, 0);
                                            }
                                        });

                                        // change preview text switch on long tap
                                        textView.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // The toggle is shared by all rows, and
                                                // notifyDataSetChanged redraws every one of them.
                                                // isPreviewTextOn still returns false while
                                                // previewText is blank.
                                                previewTextOn = !previewTextOn;
                                                notifyDataSetChanged();
                                                return true;
                                            }
                                        });

                                        // The tag records which font the view already shows.
                                        // tryGetTypeface then runs only for a new view or a
                                        // recycled view that showed a different font.
                                        if (!tagFontName.equals(textView.getTag())) {
                                            // it is null or different, reset it
                                            Typeface tf = fontInfo.tryGetTypeface();
                                            textView.setTypeface(tf);
                                        }
                                        textView.setTag(tagFontName);


                                        if (isPreviewTextOn()) {
                                            textView.setText(FontsListMenu.this.previewText);
                                            textView.setMaxLines(3); // allow some wrapping for the full text
                                        } else {
                                            textView.setText(tagFontName);
                                            textView.setMaxLines(1);
                                        }
                                        // The identity check works because both references come
                                        // from the cached fontInfoList.
                                        boolean selected = (fontInfo == selectedFontInfo);
                                        textView.setChecked(selected);
                                        textView.setEllipsize(TextUtils.TruncateAt.END);

                                        return textView;
                                    }
                                };

                        AH.msg(context, "Long-tap to see the fonts names");

                        return fontListAdapter;
                    }
                };
        onListCreateListener = onCreateListener;

    }

    private void updatePopupWidth(ListPopupWindow listPopupWindow) {
        // use different width if preview text or computed max width
        int maxTextLength = 0;
        // Example: a 10-character preview gives 80 + 150 = 230. In name mode,
        // "sans-serif-condensed-light" has 26 characters and gives 470, which is capped to 260.
        if (isPreviewTextOn())
            maxTextLength = previewText.length();
        else {
            for (String name : fontNamesList) {
                int length = name.length();
                if (length > maxTextLength)
                    maxTextLength = length;
            }
        }
        // got the maxTextLength, select the width
        int width = 80 + maxTextLength * 15;
        // but also trim to 260
        width = Math.min(width, 260);
        int widthDp = AH.px(context, width);
        listPopupWindow.setWidth(widthDp);
    }

    protected boolean isPreviewTextOn() {
        // Preview mode needs both the toggle to be on and a preview text that is not whitespace.
        return previewTextOn && !Str.isWhitespace(previewText);
    }

    /**
     * Rows drawn afterwards use the new text, and so does the width of the next popup built.
     */
    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    private List<String> getFontNamesList() {
        // Clears and refills the same list instance instead of replacing it, because the adapter
        // holds a reference to that instance.
        fontNamesList.clear();
        for (FontInfo fontInfo : getFontInfosList()) {
            fontNamesList.add(fontInfo.getName());
        }
        return fontNamesList;
    }

    public List<FontInfo> getFontInfosList() {
        D.w("fontInfoList=" + fontInfoList);
        // Relies on ListMenu's context. The first call fixes the list for the lifetime of this
        // menu.
        if (fontInfoList == null)
            fontInfoList = getNewFontInfosList(context);
        return fontInfoList;
    }

    /**
     * Every time is called, creates a new list
     */
    public static List<FontInfo> getNewFontInfosList(Context context) {
        // The order decides the indices: the 12 device families, then asset fonts, then user
        // fonts. The default lookup and the row positions both depend on this order.
        List<FontInfo> fontInfoList = new ArrayList<FontInfo>();
        AssetManager assetMngr = context.getAssets();

        // fonts shipped with Android
        addAndroidOsFonts(assetMngr, fontInfoList);

        // 2. fonts added in assets
        addAssetsFonts(assetMngr, fontInfoList);


        // 3. user added fonts
        addUserAddedFonts(context, fontInfoList);

        return fontInfoList;
    }

    public static void addAndroidOsFonts(AssetManager assetMngr, List<FontInfo> fontInfoList) {
        for (String fontFamily : DEVICE_FONT_FAMILIES) { // fonts shipped with Android
            // Device fonts are created from the family name only, with a null file name.
            FontInfo fontInfo = new FontInfo(assetMngr, fontFamily, null, true);
            fontInfoList.add(fontInfo);
        }
    }

    public static void addAssetsFonts(AssetManager assetMngr, List<FontInfo> fontInfoList) {
        try {
            // Reads the assets folder "fonts". Any exception stops the loop, and the entries
            // already added stay in the list.
            String[] fontFileNames = assetMngr.list("fonts");
            for (String fontFileName : fontFileNames) {
                int dotIndex = fontFileName.lastIndexOf(".");
                // Drops the extension, so "MyFont.ttf" becomes "MyFont".
                String fontName = fontFileName.substring(0, dotIndex);
                D.w("file=" + fontFileName);
                FontInfo fontInfo = new FontInfo(assetMngr, fontName, fontFileName);
                fontInfoList.add(fontInfo);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static File getUserAddedFontsDir(Context context) {
        // Creates a Fonts folder under the app's files directory on first use. A failed mkdirs
        // throws an Error, and callers such as addUserAddedFonts call this outside their try
        // block.
        File res = new File(context.getFilesDir() + "/Fonts");
        if (!res.exists()) {
            boolean success = res.mkdirs();
            if (!success)
                throw new Error("Cound not create appFiles/Fonts dir=" + res);
        }
        return res;
    }

    public static void addUserAddedFonts(Context context, List<FontInfo> fontInfoList) {
        File fontDir = getUserAddedFontsDir(context);
        // Ends with a slash so that each file name can be appended to form a full path.
        String dir = fontDir.getAbsolutePath() + "/";
        try {
            String[] fontFileNames = fontDir.list();
            for (String fontFileName : fontFileNames) {
                int dotIndex = fontFileName.lastIndexOf(".");
                // Cuts at the last dot, so "a.b.otf" becomes "a.b". A name without a dot, such as
                // "Font", is kept whole.
                String fontName = dotIndex > -1 ? fontFileName.substring(0, dotIndex) : fontFileName;
                FontInfo fontInfo = new FontInfo(fontName, dir + fontFileName);
                fontInfoList.add(fontInfo);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
