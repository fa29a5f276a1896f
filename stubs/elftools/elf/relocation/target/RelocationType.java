// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.relocation.target;

import elftools.elf.model.RelocationEntry;

public abstract class RelocationType {
    public RelocationEntry location;
}
