package com.zalvotec.AnyFileManager.activity;

import android.app.Application;

/**
 * State of the whole app: the mode it was started in and its theme.
 */
public class AnyApplication extends Application {
    public AnyActivity.Modal modal = AnyActivity.Modal.NONE;
    /** the name of the style of the current theme */
    public String settTheme = AnyActivity.DEFAULT_THEME;
}
