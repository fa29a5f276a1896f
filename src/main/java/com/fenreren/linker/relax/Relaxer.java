/*
 * Handles one relocation entry; the pass ORs its result into changed.
 */
package com.fenreren.linker.relax;

import elftools.elf.model.RelocationEntry;

public interface Relaxer {

    boolean relocateInstruction (RelocationEntry relocation);
}
