// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public abstract class ElfUnit {
    public int flags;

    public ElfSection [] sections = new ElfSection [0];

    public abstract void accept (ElfVisitor visitor);
}
