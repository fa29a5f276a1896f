/*
 * An abstract address read as an int; subtracting gives a fixed address.
 */
package com.fenreren.linker.relax;

public abstract class Address {

    public abstract int intValue ();

    public Address subtract (int value) {
        return new FixedAddress (intValue () - value);
    }
}
