/*
 * Writes Android log lines under one tag, each prefixed with a short trace of where the logging
 * call came from. The one-argument trace reads the current thread's stack, and firstCaller skips
 * this class's own frames so the trace starts at the caller. The three-argument trace renders
 * frames as simple class name, method and line number, joined by " < ". getExceptionInfo renders
 * the first five frames of a throwable's own stack in the same way.
 */
package com.zalvotec.debug;

import android.util.Log;

/**
 * Debug log. Each line is prefixed with the calling class and method.
 */
public class D {
    public static final boolean DEBUG = false;
    static final String TAG = "AnyFileManager";

    public static void i() {
        i("");
    }

    public static void i(String msg) {
        Log.i(TAG, caller() + " " + msg);
    }

    public static void w() {
        w("");
    }

    public static void w(String msg) {
        Log.w(TAG, caller() + " " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, caller() + " " + msg);
    }

    public static void printCallers() {
        printCallers(5);
    }

    public static void printCallers(int depth) {
        Log.d(TAG, "callers: " + trace(depth));
    }

    public static String getTrace() {
        return trace(10);
    }

    public static String getExceptionInfo(Throwable exc, String info) {
        return info + " " + exc + " at " + trace(exc.getStackTrace(), 0, 5);
    }

    // the frames of the method that logs and its callers
    static String trace(int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        return trace(st, firstCaller(st), depth);
    }

    static String trace(StackTraceElement[] st, int from, int depth) {
        StringBuilder sb = new StringBuilder();
        // Stops after depth frames or at the end of the stack. The regex strips the package, so
        // com.zalvotec.debug.D prints as D.
        for (int i = from; i < st.length && i < from + depth; i++)
            sb.append(i > from ? " < " : "").append(st[i].getClassName().replaceAll(".*\\.", "")).append('.')
                    .append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
        return sb.toString();
    }

    static String caller() {
        return trace(1);
    }

    /**
     * Starts at index 1 and skips consecutive frames of D. Because the loop stops at st.length -
     * 1, the result stays inside the array even when every later frame belongs to D.
     */
    static int firstCaller(StackTraceElement[] st) {
        int i = 1;
        while (i < st.length - 1 && st[i].getClassName().equals(D.class.getName()))
            i++;
        return i;
    }
}
