/*
 * Launches another installed app by its package name, and does nothing when that app has no launch
 * intent.
 */
package com.solvelin.helpers;

import android.content.Context;
import android.content.Intent;

public class Helper {
    /** Starts the package's launcher activity */
    public static void openApp(Context ctx, String packageName) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK lets a context that is not an activity start it.
        if (intent != null)
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
