/*
 * Rounds a value up to a multiple; for example, alignUp(0x8012, 4) gives 0x8014.
 */
package com.shared.util.math;

public class Alignment {

    public static int alignUp (int value, int alignment) {
        return (value + alignment - 1) / alignment * alignment;
    }
}
