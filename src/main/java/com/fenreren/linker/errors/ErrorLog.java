package com.fenreren.linker.errors;

import com.shared.util.ObjectList;

public class ErrorLog {

    /** Each report as "location: message", in order. */
    public ObjectList reports = new ObjectList ();

    /**
     * A report whose exception had no message set is logged as "location: null".
     */
    public void report (String location, LinkerException e) {
        reports.add (location + ": " + e.getMessage ());
    }
}
