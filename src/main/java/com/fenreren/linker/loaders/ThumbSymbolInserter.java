/*
 * Emits symbol table entries like its base generator, then marks defined global functions as Thumb
 * code by setting bit 0 of their value when a "$t" symbol sits at the same section and address
 * among the leading local symbols of the collected symbol tables.
 */
package com.fenreren.linker.loaders;

import elftools.elf.model.ElfSymbol;
import elftools.elf.model.SymbolTableSection;

import com.fenreren.linker.Linker;
import com.fenreren.linker.loaders.elf.LinkGenerator;
import com.fenreren.support.Assert;

public class ThumbSymbolInserter extends LinkGenerator {

    /**
     * Interned once in the constructor so isThumbMarker can compare names by reference.
     */
    char [] thumbMarkerName;

    public ThumbSymbolInserter (Linker linker) {
        super (linker);
        thumbMarkerName = linker.intern ("$t".toCharArray ());
    }

    @Override
    public void generateSymbolTableEntry (ElfSymbol symbol) {
        super.generateSymbolTableEntry (symbol);

        // Sets bit 0 of a function whose address also carries a "$t" mapping symbol.
        if (!symbol.isUndefined ()) {
            if (symbol.isFunction () && symbol.isGlobal ()) {
                if ((symbol.value & 1) == 0) {
                    if (hasPrecedingThumbSymbol (symbol)) {
                        symbol.value |= 1;
                    }
                }
            }
        }
    }

    /**
     * Each table is scanned from index 1 over its leading local symbols only, and the first
     * non-local entry ends that table; for a function at 0x100 in a section, a local untyped $t at
     * 0x100 in the same section gives true.
     */
    private boolean hasPrecedingThumbSymbol (ElfSymbol symbol) {
        Assert.check (symbol.section != null);
        int sectionIndex = symbolTables.size ();
        Object [] allSections = symbolTables.elements;
        while (--sectionIndex >= 0) {
            SymbolTableSection symbolTable = 
                (SymbolTableSection) allSections [sectionIndex];
            ElfSymbol [] symbols = symbolTable.symbols;
            int endPos = symbols.length;
            int symbolIndex = 0;
            while (++symbolIndex < endPos) {
                ElfSymbol sym = symbols [symbolIndex];
                if (!sym.isLocal ()) {
                    break;
                }
                if (symbol.section == sym.section) {
                    if (symbol.value == sym.value) {
                        if (isThumbMarker (sym)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isThumbMarker (ElfSymbol symbol) {
        Assert.check (symbol.isLocal ());
        if (symbol.getType () != 0) {
            return false;
        }
        // Reference comparison: only a name array that is the very instance returned by
        // linker.intern matches, not one with merely equal characters.
        return symbol.name == thumbMarkerName;
    }
}
