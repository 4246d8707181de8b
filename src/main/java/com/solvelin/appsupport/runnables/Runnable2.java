/*
 * A two-argument callback; action modes report their close through it.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable2<T1, T2> {
    void run(T1 a, T2 b);
}
