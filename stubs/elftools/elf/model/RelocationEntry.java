// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;
import elftools.elf.relocation.target.RelocationType;

public class RelocationEntry {
    public int offset;

    public ElfSymbol symbol;

    public RelocationKind kind;

    public RelocationType type;

    public RelocationEntry (int offset, ElfSymbol symbol, RelocationKind kind, RelocationType type) {
        this.offset = offset;
        this.symbol = symbol;
        this.kind = kind;
        this.type = type;
        kind.entry = this;
        type.location = this;
    }

    /** REL entries keep no addend. */
    public int getAddend (int sectionIndex, int baseIndex) {
        return 0;
    }

    public String toString () {
        return "offset 0x" + Integer.toHexString (offset) + " against " + new String (symbol.name);
    }

    public void accept (ElfVisitor visitor) {
        visitor.generateRelocationEntry (this);
    }
}
