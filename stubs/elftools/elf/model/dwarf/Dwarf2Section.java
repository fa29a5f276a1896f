// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model.dwarf;

import elftools.elf.ElfVisitor;
import elftools.elf.model.ElfSection;

public class Dwarf2Section extends ElfSection {
    public void accept (ElfVisitor visitor) {
        visitor.generateDwarf2Section (this);
    }
}
