// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.relocation.target.arm.types;

import elftools.elf.relocation.target.ExtendedRelocationTypeVisitor;

public class NoneRelocation extends ArmRelocation {
    public Kind getKind () {
        return Kind.other;
    }

    public void accept (ExtendedRelocationTypeVisitor visitor) {
        visitor.visit (this);
    }
}
