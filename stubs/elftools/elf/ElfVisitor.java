// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf;

import elftools.elf.model.ElfRelocatableUnit;
import elftools.elf.model.TargetSpecificSection;
import elftools.elf.model.dwarf.Dwarf2Section;
import elftools.elf.model.ElfExecutableUnit;
import elftools.elf.model.GroupSection;
import elftools.elf.model.ProgAllocationSection;
import elftools.elf.model.ProgControlSection;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationEntryAddend;
import elftools.elf.model.RelocationSection;
import elftools.elf.model.Segment;
import elftools.elf.model.StringSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.SymbolTableSection;
import elftools.elf.model.DynamicAllocationSection;

public interface ElfVisitor {
    void generateElfRelocatableUnit (ElfRelocatableUnit obj);
    void generateTargetSpecificSection (TargetSpecificSection sect);
    void generateDwarf2Section (Dwarf2Section sect);
    void generateElfExecutableUnit (ElfExecutableUnit obj);
    void generateGroupSection (GroupSection sect);
    void generateProgAllocationSection (ProgAllocationSection sect);
    void generateProgControlSection (ProgControlSection sect);
    void generateRelocationEntry (RelocationEntry entry);
    void generateRelocationEntryAddend (RelocationEntryAddend entry);
    void generateRelocationSection (RelocationSection sect);
    void generateSegment (Segment seg);
    void generateStringSection (StringSection sect);
    void generateSymbolTableEntry (ElfSymbol entry);
    void generateSymbolTableSection (SymbolTableSection sect);
    void generateDynamicAllocationSection (DynamicAllocationSection obj);
}
