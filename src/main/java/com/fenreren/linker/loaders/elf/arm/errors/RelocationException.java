/*
 * Relocation errors, built like LinkerException: each method sets the message and returns the same
 * exception, so it can be thrown in one expression.
 */
package com.fenreren.linker.loaders.elf.arm.errors;

import com.fenreren.linker.errors.LinkerException;

public class RelocationException extends LinkerException {

    public RelocationException forSymbol (char [] name) {
        message = "unresolved symbol " + new String (name);
        return this;
    }

    public RelocationException misaligned (String where, int alignment) {
        message = "target not aligned to " + alignment + " bytes: " + where;
        return this;
    }

    public RelocationException notThumbTarget (String where) {
        message = "target is not Thumb code: " + where;
        return this;
    }

    public RelocationException unsupportedRelocation (String symbolName, String type) {
        message = "unsupported relocation " + type + " against " + symbolName;
        return this;
    }

    public RelocationException unencodableImmediate (String where, int value) {
        // Printed as unsigned hex, so a value of -4 shows as 0xfffffffc.
        message = "immediate 0x" + Integer.toHexString (value) + " cannot be encoded: " + where;
        return this;
    }
}
