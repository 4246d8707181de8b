/*
 * Logs a drawer selection as a behavior event whose action is "drawer " plus the screen.
 */
package com.zalvotec.Manager.helpers;

import com.zalvotec.analytics.A;

public class DrawerHelper {
    public static void logDrawerSelected(String item, String screen) {
        A.sendBehaviorEvent("drawer " + screen, item);
    }
}
