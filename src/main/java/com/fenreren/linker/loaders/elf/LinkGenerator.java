/*
 * A visitor over a relocatable unit: generateElfRelocatableUnit sends each section to its matching
 * generate method through accept. Symbol table sections are recorded in symbolTables and each of
 * their symbols is visited, arriving at generateSymbolTableEntry. Every other visit method, and
 * the symbol hook itself, does nothing, so a subclass changes behaviour only by overriding them.
 */
package com.fenreren.linker.loaders.elf;

import elftools.elf.ElfVisitor;
import elftools.elf.model.DynamicAllocationSection;
import elftools.elf.model.ElfExecutableUnit;
import elftools.elf.model.ElfRelocatableUnit;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.GroupSection;
import elftools.elf.model.ProgAllocationSection;
import elftools.elf.model.ProgControlSection;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationEntryAddend;
import elftools.elf.model.RelocationSection;
import elftools.elf.model.Segment;
import elftools.elf.model.StringSection;
import elftools.elf.model.SymbolTableSection;
import elftools.elf.model.TargetSpecificSection;
import elftools.elf.model.dwarf.Dwarf2Section;

import com.shared.util.ObjectList;
import com.fenreren.linker.Linker;

/**
 * The base loader: walks a relocatable unit, keeps its symbol tables and hands each symbol to
 * generateSymbolTableEntry, which subclasses extend.
 */
public class LinkGenerator implements ElfVisitor {

    /**
     * Symbol table sections in the order they were visited.
     */
    public ObjectList symbolTables = new ObjectList ();

    /**
     * The linker argument is ignored here.
     */
    public LinkGenerator (Linker linker) {
    }

    public void generateElfRelocatableUnit (ElfRelocatableUnit unit) {
        for (ElfSection section : unit.sections) {
            // Dispatch goes through the section's accept, so each section type reaches its own
            // method below.
            section.accept (this);
        }
    }

    public void generateSymbolTableSection (SymbolTableSection section) {
        symbolTables.add (section);
        for (ElfSymbol symbol : section.symbols) {
            // Each symbol's accept lands in generateSymbolTableEntry.
            symbol.accept (this);
        }
    }

    public void generateSymbolTableEntry (ElfSymbol symbol) {}

    public void generateTargetSpecificSection (TargetSpecificSection section) {}

    public void generateDwarf2Section (Dwarf2Section section) {}

    public void generateElfExecutableUnit (ElfExecutableUnit unit) {}

    public void generateGroupSection (GroupSection section) {}

    public void generateProgAllocationSection (ProgAllocationSection section) {}

    public void generateProgControlSection (ProgControlSection section) {}

    public void generateRelocationEntry (RelocationEntry entry) {}

    public void generateRelocationEntryAddend (RelocationEntryAddend entry) {}

    public void generateRelocationSection (RelocationSection section) {}

    public void generateSegment (Segment segment) {}

    public void generateStringSection (StringSection section) {}

    public void generateDynamicAllocationSection (DynamicAllocationSection section) {}
}
