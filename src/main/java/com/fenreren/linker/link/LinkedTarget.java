package com.fenreren.linker.link;

import com.fenreren.linker.relax.Address;

/**
 * Something of the link that has an address and a size.
 */
public abstract class LinkedTarget {

    /**
     * SymbolDefinition builds a new Address on each call, reflecting the current layout.
     */
    public abstract Address getAddress ();

    public abstract int getSize ();
}
