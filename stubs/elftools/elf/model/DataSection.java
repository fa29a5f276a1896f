// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

public abstract class DataSection extends ElfSection {
    public byte [] data = new byte [0];

    public int alignment;
}
