// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class ProgControlSection extends ElfSection {
    public void accept (ElfVisitor visitor) {
        visitor.generateProgControlSection (this);
    }
}
