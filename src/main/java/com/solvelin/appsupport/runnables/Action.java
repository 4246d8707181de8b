/*
 * A callback with no arguments and no result.
 */
package com.solvelin.appsupport.runnables;

public interface Action {
    void call();
}
