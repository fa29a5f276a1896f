// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.relocation.kinds;

import elftools.elf.loader.arm.ArmRelocationVisitor;

public class ArmPc24Relocation extends ArmRelocation {
    public void accept (ArmRelocationVisitor visitor) {
        visitor.visitCallBranch (this);
    }
}
