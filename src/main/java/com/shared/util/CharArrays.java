/*
 * Compares char arrays by content, either whole or over a prefix, a suffix or a window, using the
 * range form of Arrays.equals.
 */
package com.shared.util;

import java.util.Arrays;

public class CharArrays {

    public static boolean contentEquals (char [] a, char [] b) {
        return Arrays.equals (a, b);
    }

    public static boolean startsWith (char [] a, char [] prefix) {
        // The length check comes first, so the range compare never runs past a shorter array.
        return a.length >= prefix.length
            && Arrays.equals (a, 0, prefix.length, prefix, 0, prefix.length);
    }

    public static boolean endsWith (char [] a, char [] suffix) {
        return a.length >= suffix.length
            && Arrays.equals (a, a.length - suffix.length, a.length, suffix, 0, suffix.length);
    }

    /**
     * The first index where the pattern lies wholly inside [start, end), else -1.
     */
    public static int indexOf (char [] a, char [] pattern, int start, int end) {
        // The bound keeps a match inside the window; for example, start 0, end 5 and a pattern of
        // length 2 try indexes 0 to 3.
        for (int index = start; index + pattern.length <= end; index++) {
            if (Arrays.equals (a, index, index + pattern.length, pattern, 0, pattern.length)) {
                return index;
            }
        }
        return -1;
    }
}
