package com.fenreren.linker.relax;

import com.fenreren.linker.link.LinkUnit;

public interface RelaxGenerator {

    /**
     * RelaxationPass needs this call before relax, which reads the object file set here.
     */
    void initialize (LinkUnit unit);

    /** True when anything changed: the host lays the sections out again and relaxes once more. */
    boolean relax ();
}
