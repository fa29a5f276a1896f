package com.fenreren.linker;

public class LinkerOptions {

    /** arm, armv5, armv6 or armv7, in any case; any other name gives the default. */
    public String architecture;

    public boolean checkFlags;

    /**
     * Header flags such as 0x05000000 for EABI version 5, checked when checkFlags is set.
     */
    public int expectedFlags;

    public String symbolPrefix;
}
