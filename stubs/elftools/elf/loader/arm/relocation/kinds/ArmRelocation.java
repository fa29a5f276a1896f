// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.relocation.kinds;

import elftools.elf.loader.arm.ArmRelocationVisitor;
import elftools.elf.model.RelocationKind;

public abstract class ArmRelocation extends RelocationKind {
    public abstract void accept (ArmRelocationVisitor visitor);
}
