// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm.attributes;

public interface AttributesVisitor {
    void visitAttributes (AttributesSection section);

    void visitSubsection (AttributesSubsection subsection);

    void visitAttribute (AttributesEntry entry);
}
