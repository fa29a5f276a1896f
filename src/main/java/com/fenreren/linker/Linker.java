/*
 * Holds the symbol table that the whole link shares for interning names, plus a set of targets
 * marked discarded, whose membership goes by the targets' equals and hashCode.
 */
package com.fenreren.linker;

import com.shared.util.SymbolContext;
import com.fenreren.linker.link.LinkedTarget;

import java.util.HashSet;

public class Linker {

    public SymbolContext symbolTable = new SymbolContext ();

    HashSet <LinkedTarget> discarded = new HashSet <LinkedTarget> ();

    public char [] intern (char [] name) {
        return symbolTable.intern (name);
    }

    public boolean isDiscarded (LinkedTarget target) {
        return discarded.contains (target);
    }

    public void discard (LinkedTarget target) {
        discarded.add (target);
    }
}
