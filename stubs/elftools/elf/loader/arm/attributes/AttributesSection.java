// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.attributes;

import java.util.Vector;

public class AttributesSection {
    public Vector subsections = new Vector ();

    public void accept (AttributesVisitor visitor) {
        visitor.visitAttributes (this);
    }
}
