/*
 * Throws AssertionError on a false condition, whether or not -ea is set.
 */
package com.fenreren.support;

public class Assert {

    public static void check (boolean condition) {
        if (!condition) {
            throw new AssertionError ();
        }
    }
}
