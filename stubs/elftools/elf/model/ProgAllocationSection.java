// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class ProgAllocationSection extends DataSection {
    public void accept (ElfVisitor visitor) {
        visitor.generateProgAllocationSection (this);
    }
}
