/*
 * Drives one relaxation round over an ELF object file. initialize takes the object file from the
 * link unit. relax then walks the unit's sections and handles each relocation section in turn: it
 * points section at the section that relocation section patches, asks the subclass for a Relaxer,
 * and passes it every entry. The address helpers read the shared section field, so they give
 * meaningful results only after relax has set it.
 */
package com.fenreren.linker.relax;

import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationKind;
import elftools.elf.model.RelocationSection;

import com.fenreren.linker.link.LinkUnit;
import com.fenreren.linker.loaders.elf.ElfObjectFile;

public abstract class RelaxationPass implements RelaxGenerator {

    protected ElfObjectFile objectFile;

    /** The section being relaxed. */
    protected ElfSection section;

    public void initialize (LinkUnit unit) {
        objectFile = (ElfObjectFile) unit.getContent ();
    }

    protected int symbolAddress (ElfSymbol symbol) {
        return objectFile.resolve (symbol).target.getAddress ().intValue ();
    }

    protected int placeAddress (RelocationKind kind) {
        // A place is the section's allocated address plus the entry offset; for example, 0x8000 +
        // 4 gives 0x8004.
        return section.getAllocation ().getAddress () + kind.entry.offset;
    }

    protected abstract Relaxer relaxerFor (RelocationSection relocations);

    public boolean relax () {
        boolean changed = false;
        for (ElfSection candidate : objectFile.unit.sections) {
            if (candidate instanceof RelocationSection) {
                RelocationSection relocations = (RelocationSection) candidate;
                section = relocations.targetSection;
                Relaxer relaxer = relaxerFor (relocations);
                // A copy: the relaxer may append entries for the veneers it adds.
                for (RelocationEntry entry : relocations.entries.clone ()) {
                    // The |= runs every entry even after one has already reported a change.
                    changed |= relaxer.relocateInstruction (entry);
                }
            }
        }
        return changed;
    }
}
