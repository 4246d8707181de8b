package com.solvelin.appsupport.runnables;

/**
 * The first type argument is the result: Function1<Boolean, String> is Boolean run(String).
 */
public interface Function1<R, P> {
    R run(P p);
}
