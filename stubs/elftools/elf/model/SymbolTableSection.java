// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class SymbolTableSection extends ElfSection {
    public ElfSymbol [] symbols = new ElfSymbol [0];

    public void accept (ElfVisitor visitor) {
        visitor.generateSymbolTableSection (this);
    }
}
