package com.fenreren.linker.loaders.elf;

import elftools.elf.model.ElfSymbol;
import elftools.elf.model.Segment;

/**
 * A function definition; its descriptor tells whether it is Thumb code.
 */
public class ThumbFunctionSymbol extends SymbolDefinition {

    public ElfSymbol descriptor;

    public ThumbFunctionSymbol (ElfObjectFile objectFile, ElfSymbol symbol, Segment handle) {
        super (objectFile, symbol, handle);
        // Every function symbol gets this class, ARM ones too; the descriptor is the symbol
        // itself.
        descriptor = symbol;
    }
}
