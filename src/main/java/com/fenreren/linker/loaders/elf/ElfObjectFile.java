/*
 * Pairs a relocatable unit with its location and a map from each of its symbols to the binding the
 * link gave it. Callers bind symbols after loading, and resolve is then used by the context to
 * find which file holds a symbol.
 */
package com.fenreren.linker.loaders.elf;

import elftools.elf.model.ElfRelocatableUnit;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.Segment;
import elftools.elf.model.SymbolTableSection;

import com.shared.util.ObjectMap;

public class ElfObjectFile {

    public ElfRelocatableUnit unit;

    String location;

    ObjectMap bindings = new ObjectMap ();

    public ElfObjectFile (String location, ElfRelocatableUnit unit) {
        this.location = location;
        this.unit = unit;
    }

    public String getLocation () {
        return location;
    }

    public SymbolTableSection getSymbolTable () {
        // Returns the first symbol table section in the unit's order, or null if there is none.
        for (ElfSection section : unit.sections) {
            if (section instanceof SymbolTableSection) {
                return (SymbolTableSection) section;
            }
        }
        return null;
    }

    public Segment getSectionHandle (ElfSection section) {
        // Returns the section's allocation Segment itself, so addresses read through it reflect
        // any later layout.
        return section.getAllocation ();
    }

    public void bind (ElfSymbol symbol, RelocationSymbol binding) {
        bindings.put (symbol, binding);
    }

    public RelocationSymbol resolve (ElfSymbol symbol) {
        // LinkerContext.getRelocationSymbol treats a null result as meaning this file does not
        // hold the symbol.
        return (RelocationSymbol) bindings.get (symbol);
    }
}
