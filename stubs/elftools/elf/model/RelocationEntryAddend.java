// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;
import elftools.elf.relocation.target.RelocationType;

public class RelocationEntryAddend extends RelocationEntry {
    public int addend;

    public RelocationEntryAddend (
        int offset, ElfSymbol symbol, RelocationKind kind, RelocationType type, int addend) {
        super (offset, symbol, kind, type);
        this.addend = addend;
    }

    public int getAddend (int sectionIndex, int baseIndex) {
        return addend;
    }

    public void accept (ElfVisitor visitor) {
        visitor.generateRelocationEntryAddend (this);
    }
}
