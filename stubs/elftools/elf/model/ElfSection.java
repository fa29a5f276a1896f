// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public abstract class ElfSection {
    /** Where the layout placed the section. */
    public Segment allocation;

    public Segment getAllocation () {
        return allocation;
    }

    public abstract void accept (ElfVisitor visitor);
}
