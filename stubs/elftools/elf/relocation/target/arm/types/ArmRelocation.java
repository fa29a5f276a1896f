// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.relocation.target.arm.types;

import elftools.elf.relocation.target.ExtendedRelocationTypeVisitor;
import elftools.elf.relocation.target.RelocationType;

public abstract class ArmRelocation extends RelocationType {
    public enum Kind { absolute, pcRelative, other }

    public abstract Kind getKind ();

    public abstract void accept (ExtendedRelocationTypeVisitor visitor);

    public String toString () {
        return getClass ().getSimpleName ();
    }
}
