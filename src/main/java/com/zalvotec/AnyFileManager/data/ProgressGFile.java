package com.zalvotec.AnyFileManager.data;

import android.content.Context;

import com.zalvotec.helpers.Str;

/**
 * A running file operation: name is the file at hand, progress and total its bytes, info the
 * estimated time left.
 */
public class ProgressGFile extends GFile {
    long startTime = System.currentTimeMillis();

    public ProgressGFile() {
        super("dir://processing", false, null);
    }

    public void resetETA() {
        startTime = System.currentTimeMillis();
        info = "";
    }

    /** Time left at the speed since resetETA: 2 s for the first quarter leaves 6 s. */
    public void calcEstimatedTime(Context ct) {
        if (progress <= 0 || total <= 0)
            return;
        long left = (System.currentTimeMillis() - startTime) * (total - progress) / progress;
        info = Str.progress((int) (progress * 100 / total), 100) + ", " + left / 1000 + " s";
    }
}
