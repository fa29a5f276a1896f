// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class Segment {
    public int address;

    public int getAddress () {
        return address;
    }

    public void accept (ElfVisitor visitor) {
        visitor.generateSegment (this);
    }
}
