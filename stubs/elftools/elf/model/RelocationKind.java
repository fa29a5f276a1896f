// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

public class RelocationKind {
    public RelocationEntry entry;
}
