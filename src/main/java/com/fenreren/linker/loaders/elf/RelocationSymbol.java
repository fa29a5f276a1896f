package com.fenreren.linker.loaders.elf;

import elftools.elf.model.ElfSymbol;

import com.fenreren.linker.link.LinkedTarget;

/**
 * What a symbol of an object file is bound to in the link.
 */
public class RelocationSymbol {

    public ElfSymbol symbol;

    /**
     * Where the symbol lands; it is read for an address when relocations are applied.
     */
    public LinkedTarget target;

    public RelocationSymbol (ElfSymbol symbol, LinkedTarget target) {
        this.symbol = symbol;
        this.target = target;
    }
}
