// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm;

public interface ArmElfConstants {
    char [] ATTRIBUTES_VENDOR = "aeabi".toCharArray ();

    char [] ARCHITECTURE_SYMBOL = "__ARM_ARCH".toCharArray ();
}
