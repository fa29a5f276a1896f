/*
 * An address whose int value is set at construction and returned unchanged.
 */
package com.fenreren.linker.relax;

public class FixedAddress extends Address {

    int value;

    public FixedAddress (int value) {
        this.value = value;
    }

    public int intValue () {
        return value;
    }
}
