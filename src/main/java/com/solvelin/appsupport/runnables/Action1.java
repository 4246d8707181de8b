/*
 * A one-argument callback; tabs receive their index through it.
 */
package com.solvelin.appsupport.runnables;

public interface Action1<T> {
    void call(T t);
}
