package com.zalvotec.AnyFileManager.utils;

import android.content.Intent;

/**
 * An activity result kept until the fragment can handle it.
 */
public class ActivityResultData {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultData(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
