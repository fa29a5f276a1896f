// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.attributes;

import java.util.Vector;

public class AttributesSubsection {
    public char [] vendor;

    public Vector entries = new Vector ();

    public void accept (AttributesVisitor visitor) {
        visitor.visitSubsection (this);
    }
}
