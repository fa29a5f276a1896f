// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class RelocationSection extends ElfSection {
    public ElfSection targetSection;

    public RelocationEntry [] entries = new RelocationEntry [0];

    public void accept (ElfVisitor visitor) {
        visitor.generateRelocationSection (this);
    }
}
