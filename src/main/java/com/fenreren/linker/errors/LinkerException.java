/*
 * Links errors whose builder methods set the message and return the same exception, so a caller
 * can build and throw in one expression; getMessage is null until one of them is called.
 */
package com.fenreren.linker.errors;

public class LinkerException extends RuntimeException {

    protected String message;

    @Override
    public String getMessage () {
        return message;
    }

    public LinkerException flagsMismatch (int found, int expected) {
        message = String.format (
            "header flags 0x%08x differ from the expected 0x%08x", found, expected);
        return this;
    }

    public LinkerException relocationOutOfRange (String where) {
        message = "relocation out of range: " + where;
        return this;
    }
}
