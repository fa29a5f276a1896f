// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm;

public interface ArmRelocationProcessor {
}
