// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class TargetSpecificSection extends ElfSection {
    public int type;

    public Object contents;

    public void accept (ElfVisitor visitor) {
        visitor.generateTargetSpecificSection (this);
    }
}
