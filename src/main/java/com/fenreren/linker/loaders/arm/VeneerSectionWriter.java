/*
 * Patches an object's relocation and symbol tables for one veneer by visiting the object's ELF
 * unit. addVeneer runs in MODE_NEW: relocation sections that target the code section get the
 * veneer's relocations appended, and symbol tables get its symbols appended and bound in the
 * object. reuseVeneer runs in MODE_EXISTING and only binds the veneer's symbol when the object's
 * table lacks it, using the definition stored in VeneerInserter.symbolVeneers by the earlier
 * MODE_NEW pass. Other section kinds and executable units are left unchanged.
 */
package com.fenreren.linker.loaders.arm;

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

import com.shared.util.SymbolContext;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.RelocationSymbol;
import com.fenreren.linker.loaders.elf.SymbolDefinition;
import com.fenreren.linker.loaders.elf.ThumbFunctionSymbol;
import com.fenreren.linker.loaders.elf.arm.veneers.Veneer;

public class VeneerSectionWriter 
    implements ElfVisitor {

    public ElfObjectFile ofile;

    public ElfSection codeSection;

    public boolean littleEndian;

    /**
     * currentVeneer and mode are set together just before each walk and read by the section
     * handlers, so one writer serves one veneer at a time.
     */
    public Veneer currentVeneer;

    public int mode;

    public static final int MODE_NEW = 0;

    public static final int MODE_EXISTING = 1;

    public SymbolContext context;

    public VeneerSectionWriter (
        ElfObjectFile ofile, ElfSection codeSection, boolean littleEndian, 
        SymbolContext context) {
        this.ofile = ofile;
        this.codeSection = codeSection;
        this.littleEndian = littleEndian;
        this.context = context;
    }

    public void addVeneer (Veneer veneer) {
        currentVeneer = veneer;
        mode = MODE_NEW;
        ofile.unit.accept (this);
    }

    public void reuseVeneer (Veneer veneer) {
        currentVeneer = veneer;
        mode = MODE_EXISTING;
        ofile.unit.accept (this);
    }

    /**
     * Visits sections in index order, so relocation sections and symbol tables are each patched as
     * they are reached.
     */
    public void generateElfRelocatableUnit (ElfRelocatableUnit unit) {
        ElfSection [] sections = unit.sections;
        int sectionIndex = -1;
        int sectionCount = sections.length;
        while (++sectionIndex < sectionCount) {
            sections [sectionIndex].accept (this);
        }
    }

    public void generateRelocationSection (RelocationSection relSect) {
        // Only relocation sections for the veneer's code section change, and reused veneers add no
        // relocations.
        if (relSect.targetSection == codeSection) {
            if (mode == MODE_NEW) {
                RelocationEntry [] rels = 
                    currentVeneer.relocations (relSect);
                // New entries go after the existing ones, so earlier relocation indices stay
                // valid; an empty result leaves the array untouched.
                if (rels.length > 0) {
                    RelocationEntry [] newRels = new RelocationEntry [
                        relSect.entries.length + rels.length];
                    System.arraycopy (relSect.entries, 0, 
                        newRels, 0, relSect.entries.length);
                    System.arraycopy (rels, 0, 
                        newRels, relSect.entries.length, rels.length);
                    relSect.entries = newRels;
                }
            }
        }
    }

    public void generateSymbolTableSection (SymbolTableSection section) {
        if (mode == MODE_NEW) {
            ElfSymbol [] symbols = 
                currentVeneer.symbols (ofile, context);
            if (symbols.length > 0) {
                int symbolCount = section.symbols.length;
                ElfSymbol [] newSymbols = new ElfSymbol [
                    symbolCount + symbols.length];
                System.arraycopy (section.symbols, 0, 
                    newSymbols, 0, symbolCount);
                System.arraycopy (symbols, 0, 
                    newSymbols, symbolCount, symbols.length);
                // Appending keeps existing symbol indices stable; the new symbols follow whatever
                // entry was last.
                section.symbols = newSymbols;

                int index = -1;
                while (++index < symbols.length) {
                    ElfSymbol symbol = symbols [index];
                    // Each new symbol is bound as a Thumb function symbol defined in the code
                    // section, wrapped in a RelocationSymbol.
                    ThumbFunctionSymbol definition = 
                        new ThumbFunctionSymbol (ofile, symbol, ofile.getSectionHandle (codeSection));
                    ofile.bind (symbol, new RelocationSymbol (symbol, definition));
                    // Only the first symbol's definition is recorded, keyed by the veneer's own
                    // symbol, for a later reuse.
                    if (index == 0) {
                        VeneerInserter.symbolVeneers.put (
                            currentVeneer.symbol, definition);
                    }
                }
            }
        }
        if (mode == MODE_EXISTING) {
            boolean symbolFound = false;
            ElfSymbol [] symbols = section.symbols;
            int index = symbols.length; 
            // Symbols are compared by identity, so only the veneer's own symbol object counts as
            // present.
            while (--index >= 0) {
                ElfSymbol symbol = symbols [index];
                if (symbol == currentVeneer.symbol) {
                    symbolFound = true;
                    break;
                }
            }
            if (!symbolFound) {
                // Depends on an earlier addVeneer for this veneer, the only place that stores its
                // definition.
                SymbolDefinition entry = (SymbolDefinition) VeneerInserter.symbolVeneers.get (currentVeneer.symbol);
                ofile.bind (currentVeneer.symbol, new RelocationSymbol (
                    currentVeneer.symbol, entry));
            }
        }
    }

    /**
     * Other section kinds hold nothing a veneer changes, so their handlers do nothing.
     */
    public void generateTargetSpecificSection (TargetSpecificSection section) {}

    public void generateStringSection (StringSection section) {}

    public void generateRelocationEntry (RelocationEntry relEntry) {}

    public void generateRelocationEntryAddend (RelocationEntryAddend relEntryAddend) {}

    public void generateSymbolTableEntry (ElfSymbol entry) {}

    public void generateSegment (Segment segm) {}

    public void generateGroupSection (GroupSection section) {}

    public void generateProgControlSection (ProgControlSection section) {}

    public void generateProgAllocationSection (ProgAllocationSection section) {}

    public void generateDynamicAllocationSection (DynamicAllocationSection section) {}

    public void generateDwarf2Section (Dwarf2Section section) {}

    /**
     * Executable units are not walked, so neither mode changes them.
     */
    public void generateElfExecutableUnit (ElfExecutableUnit ofile) {}
}
