/*
 * Carries one link's shared state: the linker and its symbol table, the options, the error log,
 * and the object files and sections registered in order. addObjectFile and addSection return the
 * position that getRelocationSymbol and getSection later use, so an index is only meaningful for
 * the context that issued it.
 */
package com.fenreren.linker;

import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;

import com.shared.util.ObjectList;
import com.shared.util.SymbolContext;
import com.fenreren.linker.errors.ErrorLog;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.RelocationSymbol;

public class LinkerContext {

    public Linker linker;

    /** The linker's symbol table, through which every part of the link names symbols. */
    public SymbolContext target;

    public ErrorLog errors = new ErrorLog ();

    LinkerOptions options;

    ObjectList objectFiles = new ObjectList ();

    ObjectList sections = new ObjectList ();

    public LinkerContext (Linker linker, LinkerOptions options) {
        this.linker = linker;
        this.options = options;
        target = linker.symbolTable;
    }

    public LinkerOptions getOptions () {
        return options;
    }

    /**
     * The binding of the symbol in whichever object file of the link holds it, or null.
     */
    public RelocationSymbol getRelocationSymbol (ElfSymbol symbol) {
        // Asks each file in the order it was added, and the first file that holds a binding wins,
        // so a symbol bound in two files resolves to the earlier one.
        for (int index = 0; index < objectFiles.size (); index++) {
            RelocationSymbol binding = 
                ((ElfObjectFile) objectFiles.elements [index]).resolve (symbol);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ElfSection getSection (int index) {
        return (ElfSection) sections.elements [index];
    }

    public int addObjectFile (ElfObjectFile objectFile) {
        objectFiles.add (objectFile);
        return objectFiles.size () - 1;
    }

    public int addSection (ElfSection section) {
        sections.add (section);
        return sections.size () - 1;
    }
}
