/*
 * Turns each call into one debug log line: behavior, debug and screen events go to D.i, and
 * exceptions go to D.e.
 */
package com.zalvotec.analytics;

import com.zalvotec.debug.D;

/**
 * Analytics events. There is no analytics service: each event is written to the debug log.
 */
public class A {
    public static void sendBehaviorEvent(String action, String label) {
        // Passes an interactive event with a sampling frequency of 1f.
        sendBehaviorEvent(action, label, false, 1f);
    }

    public static void sendBehaviorEvent(String action, String label, boolean nonInteraction, float samplingFrequency) {
        D.i("behavior: " + action + " / " + label);
    }

    public static void sendDebugEvent(String action, String label) {
        D.i("debug: " + action + " / " + label);
    }

    public static void updateScreenSuffix(String key, String suffix) {
        D.i("screen " + key + ":" + suffix);
    }

    public static void sendException(Exception e, boolean fatal) {
        // Only the message is logged, so an exception without one logs "exception: null".
        D.e((fatal ? "fatal: " : "exception: ") + e.getMessage());
    }
}
