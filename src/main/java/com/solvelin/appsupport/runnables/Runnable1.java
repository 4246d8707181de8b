/*
 * A callback taking one value and returning nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable1<T> {
    void run(T t);
}
