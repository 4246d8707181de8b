/*
 * Writes a throwable as one short line; a null message appears as "null".
 */
package com.zalvotec.AnyFileManager.utils;

public class ErrorDescriptor {
    /** Appends "prefix Class: message" */
    public static void appendShortError(StringBuilder sb, String prefix, Throwable e) {
        sb.append(prefix).append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
    }
}
