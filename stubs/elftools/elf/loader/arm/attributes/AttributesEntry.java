// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.attributes;

public class AttributesEntry {
    public int tag;

    public byte [] data;

    public void accept (AttributesVisitor visitor) {
        visitor.visitAttribute (this);
    }
}
