/*
 * Drives relocation patching: each entry gets a fresh writer from the subclass, set up with the
 * context, indexes and the target section's bytes.
 */
package com.fenreren.linker.loaders.elf;

import elftools.elf.model.DataSection;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationSection;

import com.fenreren.linker.LinkerContext;

public abstract class RelocationResolution {

    public abstract RelocationWriter newRelocationWriter (String symbolName);

    /**
     * Applies each relocation through a writer named after its symbol.
     */
    public void resolve (LinkerContext context, int sectionIndex, int baseIndex, 
        RelocationSection relocations) {
        for (RelocationEntry entry : relocations.entries) {
            // A new writer per entry, named after the entry's symbol.
            RelocationWriter writer = newRelocationWriter (new String (entry.symbol.name));
            writer.linkerContext = context;
            writer.sectionIndex = sectionIndex;
            writer.baseIndex = baseIndex;
            // The target section must be a DataSection; the writer patches this array in place.
            writer.data = ((DataSection) relocations.targetSection).data;
            writer.applyRelocation (entry);
        }
    }
}
