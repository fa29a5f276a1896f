// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class ElfExecutableUnit extends ElfUnit {
    public void accept (ElfVisitor visitor) {
        visitor.generateElfExecutableUnit (this);
    }
}
