// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader;

public abstract class ElfLoader {
}
